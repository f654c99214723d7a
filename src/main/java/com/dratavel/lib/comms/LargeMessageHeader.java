/*
 * Immutable description of a large message held in a buffer file: the file path, the segment size
 * and the number of segments. Request carries one when it stands for a large message.
 */
package com.dratavel.lib.comms;

public class LargeMessageHeader {
    private String mSegmentsBufPath;
    private int mSegmentSize;
    private int mTotalSegments;

    public LargeMessageHeader(String aSegmentsBufPath, int aSegmentSize, int aTotalSegments) {
        mSegmentsBufPath = aSegmentsBufPath;
        mSegmentSize = aSegmentSize;
        mTotalSegments = aTotalSegments;
    }

    public String getSegmentsBufPath() {
        return mSegmentsBufPath;
    }

    public int getNumberOfSegments() {
        return mTotalSegments;
    }

    public int getSegmentSize() {
        return mSegmentSize;
    }
}
