/*
 * One piece of a segmented message, with handset, event and comms IDs, an index and a payload.
 * MessageStackFrame treats a negative index as marking the first segment.
 */
package com.dratavel.lib.comms;

public interface ISegment
{
    public long getHandsetID();
    public short getEventID();
    public short getCommsID();
    public short getIndex();
    public short getDataSize();
    public byte[] getData();

    public boolean isMessageHeader();
    public void setAsMessageHeader(short aSegmentCount);
}
