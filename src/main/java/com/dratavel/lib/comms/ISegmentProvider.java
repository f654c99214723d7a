/*
 * Source of segments that accepts listeners to notify.
 */
package com.dratavel.lib.comms;

public interface ISegmentProvider
{
    public void addSegmentListener(final ISegmentListener aListener);
}
