/*
 * Single-method contract for handling an IEvent.
 */
package com.dratavel.lib.comms;

public interface IEventProcessor {

	public void processEvent(IEvent aEvent);
	
}
