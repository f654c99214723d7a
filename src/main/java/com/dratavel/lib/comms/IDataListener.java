/*
 * Callback that receives raw bytes together with a string naming their source.
 */
package com.dratavel.lib.comms;

public interface IDataListener {
    public void dataReceived(String aSource, byte[] aData);
}
