/*
 * Reassembles messages from segments. It keeps one MessageStackFrame per comms ID and hands each
 * completed message to the listener given at construction.
 */
package com.dratavel.lib.comms;

import java.util.Hashtable;

public class MessageStack
{
    /**
     * After a message completes, only the frame for this ID is checked again for another complete
     * message.
     */
    private Integer mCurrentCommId = null;
    private IMessageListener mCompletedMessageListener = null;
    private Hashtable<Integer, MessageStackFrame> mStackFrames =
        new Hashtable<Integer, MessageStackFrame>();

    public MessageStack(final int aCommID, final IMessageListener aListener)
    {
        mCurrentCommId = aCommID;
        mCompletedMessageListener = aListener;
    }

    public void addSegment(final ISegment aSegment)
    {
        Integer commID = (int)aSegment.getCommsID();
        if(!mStackFrames.containsKey(commID))
        {
            MessageStackFrame msgStackFrame = new MessageStackFrame();
            mStackFrames.put(commID, msgStackFrame);
        }

        MessageStackFrame currentStackFrame = mStackFrames.get(commID);
        boolean hasCompleteMessage = currentStackFrame.addSegment(aSegment);
        // The finished frame is removed before conversion, so a later segment with that comms ID
        // starts a new frame. A CommsException from toMessage drops the message without telling
        // the listener.
        while(hasCompleteMessage)
        {
            mStackFrames.remove(commID);
            hasCompleteMessage = false;
            try
            {
                IMessage msg = currentStackFrame.toMessage();
                mCompletedMessageListener.messageReceived(msg);
            }
            catch(CommsException e)
            {
            }
            // Only the constructor's comms ID is re-checked here; frames for other IDs complete
            // only when one of their own segments arrives.
            currentStackFrame = mStackFrames.get(mCurrentCommId);
            if(currentStackFrame != null)
            {
                hasCompleteMessage = currentStackFrame.hasCompleteMessage();
            }
       }
    }

    public synchronized boolean isEmpty()
    {
        return mStackFrames.isEmpty();
    }
}
