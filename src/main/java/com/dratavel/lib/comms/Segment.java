package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wire layout, big-endian: index 2 bytes, data size 2, handset ID 8, event ID 2, comms ID 2, then
 * the data. 2+2+8+2+2 = 16 = SEGMENT_HEADER_SIZE.
 */
public class Segment implements ISegment {

	public final static int SEGMENT_HEADER_SIZE = 16;
	
	private static final String mClass = "Segment";

	/**
	 * Member variables
	 */
	protected short mIndex; // Serial #
	protected short mEventID;
	protected long mHandsetID;
	protected short mCommsID;
	protected byte[] mData; // Contains rest of body
	
	/**
	 * Used at Segment construction
	 */
	private static ByteArrayInputStream mReceivedByteArray= null;
	/**
	 * This stream is static, so call readAndDecode before building another Segment from bytes, or
	 * it decodes the newer buffer.
	 */
	private static DataInputStream mReceivedData;
	
	/**
	 * Constructor for decoding segment buffer
	 * @param segbuf
	 */
	public Segment(byte[] segbuf) {
		mReceivedByteArray = new ByteArrayInputStream(segbuf, 0, segbuf.length);
		mReceivedData = new DataInputStream(mReceivedByteArray);
	}
	
	public Segment(){	// For filling from a raw byte[]
	}

	/**
	 * Constructor invoked externally for constructing Segments
	 * @param index
	 * @param handsetID
	 * @param eventID
	 * @param commsID
	 * @param data
	 */
	public Segment(short index, long handsetID, short eventID, short commsID, byte[] data) {
		mIndex = index;
		mHandsetID = handsetID;
		mEventID = eventID;
		mData = data;
		mCommsID = commsID;
	}
    
	/**
	 * Entry point for encoding a Segment object and writing it into the output stream
	 * @param outStream
	 */
	public boolean encodeAndWrite(OutputStream outStream) {
		Logger l = new Logger(mClass, "encodeAndWrite");

		// The whole segment is built in memory first, so nothing reaches outStream if encoding
		// fails.
		ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(tempStream);
		// the size goes out as an unsigned short, as readAndDecode reads it
		int size = getDataSize() & 0xFFFF;

		try {
			data.writeShort(mIndex);  
			
			data.writeShort(size);
			data.writeLong(mHandsetID);
			data.writeShort(mEventID); 
			data.writeShort(mCommsID);
			data.write(mData, 0, size);

			data.flush();
		}
		catch(Exception e) {
			l.error("buffer exc: "+e.getMessage());
			return false; // proceed no further
		}
		try {
			outStream.write(tempStream.toByteArray(),0,tempStream.size());
			outStream.flush();
		}
		catch (java.io.IOException ioException) {
			l.error("ioe exc, write of size "+tempStream.size()+" exc: "+ioException.getMessage());
			return false; // proceed no further
		}
		catch(Exception e) {
			l.error("exc on write of size "+tempStream.size()+" exc: "+e);
			return false;
		}
		return true;
	}

	/**
	 * Decode current buffer in mReceivedData to fill Segment fields
	 */
	public void readAndDecode() {
		// Fields are read in the order encodeAndWrite writes them. Any exception is swallowed and
		// leaves whatever fields were read so far.
		if(mReceivedData==null) return;

		try {
			mIndex = mReceivedData.readShort();
			int size  = mReceivedData.readUnsignedShort(); 
			mHandsetID = mReceivedData.readLong();
			mEventID = mReceivedData.readShort(); 
			mCommsID = mReceivedData.readShort();
			mData = new byte[size];
			mReceivedData.read(mData);
		}
		catch(Exception e) {}
	}

	public boolean isMessageHeader() {
		if (mIndex < 0) 
			return true;
		else
			return false;
	}
	
	public void setAsMessageHeader(short segmentCount) {
		// A negative index marks a message header. Count 5 gives -5, but count 0 gives 0, which is not a
		// header.
		mIndex = (short) -segmentCount;
	}
	
	public byte[] getData() {
		return mData;
	}

	public short getDataSize() {
		if(mData != null) {
			return (short)mData.length;
		}
		else {
			return 0;
		}
	}
	
	public int getSize() {
		// For example, 100 data bytes give 116.
		return SEGMENT_HEADER_SIZE + (getDataSize() & 0xFFFF);
	}

	public long getHandsetID() {
		return mHandsetID;
	}

	public short getEventID() {
		return mEventID;
	}

	public short getIndex() {
		return mIndex;
	}
	
	public short getCommsID() {
		return mCommsID;
	}

}
