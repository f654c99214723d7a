/*
 * Callback that receives each Segment passed to it.
 */
package com.dratavel.lib.comms;

public interface ISegmentListener
{
    public void segmentReceived(Segment aSegment);
}
