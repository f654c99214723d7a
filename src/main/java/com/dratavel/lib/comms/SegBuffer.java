/*
 * Reassembles segments from a received byte stream: append adds incoming bytes to one fixed array
 * of 40960 bytes, isSegmentAvailable checks whether a whole segment is held, and getSegmentBuffer
 * removes one and returns it. Each segment begins with a 2-byte index and a 2-byte unsigned data
 * size, and its full length is that size plus Segment.SEGMENT_HEADER_SIZE. After each extraction,
 * the bytes not yet consumed move to the front, so the array is reused without wrapping.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SegBuffer {

	/**
	 * Constants
	 */
	public final static int MAXBUFSIZE = 1024 * 40;

	/**
	 * Members variables
	 */
	private static final String mClass = "SegBuffer";

	/**
	 * Each SegBuffer has its own buffer, so a new reader's buffer leaves an older one's alone.
	 */
	private int mBufStart;
	private int mBufEnd;
	private byte[] mBuffer;
	
	private ByteArrayInputStream mReceivedByteArray = null;
	private DataInputStream mReceivedData; 

	public SegBuffer() {
		mBuffer = new byte[MAXBUFSIZE];
		mBufEnd = 0;
		mBufStart = 0;
	}

	/**
	 * Copies the first bytesRxd bytes of buf in after mBufEnd. Filling the array exactly is
	 * allowed. A chunk that would go past the end is dropped whole and only logged.
	 */
	public void append(byte[] buf, int bytesRxd) {
		Logger log = new Logger(mClass, "append");
		if ((mBufEnd+bytesRxd) > MAXBUFSIZE) {
			log.error("buffer overflow");
			return;
		}
		System.arraycopy(buf, 0, mBuffer, mBufEnd, bytesRxd);
		mBufEnd += bytesRxd;
	}

	public boolean isSegmentAvailable() {
		Logger log = new Logger(mClass, "isSegmentAvailable");

		int bytesAvail = mBufEnd - mBufStart;
		// More than 4 bytes must be buffered. For a data size of 100 the total is 116, so this
		// returns true only once 116 or more bytes are held.
		if (bytesAvail > 4) {
			mReceivedByteArray = new ByteArrayInputStream(mBuffer, 0, bytesAvail);
			mReceivedData = new DataInputStream(mReceivedByteArray);
			try {
				short index = mReceivedData.readShort(); //currently not used but need to move pointer
				int dataSize = mReceivedData.readUnsignedShort(); 
				int totalSize = dataSize + Segment.SEGMENT_HEADER_SIZE;
				if (bytesAvail >= totalSize) {
					return true;
				}
			} catch (IOException e) {
				log.error("Failed to read index and/or size, exc: "+e.getMessage());
			}
		}
		return false;
	}
	
	public byte[] getSegmentBuffer() {
		Logger log = new Logger(mClass, "getSegmentBuffer");
		int bytesAvail = mBufEnd - mBufStart;
		byte[] segmentBuf = null;

		if (bytesAvail > 4) {
			mReceivedByteArray = new ByteArrayInputStream(mBuffer, mBufStart, bytesAvail);
			mReceivedData = new DataInputStream(mReceivedByteArray);
			try {
				@SuppressWarnings("unused")
				short index = mReceivedData.readShort(); //currently not used but need to move pointer
				int dataSize = mReceivedData.readUnsignedShort();
				int totalSize = dataSize + Segment.SEGMENT_HEADER_SIZE;
				if (bytesAvail >= totalSize) {
					segmentBuf = new byte[totalSize];
					System.arraycopy(mBuffer, mBufStart, segmentBuf, 0, totalSize);
					mBufStart += totalSize; // Update start pointer
				}
			} catch (IOException e) {
				log.error("Failed to read index and/or size, exc: "+e.getMessage());
				return segmentBuf;
			}
		
			//buffer has either nothing or partial data
			//shift it down to start of buffer
			if (mBufEnd > mBufStart) {
				int j = 0;
				for (int i = mBufStart ; i < mBufEnd ; ++i) {
					mBuffer[j] = mBuffer[i];
					++j;
				}
				mBufEnd = j;
				mBufStart = 0;
			} else {
				mBufStart = 0;
				mBufEnd = 0;
			}
		}
		return segmentBuf;
	}

}
