package com.dratavel.lib.comms;

/**
 * Circular buffer of fixed size. A start equal to the end means empty, so a queue of size 4 holds
 * at most 3 requests without loss.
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
        // The slot is overwritten without checking whether it has been taken.
        mRequests[mQueueEnd] = request;
        mQueueEnd++;
        if(mQueueEnd == mQueueSize)
        {
            mQueueEnd = 0;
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
