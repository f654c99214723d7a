/*
 * Takes segments one at a time, may fail with IO or comms errors, and has a close method.
 */
package com.dratavel.lib.comms;

import java.io.IOException;

public interface ISegmentReader
{
     public void readSegment(ISegment aSegment) throws IOException, CommsException;
     public void close();

}
