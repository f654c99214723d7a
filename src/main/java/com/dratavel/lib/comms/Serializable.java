package com.dratavel.lib.comms;

/**
 * Implemented by objects that can return their contents as a byte array.
 */
public interface Serializable {
	
	/**
	 * Returns availabe byte[] representation of object
	 * @return byte array representing dataobject
	 */
	public byte[] toBytes();

}
