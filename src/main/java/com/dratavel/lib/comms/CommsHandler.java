package com.dratavel.lib.comms;

/*
 * Comms calls invokeHandler() to inform the application that Comms has 
 * changed state, or that an event received from the comms server
 * has arrived.
 */
public interface CommsHandler {
	/**
	 * The state is an ST_ code, a state registered with listenForEvent, or a raw received event
	 * id.
	 */
	public void invokeHandler(int state);
}
