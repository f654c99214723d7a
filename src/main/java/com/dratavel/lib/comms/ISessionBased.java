package com.dratavel.lib.comms;

/**
This is a "marker" interface.
 */
public interface ISessionBased
{
}
