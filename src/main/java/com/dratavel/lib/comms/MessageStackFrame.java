/*
 * Collects the segments of one message into slots indexed by segment index. A message is complete
 * once the first segment has arrived and every slot is filled; it is then reassembled in index
 * order.
 */
package com.dratavel.lib.comms;

import java.util.Vector;

public class MessageStackFrame
{
    /**
     * Slots hold null until filled. Once the first segment arrives, the slot count equals its
     * stated segment count.
     */
    private Vector<ISegment> segments = new Vector<ISegment>();
    private boolean foundFirstSegment = false;
    /**
     * Counts filled slots, so a full frame has this equal to segments.size().
     */
    private int numberOfSegmentsReceived = 0;

    public boolean hasCompleteMessage()
    {
        // The first segment always fills slot 0, so a frame that has found it is never empty.
        if((segments.size() == numberOfSegmentsReceived) && foundFirstSegment)
        {
            return true;
        }
        return false;
    }

    /**
     * A negative index marks the first segment: its absolute value sets the slot count, and the
     * segment goes into slot 0. Example: -4 gives 4 slots. Indices outside the slots are ignored.
     * A repeated index overwrites its slot and is not counted again.
     */
    public boolean addSegment(ISegment aSegment)
    {
        short index = aSegment.getIndex();
        if(!foundFirstSegment)
        {
            // Before the first segment arrives, slots grow to twice a positive index; for example,
            // index 3 gives at least 6 slots. Index 0 with no slots yet falls outside them and is
            // dropped.
            int size = (index * 2);
            if(index < 0)
            {
                foundFirstSegment = true;
                int highestIndexWithOffset = Math.abs(index);
                setSize(highestIndexWithOffset);
                index  = 0;
            }
            else
            {
                ensureSize(size);
            }
        }
        if(index < 0 || index >= segments.size())
        {
            return hasCompleteMessage();
        }
        if(segments.elementAt(index) == null)
        {
            numberOfSegmentsReceived++;
        }
        segments.setElementAt(aSegment, index);
        return hasCompleteMessage();
    }
    
    /**
     * Throws IllegalArgumentException when incomplete, otherwise copies the slots in index order
     * and lets BasicSegmenter rebuild the message. Every stored segment must be a Segment, or
     * copyInto throws ArrayStoreException.
     */
    public IMessage toMessage() throws CommsException, IllegalArgumentException
    {
        if(!hasCompleteMessage())
        {
            throw new IllegalArgumentException();
        }
        BasicSegmenter segmenter = new BasicSegmenter(999);
        Segment[] relevantSegments = new Segment[segments.size()];
        segments.copyInto(relevantSegments);
        return(segmenter.reassemble(relevantSegments));
    }
    private void ensureSize(int aIndex)
    {
        if(aIndex > segments.size())
        {
            setSize(aIndex);
        }
    }

    /**
     * Grows by appending null slots, or shrinks by removing trailing slots along with anything
     * stored in them.
     */
    private void setSize(int aSize)
    {
        int oldSize = segments.size();
        boolean increaseSize = (aSize > oldSize);
        if(increaseSize)
        {
            segments.ensureCapacity(aSize);
            while(oldSize < aSize)
            {
                segments.addElement(null);
                oldSize++;
            }
        }
        else
        {
            while(oldSize > aSize)
            {
                segments.removeElementAt(aSize);
                oldSize--;
            }
            segments.trimToSize();
        }
    }
}
