/*
 * Event contract exposing application and event IDs plus a byte form; LargeHandsetEvent returns
 * null from toBytes.
 */
package com.dratavel.lib.comms;

public interface IEvent {
	public short getApplicationId();
    public short getEventId();
    public byte[] toBytes();
}
