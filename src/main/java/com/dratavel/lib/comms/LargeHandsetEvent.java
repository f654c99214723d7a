/*
 * Builds a large event by appending typed attributes to a buffer file, and separately parses
 * attributes from streams into an in-memory Vector. A constructor writes a placeholder short count
 * of zero. Each addAttribute wraps its value in a DratavelEventAttribute and writeToBuffer appends
 * it. finaliseAll seeks back, overwrites the count, closes the file and refuses further adds. The
 * fromInputStream overloads and readNextRecord fill mEventAttributes, which toOutputStream writes
 * with its own count. Attributes added to the file never reach the Vector, and toBytes returns
 * null.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.LargeFileStreamWrapper;
import com.dratavel.lib.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class LargeHandsetEvent implements IEvent {

    private static String mClass = "LargeHandsetEvent";
    /**
     * Scratch slot shared by writeToBuffer, which writes whatever it holds, and toOutputStream,
     * which reuses it as its loop variable.
     */
    private DratavelEventAttribute mAttribute;
    /**
     * Filled only by the fromInputStream overloads and readNextRecord, each appending to what is
     * already there; toOutputStream writes it out.
     */
    private Vector<Object> mEventAttributes = new Vector<Object>();
    /**
     * Substituted for a null String passed to addAttribute(String).
     */
    static final String mNullStr = "";
    protected short mEventID = -1;
    private short mApplicationID = -1;
    /**
     * Stays open on the buffer file until finaliseAll; the FileOutputStream is kept so its channel
     * can be moved back to offset 0 for the count rewrite.
     */
    private FileOutputStream mFos;
    private DataOutputStream mDos;
    // Finalise = ready to be written to Buffer.
    private boolean mFinalised = false;
    private String mFullPath;
    /**
     * Set only by the chunked fromInputStream when initialise is true; it can hold -1 for an
     * oversized event.
     */
    private int mTotalAttr;
    /**
     * Counts attributes appended to the buffer file, not those parsed into mEventAttributes.
     */
    private int mAttrCount;

	/**
	 * Uses Utils.BUFFER_FOLDER as the folder; FileOutputStream truncates any existing file of the
	 * same name.
	 */
	public LargeHandsetEvent(String bufferName){
		Logger logger = new Logger(mClass, mClass);
		mFullPath = Utils.BUFFER_FOLDER + "lmsg_" + bufferName + ".mlm" ;
		File inFile = new File(mFullPath);
		try {
		    inFile.createNewFile();
            mFos = new FileOutputStream(inFile);
            mDos = new DataOutputStream(mFos);
            mAttrCount = 0;
            // Placeholder count; finaliseAll later overwrites these two bytes with the real count.
            mDos.writeShort(mAttrCount);
            mDos.flush();
		}
		catch (Exception e) {
			logger.error("Exc:" + e);
		}
	}
	
	/**
	 * The folder is joined to the file name without a separator, so bufferFolder must end with
	 * one.
	 */
	public LargeHandsetEvent(String bufferFolder, String bufferName, boolean removeExisting){
		Logger logger = new Logger(mClass, mClass);
		logger.info("BufferFolder >" + bufferFolder + "< BufferName >" + bufferName + " RemoveExisting: " + removeExisting);
		mFullPath = bufferFolder + "lmsg_" + bufferName + ".mlm" ;
		File inFile = new File(mFullPath);
		logger.info("FullPath >" + mFullPath + "<");
		try {
		    if(removeExisting) {
		        logger.info("Delete Large event file >" + mFullPath + "<");
		        Utils.deleteFile(mFullPath);
		    }
		    inFile.createNewFile();
            mFos = new FileOutputStream(inFile);
            mDos = new DataOutputStream(mFos);
            mAttrCount = 0;
            mDos.writeShort(mAttrCount);
            mDos.flush();
		}
		catch (Exception e) {
			logger.error("Exc:" + e);
		}
	}
	
	public String getBufferPath(){
		return mFullPath;
	}
	
	/**
	 * Reads a short count and then that many attributes into mEventAttributes. A null stream
	 * returns with nothing read. aIconFile is passed through to
	 * DratavelEventAttribute.readFromStream.
	 */
	public void fromInputStream(InputStream aInput, boolean aIconFile) 
	throws CommsException {
		Logger logger = new Logger(mClass, "fromInputStream");
		if(aInput == null)
			return;
		DataInputStream dis = new DataInputStream(aInput);
		try {
		    short totalNoOfAttr = dis.readShort();
		    logger.info("no of Attrs: " + totalNoOfAttr);
		    int thisAttr = 0;
		    
		    // -1 is the marker toOutputStream and finaliseAll write when the count exceeds
		    // Short.MAX_VALUE, so reading goes on while available() reports bytes.
		    if(totalNoOfAttr == -1) {
		        while(dis.available() > 0) {
		            Object attribute = DratavelEventAttribute.readFromStream(dis, thisAttr, aIconFile);
		            mEventAttributes.addElement(attribute);
		            thisAttr++;
		        }
		        logger.info("massive attrs: " + thisAttr);
            }
		    else {
		        // Stops at the stated count or when available() reaches 0, whichever comes first.
		        // A count of 0, or a negative count other than -1, reads nothing.
		        while(dis.available() > 0 && totalNoOfAttr > 0) {
		            Object attribute = DratavelEventAttribute.readFromStream(dis, thisAttr, aIconFile);
		            mEventAttributes.addElement(attribute);
		            totalNoOfAttr--;
		            thisAttr++;
		        }
		    }
		    
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			throw new CommsException(ioe.getMessage());
		}
		
	}
	
	/**
	 * Reads one chunk of at most maxAttrs attributes starting at index thisAttr. When initialise
	 * is true, the total is first read from the stream and stored in mTotalAttr; otherwise the
	 * caller supplies it. The chunk size is measured from thisAttr, so a continuation needs
	 * thisAttr moved past what earlier chunks read.
	 */
	public void fromInputStream(DataInputStream dis, int thisAttr, short totalAttrs, int maxAttrs, boolean initialise) 
	throws CommsException {
		Logger logger = new Logger(mClass, "loadHeaderFromInputStream");
		
		if(dis == null){
			return;
		}

		try {
			//are we reading the total figure from the file.
			//false if reading a continuation.
			if(initialise){
			    totalAttrs = dis.readShort();
			    mTotalAttr = totalAttrs;
			}
			logger.info("no of total Attrs: " + totalAttrs);
			
			//are all the remaining Attributes contained in this record?
			short partialAttrs;
			// A chunk reads maxAttrs, or what remains past thisAttr when that is fewer. Example with
			// a total of 100 and maxAttrs 60: thisAttr 0 reads 60, thisAttr 60 reads 40.
			if(totalAttrs > maxAttrs + thisAttr) {
				partialAttrs = (short)maxAttrs;
			}
			else if(totalAttrs >= 0) {
			    partialAttrs = (short)(totalAttrs - thisAttr);
			}
			else {
			    partialAttrs = (short)maxAttrs;
			    logger.info("massive attrs");
            }
			
			int counter = partialAttrs;
			while(dis.available() > 0 && counter > 0){				
				// Icon-file reading is never requested here, unlike in the other overload.
				Object attribute = DratavelEventAttribute.readFromStream(dis, thisAttr, false);
				mEventAttributes.addElement(attribute);
				counter--;
				thisAttr++;
			}
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			throw new CommsException(ioe.getMessage());
		}
	}
	
	/**
	 * Stays 0 unless the chunked fromInputStream ran with initialise true.
	 */
	public int getTotalNumberOfAttributes(){
		return mTotalAttr;
	}
	
	/**
	 * Reads one attribute as a record count and keeps it, then reads count × noOfAttr more; for
	 * example, a count of 3 with noOfAttr 4 reads 12. Returns false for a null stream, or when the
	 * count's string form is not an integer, in which case the count attribute stays in the
	 * Vector.
	 */
	public boolean readNextRecord(DataInputStream dis, int attrIndex, int noOfAttr) 
	throws CommsException {
		Logger logger = new Logger(mClass, "readNextRecord");
		
		if(dis == null)
			return false;

		try {
		    int counter = 0;
			Object attribute = DratavelEventAttribute.readFromStream(dis, attrIndex, false);
			mEventAttributes.add(attribute);
			try {
			    counter = Integer.parseInt(String.valueOf(attribute));
			}
			catch(Exception e){
			    logger.error("Exc:" + e);
			    return false;
			}
			// The cast keeps only the low 16 bits of the count; for example, 65537 becomes 1, and
			// a negative product reads nothing.
			int noOfRecAttr = (((short)counter) * noOfAttr);
			logger.info("noOfRecAttr: " + noOfRecAttr);
			while(dis.available() > 0 && noOfRecAttr > 0){
				Object attr = DratavelEventAttribute.readFromStream(dis, attrIndex, false);
				mEventAttributes.addElement(attr);
				noOfRecAttr--;
				attrIndex++;
			}
			logger.info("totalAttr: " + mEventAttributes.size());
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			throw new CommsException(ioe.getMessage());
		}		
		return true;
	}
	
	/**
	 * Writes only the in-memory attributes, never the buffer file. Every stored element must be an
	 * DratavelEventAttribute, or the cast throws ClassCastException.
	 */
	public void toOutputStream(OutputStream pOutput) 
	throws CommsException {
		Logger logger = new Logger(mClass, "toOutputStream");
		DataOutputStream dos = new DataOutputStream(pOutput);
		if(pOutput == null) {
			logger.error("pOutput is null");
			return;
		}
		
		try{
			int noOfAttributes = mEventAttributes.size();
			// Counts above Short.MAX_VALUE are written as -1, which the reading overloads treat as
			// read-until-empty.
			if(noOfAttributes > Short.MAX_VALUE){
			    dos.writeShort(-1);
			}
			else {
			    dos.writeShort(noOfAttributes);
			}
			
			for(int i = 0; i < noOfAttributes; i++){
				// Overwrites mAttribute, so afterwards it holds the last attribute written here.
				// pOutput is neither flushed nor closed by this method.
				mAttribute = (DratavelEventAttribute)mEventAttributes.elementAt(i);
				mAttribute.writeToStream(dos);
			}
		}
		catch (IOException ioe){
			throw new CommsException(ioe.getMessage());
		}
	}
	
	/**
	 * Callers of IEvent.toBytes must handle null for this type.
	 */
	@Override
	public byte[] toBytes() {
		// Not supported for large events.
		return null;
	}
	
	public int getAttributeCount() {
	    return mAttrCount;
	}

    /**
     * Appends and flushes one attribute at a time, so the file holds every attribute written so
     * far. The count rises only on a successful write, a failed write is just logged, and a null
     * mDos drops the attribute without any log.
     */
    private void writeToBuffer() {
        Logger logger = new Logger(mClass, "writeToBuffer");
        if(mDos != null) {
            try {
                mAttribute.writeToStream(mDos);
                mDos.flush();
                mAttrCount++;
            }
            catch(IOException e) {
                logger.error("Exc:" + e);
            }
        }
    }

	/**
	 * Every add method follows this pattern: once finalised it is refused with a log; otherwise
	 * the value is wrapped with the matching EA_TYPE_ constant and appended by writeToBuffer.
	 */
	public void addAttribute(short attributeValue){
		Logger logger = new Logger(mClass, "addAttribute");
		if(!mFinalised) {
		    mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_SHORT, attributeValue);
		    writeToBuffer();
		}
		else {
		    logger.error("buffer finalised.");
		}
}

	public void addAttribute(long attributeValue){
		Logger logger = new Logger(mClass, "addAttribute");
		if(!mFinalised) {
            mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_LONG, attributeValue);
            writeToBuffer();
        }
        else {
            logger.error("buffer finalised.");
        }
	}

	public void addAttribute(String attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		// A null String is replaced by mNullStr, so no null string value is stored.
    		if(attributeValue == null){
    			attributeValue = mNullStr;
    			mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_STRING, attributeValue);
    		}
    		else{
    			mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_STRING, attributeValue);
    		}
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}

	/**
	 * Unlike addAttribute(String), a null Date is passed on unchanged.
	 */
	public void addAttribute(Date attributeValue) {
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_DATE, attributeValue);
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}

	public void addAttribute(int attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_INTEGER, attributeValue);
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}

	public void addAttribute(byte attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BYTE, attributeValue);
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}

	public void addAttribute(byte[] attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BYTE_ARRAY, attributeValue);
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}
	
    /**
     * Uses EA_TYPE_BIG_BYTE_ARRAY rather than EA_TYPE_BYTE_ARRAY.
     */
    public void addBigBytesAttribute(byte[] attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
            mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BIG_BYTE_ARRAY, attributeValue);
            writeToBuffer();
        }
        else {
            logger.error("buffer finalised.");
        }
    }

    /**
     * Takes a LargeFileStreamWrapper instead of an in-memory array, stored under the same
     * big-byte-array type.
     */
    public void addBigBytesAttribute(LargeFileStreamWrapper attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
            mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_BIG_BYTE_ARRAY, attributeValue);
            writeToBuffer();
        }
        else {
            logger.error("buffer finalised.");
        }
    }

	public void addAttribute(float attributeValue){
        Logger logger = new Logger(mClass, "addAttribute");
        if(!mFinalised) {
    		mAttribute = new DratavelEventAttribute(DratavelEventAttribute.EA_TYPE_FLOAT, attributeValue);
    		writeToBuffer();
    	}
        else {
            logger.error("buffer finalised.");
        }
	}

	/**
	 * Once finalised, all adds are refused. Returns false without finalising if the file never
	 * opened.
	 */
	public boolean finaliseAll() {
	    Logger logger = new Logger(mClass, "finaliseAll");
	    logger.info("called");
	    // end all Output
	    if(mDos != null) {
	        try {
                mDos.flush();
                // Need to write the count to the beginning of the file
                // need to move to the start.
                mFos.getChannel().position(0);
                // The header holds only a short, so counts above Short.MAX_VALUE become -1, the
                // same marker toOutputStream uses.
                if(mAttrCount <= Short.MAX_VALUE){
                    // Overwrites the constructor's placeholder in place; the file length does not
                    // change.
                    mDos.writeShort(mAttrCount);
                }
                else {
                    mDos.writeShort(-1);
                }
                mDos.flush();
                // Closing mDos also closes mFos beneath it. mDos stays non-null, so only
                // mFinalised keeps later adds from writing.
                mDos.close();
                mFinalised = true;
            }
            catch(Exception e) {
                // mFinalised stays false on failure, so isFinalised reports the event as not
                // finalised.
                logger.error("Exc:" + e);
                return false;
            }
	    }
	    else {
	        logger.error("mDos is null");
	        return false;
	    }
	    return true;
	}
	
	public boolean isFinalised() {
	    return mFinalised;
	}

	@Override
	public short getEventId() {
		return mEventID;
	}

	@Override
	public short getApplicationId() {
		return mApplicationID;
	}

	public void setEventID(short aEventID) {
		mEventID = aEventID;
	}
	public void setApplicationID(short aApplicationID) {
		this.mApplicationID = aApplicationID;
	}
}
