/*
 * Accepts listeners that are to receive IMessage instances.
 */
package com.dratavel.lib.comms;

public interface IMessageProvider
{
    public void addMessageListener(final IMessageListener aListener);
}
