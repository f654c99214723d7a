/*
 * Callback that receives each DratavelHandsetEvent passed to it.
 */
package com.dratavel.lib.comms;

public interface IEventListener {
	public void eventReceived(DratavelHandsetEvent aEvent);
}
