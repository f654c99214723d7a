/*
 * Represents one handset with an id, an address and ports, and owns a MessageStack that reports
 * finished messages back to it. messageReceived passes each message on to every registered
 * listener, in the order they were added.
 */
package com.dratavel.lib.comms;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public class Handset implements IMessageListener, IMessageProvider
{
	private int id = -1;
	private String address = "0";
	private int smsPort = 7777;
	private int mmsPort = 8888;
	/**
	 * Passed to the MessageStack as its starting value.
	 */
	private short currentCommId = 101;
	
	private Vector<IMessageListener> messageListeners = new Vector<IMessageListener>();
	private MessageStack messageStack;
	
	public Handset() {
		// The no-argument form uses a random int as the id.
		this(new Random().nextInt()); // a local random
	}
	
	public Handset(int idToUse) {	
		
		this.id = idToUse;
		// The stack is given this handset as its listener, so finished messages come back through
		// messageReceived.
		messageStack = new MessageStack(currentCommId, this);
	}

	public int getId() {
		return id;
	}
	
	public String getAddress() {
		return address;
	}

	public int getSmsPort() {
		return smsPort;
	}

	public int getMmsPort() {
		return mmsPort;
	}

	public MessageStack getMessageStack()
	{
		return messageStack;
	}
	
	/*
	 * Registers a listener that is notified when a new Message is assembled
	 */
	@Override
	public void addMessageListener(IMessageListener listener)
	{
		messageListeners.addElement(listener);
	}

	@Override
	public void messageReceived(IMessage message) // from the Message Stack
	{
		Enumeration<IMessageListener> liter = messageListeners.elements();
		while(liter.hasMoreElements())
		{
			IMessageListener listener = liter.nextElement();
			listener.messageReceived(message);
		}
	}

	public void setAddress(String address) 
	{
		this.address = address;		
	}

	public void setSmsPort(int smsPort) 
	{
		this.smsPort = smsPort;
	}

	public void setMmsPort(int mmsPort) 
	{
		this.mmsPort = mmsPort;
	}

}
