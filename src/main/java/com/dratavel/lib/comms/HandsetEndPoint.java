/*
 * Holds an address and a port, set once in the constructor and returned by the IHandsetEndPoint
 * getters.
 */
package com.dratavel.lib.comms;

public class HandsetEndPoint implements IHandsetEndPoint {
	
	private String mAddress = null;
	private int mPort = -1;
	
	public HandsetEndPoint(String address, int port) {
		mAddress = address;
		mPort = port;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public int getPort() {
		return mPort;
	}

}
