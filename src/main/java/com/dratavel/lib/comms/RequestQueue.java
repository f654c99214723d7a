package com.dratavel.lib.comms;

/**
 * Circular buffer. A start equal to the end means empty, so an add that fills the last free slot
 * doubles the buffer; no request is lost.
 */
public class RequestQueue
{
    private Request mRequests[];
    private int mQueueStart = 0;
    private int mQueueEnd = 0;
    private int mQueueSize = 0;
    
    public RequestQueue(final int aQueueSize)
    {
        mQueueSize = aQueueSize;
        mRequests = new Request[mQueueSize];
    }

    public void add(final int aMessageID, final Segment[] aSegments)
    {
        Request request = new Request(aMessageID, aSegments);
        mRequests[mQueueEnd] = request;
        mQueueEnd++;
        if(mQueueEnd == mQueueSize)
        {
            mQueueEnd = 0;
        }
        if(mQueueEnd == mQueueStart)
        {
            grow();
        }
    }
    
    public void add(final int aMessageID, final LargeMessageHeader aMsgHeader)
    {
        Request request = new Request(aMessageID, aMsgHeader);
        mRequests[mQueueEnd] = request;
        mQueueEnd++;
        if(mQueueEnd == mQueueSize)
        {
            mQueueEnd = 0;
        }
        if(mQueueEnd == mQueueStart)
        {
            grow();
        }
    }

    // The buffer is full: the requests move, oldest first, to the start of one twice the size
    private void grow()
    {
        Request requests[] = new Request[mQueueSize * 2];
        System.arraycopy(mRequests, mQueueStart, requests, 0, mQueueSize - mQueueStart);
        System.arraycopy(mRequests, 0, requests, mQueueSize - mQueueStart, mQueueStart);
        mRequests = requests;
        mQueueStart = 0;
        mQueueEnd = mQueueSize;
        mQueueSize = mQueueSize * 2;
    }

    /**
     * Returns null when the queue is empty.
     */
    public Request take()
    {
        Request request = null;
        if(mQueueStart != mQueueEnd)
        {
            request = mRequests[mQueueStart];
            mQueueStart++;
            if(mQueueStart == mQueueSize)
            {
                mQueueStart = 0;
            }
        }
        return request;
    }


    public boolean isEmpty()
    {
        return(mQueueStart == mQueueEnd);
    }
}
