/*
 * Resolves a handset ID to its endpoint, or fails with CommsException.
 */
package com.dratavel.lib.comms;

public interface IMMSEndPointLookup 
{
    public IHandsetEndPoint getMMSEndPoint(final Integer ahandsetID) throws CommsException;
}
