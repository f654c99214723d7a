/*
 * Queued request pairing a type with either an array of segments or, for a large message, a
 * LargeMessageHeader. The form its constructor did not set stays null.
 */
package com.dratavel.lib.comms;

class Request
{  
	private int mReqType;
	private boolean mIsLargeMsg;
	private LargeMessageHeader mMsgHeader;
	private Segment[] mReqSegments;
	
	
    public Request(int aReqType, Segment[] aSegments) 
    {
        mReqType = aReqType;
        mIsLargeMsg = false;
        mReqSegments = aSegments;
    }

    public Request(int aReqType, LargeMessageHeader aMsgHeader) 
    {
        mReqType = aReqType;
        mIsLargeMsg = true;
        mMsgHeader = aMsgHeader;
    }


    public int getType()
    {
        return mReqType;
    }
    public Segment[] getSegments()
    {
        return mReqSegments;
    }
    /**
     * When true the content is in getLargeMessageHeader; when false it is in getSegments.
     */
    public boolean isLargeMessage(){
    	return mIsLargeMsg;
    }
    public LargeMessageHeader getLargeMessageHeader() {
    	return mMsgHeader;
    }
}
