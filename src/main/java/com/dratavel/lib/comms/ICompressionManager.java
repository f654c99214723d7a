/*
 * Declares compress and decompress operations, each taking a byte array together with an offset.
 */
package com.dratavel.lib.comms;

public interface ICompressionManager {
    byte[] compress(byte[] data, int offset);

    byte[] decompress(byte[] data, int offset);
}
