/*
 * Keeps an ordered list of event attributes and converts it to and from the wire layout: a signed
 * 16-bit count followed by each attribute encoded by DratavelEventAttribute. The add methods
 * append DratavelEventAttribute objects, which toOutputStream and toBytes write. The
 * fromInputStream overloads and readNextRecord append the bare values that readFromStream returns,
 * so after a read the list holds plain objects. During long reads, progress goes to an optional
 * RequestManager as request 135 carrying an EventProcessingData.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.request.RequestManager;
import com.dratavel.lib.request.RequestUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class DratavelHandsetEvent implements IEvent {
	
	private static String mClass = "HandsetEvent";
	
	private Vector<Object> mEventAttributes = new Vector<Object>();
	/**
	 * Reused by each add method and by toOutputStream to hold the current attribute.
	 */
	private DratavelEventAttribute mAttribute = null; 
	private short mApplicationID = -1;
	protected short mEventID = -1;
	
	private RequestManager mRequestManager = null;
	
	public void setRequestManager(RequestManager aRequestManager) {
		mRequestManager = aRequestManager;
	}
	
	static final String mNullStr = "";
	
	/**
	 * Set only by the batched fromInputStream on its first call, from the count read there.
	 */
	private int mTotalAttr;
	
	public void fromInputStream(InputStream is, boolean iconFile) throws CommsException {
		
		Logger log = new Logger(mClass, "fromInputStream");
		
		// A null stream leaves the list unchanged and reports no error.
		if (is == null) { return; }		
		
		DataInputStream dis = new DataInputStream(is);
		
		try {			
			
			short noOfAttrs = dis.readShort();		
			
			// -1 means the count did not fit in a short
			if (noOfAttrs == -1) {
				// count unknown, read until the stream runs out
				int currAttrIndex = 0;
				// With the count unknown, reading stops when available() reports zero.
				while ((dis.available() > 0)) {				
					Object attr = DratavelEventAttribute.readFromStream(dis, currAttrIndex, iconFile);
					mEventAttributes.addElement(attr);
					currAttrIndex++;
					if (Thread.currentThread().isInterrupted()) {
						// stop reading once the thread is interrupted
						log.warn("read attr interrupted");
						return;
					}
					// Reports every 327 attributes with total -1, meaning the total is unknown;
					// the report after the loop gives the final count as both total and index.
					if ((currAttrIndex % 327) == 0) {
						if (mRequestManager != null) {
							mRequestManager.handleRequest(135, RequestUtils.packArgs(new Object []{
									new EventProcessingData(-1, currAttrIndex)
							}));
					}
					}
				}	
				if (mRequestManager != null) {
					mRequestManager.handleRequest(135, RequestUtils.packArgs(new Object []{
							new EventProcessingData(currAttrIndex, currAttrIndex)
					}));
				}
				log.info("massive attrs: " + currAttrIndex);
			}
			else {
				short attrsLeft = noOfAttrs;
				int currAttrCounter = 0;
				while ((dis.available() > 0) && (attrsLeft > 0)) {				
					Object attr = DratavelEventAttribute.readFromStream(dis, currAttrCounter, iconFile);
					mEventAttributes.addElement(attr);
					attrsLeft--;
					currAttrCounter++;
					if (Thread.currentThread().isInterrupted()) {
						// stop reading once the thread is interrupted
						log.warn("read attr interrupted");
						return;
					}
					// For example, with 40 attributes, counter 4 gives 10 percent and a report is
					// sent, while counter 3 gives 7 and none is sent. So reports come only at
					// whole multiples of 5.
					int percent = (int) (((float) currAttrCounter/noOfAttrs) * 100f);
					if ((percent % 5) == 0) {
						if (mRequestManager != null) {
							mRequestManager.handleRequest(135, RequestUtils.packArgs(new Object []{
									new EventProcessingData(noOfAttrs, currAttrCounter)
							}));
						}
					}
				}				
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new CommsException(e.getMessage());
		}
	}
	
	// reads up to maxCSVRowsAtAtime attributes, the total count is read on the first iteration
	public void fromInputStream(
			DataInputStream dis, 
			int currAttrIndex,
			short lastGlobAttrs,
			int maxCSVRowsAtAtime,
			boolean firstItr)
			throws CommsException {
		
		// Called repeatedly to read a long list in batches. Only the first call, with firstItr
		// set, reads the count, so later calls must pass that count back as lastGlobAttrs along
		// with the index reached.
		Logger log = new Logger(mClass, "loadHeaderFromInputStream");
		
		if (dis == null) { return; }		
		
		try {			
			
			if (firstItr) {
				mTotalAttr = dis.readShort();
				lastGlobAttrs = (short) mTotalAttr;
			}
				
			log.info("no of total Attrs: " + lastGlobAttrs);
			
			// Reads a full batch while more than a batch remains, or when the count is -1
			// (unknown). Otherwise it reads only the rest: total 250, index 200 and batch 100 read
			// 50.
			if (lastGlobAttrs > (currAttrIndex + maxCSVRowsAtAtime)) {
				maxCSVRowsAtAtime = (short)maxCSVRowsAtAtime;	
			}
			else {
				if (lastGlobAttrs < 0) {
					// mark as unknown
					log.info("massive attrs");
					maxCSVRowsAtAtime = (short)maxCSVRowsAtAtime;
				}
				else {
					// the last batch: only what is left
					maxCSVRowsAtAtime = lastGlobAttrs - currAttrIndex;
				}
			}
			
			// currAttrIndex is a local copy, so advancing it here does not move the caller's
			// index.
			while ((dis.available() > 0) && (maxCSVRowsAtAtime > 0)) {				
				Object attr = DratavelEventAttribute.readFromStream(
						dis, currAttrIndex, false);
				mEventAttributes.addElement(attr);
				maxCSVRowsAtAtime--;
				currAttrIndex++;
			}		
			
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new CommsException(e.getMessage());
		}
	}
	
	// reads a count attribute followed by count * attrsPerRecord attributes
	public boolean readNextRecord(
			DataInputStream dis,
			int counterIdx, 
			int attrsPerRecord)
			throws CommsException {
		
		// Reads one count attribute and then count times attrsPerRecord further attributes,
		// appending all of them. It returns false when the count can't be parsed.
		Logger log = new Logger(mClass, "readNextRecord");
		
		if (dis == null) { return false; }		
		
		try {					
			Object countAttr = DratavelEventAttribute.readFromStream(
					dis, counterIdx, false);
			mEventAttributes.add(countAttr);
			
			int nextCount = 0;
			try {
				// The count is parsed from its string form and cut to a short. A count of 3 with 4
				// attributes per record reads 12 more values. A null or non-numeric value throws,
				// and the count attribute stays in the list.
				nextCount = (short) Integer.parseInt(String.valueOf(countAttr));
				nextCount *= attrsPerRecord;
			} 
			catch (Exception e) {
				log.error("Exc:"+ e);
				// no more data to be read..
				return false;
			}
			
			while ((dis.available() > 0) && (nextCount > 0)) {				
				Object attr = DratavelEventAttribute.readFromStream(
						dis, counterIdx, false);
				mEventAttributes.addElement(attr);
				nextCount--;
				counterIdx++;
			}		
			
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new CommsException(e.getMessage());
		}
		// Returns true even when the stream runs dry before the full number of attributes is read.
		return true;
	}
	
	
	public void toOutputStream(
			OutputStream os) 
			throws CommsException {
		
		DataOutputStream dos = 
			new DataOutputStream(os);
		
		try {
			int n = mEventAttributes.size();
			
			// Lists longer than Short.MAX_VALUE are written with a count of -1, and readers then
			// read until the stream has no bytes available.
			if (n > Short.MAX_VALUE) {
                dos.writeShort(-1);
            }
            else {
            	dos.writeShort(n);
            }
		
			for (int i = 0; i < n; i++) {
				mAttribute = 
					(DratavelEventAttribute) mEventAttributes.elementAt(i);
				mAttribute.writeToStream(dos);
			}
		}
		catch (IOException e) {
			throw new CommsException(e.getMessage());
		}
	}
	
	public int getAttributeCount() {
		return mEventAttributes.size();
	}
	
	/**
	 * Holds a DratavelEventAttribute after the add methods, or the bare decoded value after a
	 * read.
	 */
	public Object getAttributeAt(int idx) {
		return mEventAttributes.elementAt(idx);
	}
	
	public void addAttribute (short aValue) {
		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_SHORT, aValue);
		mEventAttributes.addElement(mAttribute);
	}
	
	public void addAttribute (long aValue) {		
		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_LONG, aValue);
		mEventAttributes.addElement(mAttribute);
	}
	
	public void addStringAttribute (String aValue) {
		
		// dont append null values to the list
		// null values cant b processed in remote server
		if (aValue == null) {
			mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_STRING, mNullStr);
		}
		else {
			mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_STRING, aValue);
		}		
		mEventAttributes.addElement(mAttribute);
	}
	
	public void addAttribute (int aValue) {		
		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_INTEGER, aValue);
		mEventAttributes.addElement(mAttribute);
	}
	
	/**
	 * A byte[] value is written on the in-memory path of EA_TYPE_BIG_BYTE_ARRAY, with a 4-byte
	 * length.
	 */
	public void addBigBytesAttribute(byte [] aValue) {
		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BIG_BYTE_ARRAY, aValue);
		mEventAttributes.addElement(mAttribute);
	}
	
	public void addAttribute (float aValue) {		
		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_FLOAT, aValue);
		mEventAttributes.addElement(mAttribute);	
	}
	
	@Override
	public short getApplicationId() {
		return mApplicationID;		
	}

	@Override
	public short getEventId() {
		return mEventID;
	}

	/**
	 * Any exception is discarded, and the bytes written before it are returned.
	 */
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			this.toOutputStream(dos);
		}
		catch (Exception e) {
		}
		return bos.toByteArray();
	}

	public void setEventID(short eventID) {
		mEventID = eventID;
	}

	public void setApplicationID(short applicationID) {
		mApplicationID = applicationID;
	}

	
}
