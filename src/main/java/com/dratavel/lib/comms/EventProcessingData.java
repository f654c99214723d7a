/*
 * Progress snapshot sent with request 135: the total attribute count (-1 when unknown) and how
 * many have been read.
 */
package com.dratavel.lib.comms;

public class EventProcessingData {
	
	public int mTotalAttrs;
	public int mCurrentIdx;
	
	public EventProcessingData(int totalAttrs, int currentIdx) {
		mTotalAttrs = totalAttrs;
		mCurrentIdx = currentIdx;
	}

}
