/*
 * Message whose payload is either a byte array or an input stream with a stated size; each
 * constructor sets one form and nulls the other.
 */
package com.dratavel.lib.comms;

import java.io.InputStream;

public class Message implements IMessage
{
    private Long mHandsetID = (long)-1;
    private short mEventID = -1;
    private short mCommsID = -1;
    private byte mData[] = null;
    private InputStream mInputStream = null;
    /**
     * Meaningful only for the stream form; the array constructor sets it to 0.
     */
    private int mFileSize = 0;

    public Message(long aHandsetID, short aEventID, short aCommsID, byte[] aData)
    {
    	mHandsetID = aHandsetID;
    	mEventID = aEventID;
    	mCommsID = aCommsID;
    	mData = aData;
    	mInputStream = null;
    	mFileSize = 0;
    }
    
    public Message(long aHandsetID, short aEventID, short aCommsID, InputStream aInputStream, int aFileSize) {
        mHandsetID = aHandsetID;
        mEventID = aEventID;
        mCommsID = aCommsID;
        mData = null;
        mInputStream = aInputStream;
        mFileSize = aFileSize;
    }

    public Long getHandsetID()
    {
        return(mHandsetID);
    }
    public short getEventID()
    {
        return(mEventID);
    }
    public short getCommsID()
    {
        return(mCommsID);
    }
    /**
     * The stream form reports the size given at construction; the array form reports the array
     * length, or 0 for a null array.
     */
    public int getDataSize() {
        if(mInputStream == null) {
            return(mData == null ? 0 : mData.length);
        }
        return mFileSize;
    }
    /**
     * Null for a stream-form message, whose payload comes from getInputStream.
     */
    public byte[] getData() {
        return(mData);
    }
    public InputStream getInputStream() {
        return(mInputStream);
    }
}
