/*
 * Turns incoming segments into messages and passes each finished message to the one listener given
 * to setMessageListener. A segment with index -1 is reassembled at once. Other segments go to a
 * MessageStack kept per handset id, created on the first segment, which calls messageReceived when
 * a message is complete. Access to the map is synchronized on mMessageStacks. The listener is used
 * without a null check, so it must be set before segments arrive.
 */
package com.dratavel.lib.comms;

import java.util.Hashtable;

public class HandsetManager implements IHandsetManager, ISegmentListener, IMessageListener
{
	static final String mClass = "HandsetManager";
	
	private Hashtable<Long, MessageStack> mMessageStacks = new Hashtable<Long, MessageStack>();
	private IMessageListener mMessageListener = null; // client's object that listens for completed messages

	@Override
	public void segmentReceived(Segment segment)
	{	
		if(segment == null) {
			// A null segment is forwarded as a null message.
			mMessageListener.messageReceived(null);
		}
		else {
			if(segment instanceof Segment)
			{
				// index -1 marks a message carried in a single segment
				if (segment.getIndex() == -1) {
					// If reassembly fails, the segment is dropped without notice.
					try {
						Segment[] segs = new Segment[1];
						segs[0] = segment;
						IMessage msg = BasicSegmenter.reassembleMessage(segs);
						notifyMessageListeners(msg);
					} catch (CommsException e) {
					}
				}
				else {
					Long handsetID = segment.getHandsetID();
					MessageStack messageStack = null;
					synchronized(mMessageStacks)
					{
						if(!mMessageStacks.containsKey(handsetID))
						{
							messageStack = new MessageStack(0, this);
							mMessageStacks.put(handsetID, messageStack);
						}
						else
							messageStack = mMessageStacks.get(handsetID);
						// addSegment runs under the lock. If it completes a message, the callback
						// re-enters the same lock on this thread, which Java allows because
						// monitors are reentrant.
						messageStack.addSegment(segment);
					}
				}
			}
		}
	}
	
	@Override
	public void messageReceived(IMessage message) { // from the Message Stacks
		notifyMessageListeners(message);
	}
	
	private void notifyMessageListeners(IMessage message)
	{
		synchronized(mMessageStacks)
		{
			Long handsetID = message.getHandsetID();
			MessageStack messageStack = mMessageStacks.get(message.getHandsetID());
			
			// A stack with no pending segments is removed, so the next segment from that handset
			// starts a fresh one.
			if(messageStack != null && messageStack.isEmpty())
				mMessageStacks.remove(handsetID);
		}
		
		mMessageListener.messageReceived(message);
	}

	@Override
	public void setMessageListener(IMessageListener listener)
	{
		mMessageListener = listener;
	}



}
