/*
 * Read view of a message: handset, event and comms IDs, plus payload bytes and their size.
 */
package com.dratavel.lib.comms;

public interface IMessage
{
    public Long getHandsetID();
    public short getEventID();
    public short getCommsID();
    public int getDataSize();
    public byte[] getData();
}
