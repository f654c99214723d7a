/*
 * Contract for setting the message listener of a handset manager.
 */
package com.dratavel.lib.comms;

public interface IHandsetManager
{
    public void setMessageListener(final IMessageListener aListener);
}
