/*
 * Encodes one typed value as a tag byte followed by its payload on a DataOutputStream, and decodes
 * such tagged values back into plain Java objects. Instances are built with the typed constructors
 * and written by writeToStream. Reading is static: readFromStream returns the bare value, such as
 * an Integer, String or byte[], not a new attribute. Big byte arrays are copied by
 * readBigByteArray into a file under Utils.BUFFER_FOLDER and handed back as a
 * LargeFileStreamWrapper opened on that file. The static mBufferCount is only touched inside the
 * static synchronized readBigByteArray, so concurrent reads get distinct file names.
 */
package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.LargeFileStreamWrapper;
import com.dratavel.lib.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class DratavelEventAttribute {
	
	private static String mClass = "EventAttribute";
	
	/**
	 * Tag bytes written before each payload; readFromStream and writeToStream both switch on these
	 * values, so both ends of the stream must use the same numbers.
	 */
	public final static byte EA_TYPE_STRING = 0x00;
	public final static byte EA_TYPE_INTEGER = 0x02;
	public final static byte EA_TYPE_FLOAT = 0x06;
	public final static byte EA_TYPE_DATE = 0x04;
	public final static byte EA_TYPE_END = 0x7F;
	public final static byte EA_TYPE_SHORT = 0x0C;
	public final static byte EA_TYPE_BYTE = 0x0E;	
	public final static byte EA_TYPE_BYTE_ARRAY = 0x08;
	public final static byte EA_TYPE_LONG = 0x09;
	public final static byte EA_TYPE_BIG_BYTE_ARRAY = 0x0F;
	
	/**
	 * Chunk size, 20480 bytes, used when copying big arrays from a stream to a file and from a
	 * file to a stream.
	 */
	public final static int SEG_READ_SIZE = 20480;
	
	/**
	 * Appended to each buffer file name and incremented on every big-array read.
	 */
	private static int mBufferCount = 0;
	
	/// dont forget to append after adding a new type
	
	private byte mType = -1;
	/**
	 * Holds the boxed value matching mType; writeToStream casts by mType, so a mismatch, such as
	 * EA_TYPE_SHORT built with the int constructor (an Integer), throws ClassCastException when
	 * written.
	 */
	private Object mValue = null;
	
	public DratavelEventAttribute() {
	}
	
	public DratavelEventAttribute(byte type,String aValue) {
		mType = type;
		mValue = aValue;
	}
	
	public DratavelEventAttribute(byte type,short aValue) {
		mType = type;
		mValue = new Short(aValue);
	}
	
	public DratavelEventAttribute(byte type,byte aValue) {
		mType = type;
		mValue = new Byte(aValue);
	}
	
	/**
	 * The int is autoboxed to Integer; the type argument is stored as given and never checked
	 * against the value.
	 */
	public DratavelEventAttribute(byte type,int aValue) {
		mType = type;
		mValue = aValue;
	}
	
	public DratavelEventAttribute(byte type,Date aValue) {
		mType = type;
		mValue = aValue;
	}
	
	public DratavelEventAttribute(byte type,float aValue) {
		mType = type;
		mValue = aValue;
	}
	
	public DratavelEventAttribute(byte type,long aValue) {
		mType = type;
		mValue = aValue;
	}
	
	public DratavelEventAttribute(byte type, byte[] byteArray, boolean arrayFlag) {
		mType = type;
		mValue = byteArray;
	}
	
	public DratavelEventAttribute(byte type, byte[] byteArray) {
		mType = type;
		mValue = byteArray;
	}
	
	/**
	 * When written, the wrapper's input stream is read to the end and then closed, so an attribute
	 * built this way can be written only once.
	 */
	public DratavelEventAttribute(byte type, LargeFileStreamWrapper fStream) {
		mType = type;
		mValue = fStream;
	}
	
	protected byte getType() {
		return mType;
	}
	protected void setType(byte aType) {
		mType = aType;
	}

	protected Object getValue() {
		return mValue;
	}

	protected void setValue(Object aValue) {
		mValue = aValue;
	}
	
	// copies the array from the stream into a buffer file and wraps it
	private synchronized static LargeFileStreamWrapper readBigByteArray (
			DataInputStream dis, int arrLen, boolean thumb) throws IOException
	{
		// Writes exactly arrLen bytes from dis into a new buffer file and returns a wrapper
		// holding an open FileInputStream on it; the caller owns that stream and the file.
		Logger mLog = new Logger(mClass, "readBigByteArray");
		
		LargeFileStreamWrapper retWrapper = null;
		
		// the call count keeps two arrays read in one millisecond apart
		String fileName = Utils.BUFFER_FOLDER + 
				System.currentTimeMillis() + "_" + (mBufferCount++) + ".mbf";
		// The name is BUFFER_FOLDER plus the current millis, an underscore, the call count and
		// ".mbf".
		File tmpFile = new File(fileName);
		
		FileOutputStream fos = null;
		try {
			tmpFile.createNewFile();
			fos = new FileOutputStream(tmpFile);
			DataOutputStream dos = new DataOutputStream(fos);
			
			byte [] readChunk = new byte[SEG_READ_SIZE];
			int sizeRemains = arrLen;
			int readFromStr = 0;
			// Subtracts the actual read count because read may return fewer bytes than asked. With
			// arrLen 50000 and full reads, this loop copies 40960 bytes and leaves 9040 for the
			// next loop.
			while (sizeRemains >= SEG_READ_SIZE) {
				readFromStr = dis.read(readChunk, 0, SEG_READ_SIZE);
				dos.write(readChunk, 0, readFromStr);
				sizeRemains -= readFromStr;
			}			
			// Caps each read at the bytes still owed so nothing past this array is taken from dis
			// and the next attribute stays aligned.
			while (sizeRemains > 0) {
				// give limit this time
				readFromStr = dis.read(readChunk, 0, sizeRemains);
				dos.write(readChunk, 0, readFromStr);
				sizeRemains -= readFromStr;
			}	
			if (sizeRemains != 0) {
				mLog.error("err: sizeRemains: " + sizeRemains);
			}
			// The output is closed before the file is reopened for reading, so the wrapper sees
			// all written bytes.
			fos.close();
			dos.close();
			
			FileInputStream fis = new FileInputStream(tmpFile);
			retWrapper = new LargeFileStreamWrapper(fis, arrLen);			
			retWrapper.setFilePath(fileName);
			
			// The 64 here is the size argument passed to getScaledIconData; a null result leaves
			// the wrapper without icon data.
			if (thumb) {
				// create thumbnail here
				byte[] thumbData = Utils.getScaledIconData(fileName, 64);
				if (thumbData != null) {
					retWrapper.setTinyIconData(thumbData);
				}
			}
		}
		catch (Exception e) {
			mLog.error("Exc:"+ e);
			// Only the output stream is closed; a partly written file stays in the buffer folder.
			if (fos != null) fos.close();
			// the rest of the array is still in the stream, so the attributes after it can't be read
			throw new IOException("big array: " + e);
		}
		return retWrapper;
	}
		
	/**
	 * Reads one tag byte and then its payload. The result is a Short, Byte, String, Integer, Date,
	 * Float, Long, byte[] or LargeFileStreamWrapper. An unknown tag returns null without consuming
	 * any payload.
	 */
	static public Object readFromStream(DataInputStream dis, 
			int attrIndex, boolean iconFile) 
			throws IOException 
	{		
		Logger mLog = new Logger(mClass, "readFS"); 
		
		byte type = dis.readByte();
		
		switch (type) {
			case EA_TYPE_SHORT:
				short sValue = dis.readShort();
				return new Short(sValue);
				
			case EA_TYPE_BYTE:
				byte bValue = dis.readByte();
				return new Byte(bValue);
					
			case EA_TYPE_STRING:
				return dis.readUTF();
				
			case EA_TYPE_INTEGER:
				return dis.readInt();
				
			// A date travels as epoch milliseconds in eight bytes.
			case EA_TYPE_DATE:
				long l = dis.readLong();
				Date iDate = new Date(l);
				return iDate;
				
			case EA_TYPE_FLOAT:
				return dis.readFloat();					
				
			case EA_TYPE_LONG:
				return dis.readLong();
				
			case EA_TYPE_BYTE_ARRAY:	
				// The length is an unsigned 16-bit value, so a small array holds 0 to 65535 bytes.
				int len = dis.readUnsignedShort();
				mLog.info(attrIndex + " Alloc Byte[], size "+ len);
				byte[] byteArray = new byte[len];
				dis.readFully(byteArray, 0, len);
				mLog.info(attrIndex + " Byte[] of size loaded " + len);
				byte[] thumbData = null;
				// With iconFile set, a non-null scaled image replaces the original bytes in the
				// returned value.
				if (iconFile) {
					// create thumbnail
					thumbData = Utils.getScaledIconData(
							byteArray, 64);
				}				
				// either ret the converted byte array
				// or simply return the original file
				byte[] returnData = (thumbData != null) ? thumbData : byteArray;
				mLog.info(attrIndex + " Byte[] of size returned: " + returnData.length);
				return returnData;
				
			case EA_TYPE_BIG_BYTE_ARRAY:
				// Big arrays carry a signed 32-bit length instead of the 16-bit one.
				int largeArrLen = dis.readInt();
				return readBigByteArray(dis, largeArrLen, iconFile);
			
			default:
				return null;
		}
	}
		
		
	/**
	 * Writes the tag byte and then the payload, in the layout readFromStream reads back. A tag
	 * outside the switch is written with no payload.
	 */
	public void writeToStream(DataOutputStream dos) 
			throws IOException 
	{
		Logger mLog = new Logger(mClass, "writeToStream");
		
		dos.writeByte(mType);		
		
		switch (mType) {
			case EA_TYPE_STRING:
				dos.writeUTF((String)mValue);					
				break;
				
			case EA_TYPE_SHORT:
				dos.writeShort(((Short)mValue).shortValue());
				break;
				
			case EA_TYPE_INTEGER:
				dos.writeInt(((Integer)mValue).intValue());
				break;
				
			case EA_TYPE_BYTE:
				dos.writeByte(((Byte)mValue).byteValue());
				break;
				
			case EA_TYPE_DATE:
				dos.writeLong(((Date)mValue).getTime());
				break;
				
			case EA_TYPE_FLOAT:
				dos.writeFloat(((Float)mValue).floatValue());
				break;
				
			case EA_TYPE_LONG:
				dos.writeLong(((Long)mValue).longValue());
				break;
				
			case EA_TYPE_BYTE_ARRAY:
				byte[] bArray = (byte[]) mValue;
				int len = (bArray == null) ? 0 : bArray.length;
				// A null array is written as length 0. writeShort keeps only the low 16 bits,
				// which the reader takes as unsigned, so lengths up to 65535 round-trip.
				dos.writeShort(len);
				mLog.info("barray,len: " + len);
				if (len > 0) {
					dos.write(bArray, 0, len);	
				}
				break;			
			
			case EA_TYPE_BIG_BYTE_ARRAY:
				// if it is a large file stream wrapper,
				// it is loaded from an attachment file.
				// else it is the old style
				if (mValue instanceof byte[]) {
					// The in-memory form writes a 4-byte length and then the bytes.
					byte[] bArray1 = (byte[]) mValue;
					int len1 = (mValue == null) ? 0 : bArray1.length;
					dos.writeInt(len1);
					mLog.info("bigarray,len: " + len1);
					if (len1 > 0) {
						dos.write(bArray1, 0, len1);	
					}
				}
				else if (mValue instanceof LargeFileStreamWrapper) {
					// The declared file size goes out first and the stream is then copied to its
					// end. The reader takes exactly that many bytes, so the size must match the
					// stream's real length.
					LargeFileStreamWrapper wrap = 
							(LargeFileStreamWrapper) mValue;
					int fSize = wrap.getFileSize();
					dos.writeInt(fSize);
					InputStream fStream = wrap.getInputStream();
					byte[] readChunk = new byte[SEG_READ_SIZE];
					int readFromStr = 0;
					int realTotal = 0;
					try {
						while ((readFromStr = fStream.read(readChunk)) != -1) {
							dos.write(readChunk, 0, readFromStr);
							dos.flush();
							realTotal += readFromStr;
						}
						mLog.info("fileSize:" + fSize + ", realTotal:" + realTotal);
					}
					finally {
						// The source stream is closed even if a write fails, and the method
						// returns without reaching the break.
						fStream.close();
					}
					return;
				}
				break;
				
		}
	}
}
