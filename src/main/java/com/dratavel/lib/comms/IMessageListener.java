/*
 * Callback for delivered messages; MessageStack calls it with each message it reassembles.
 */
package com.dratavel.lib.comms;

public interface IMessageListener
{
    public void messageReceived(IMessage aMsg);
}
