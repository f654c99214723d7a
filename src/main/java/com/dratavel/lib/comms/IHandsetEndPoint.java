/*
 * Network endpoint of a handset, given as an address string and a port.
 */
package com.dratavel.lib.comms;

public interface IHandsetEndPoint 
{
    public String getAddress();
    public int getPort();
}
