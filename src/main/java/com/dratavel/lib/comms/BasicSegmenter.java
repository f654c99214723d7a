package com.dratavel.lib.comms;

import android.util.Log;

import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * Basic implementation of the IMessageSegmenter interface. Note that segments 
 * will always be reassembled in the correct order using this class.
 * 
 *  @see IMessage
 */
public class BasicSegmenter implements IMessageSegmenter{
	/**
	 * Construct a BasicSegmenter with configured maximum segment size.
	 * @param 	maximumSegmentSize
	 * @throws 	IllegalArgumentException if maximum segment size is invalid.
	 */	
	public BasicSegmenter (int maximumSegmentSize) {
		// Each segment reserves 16 bytes for its header, so the size must leave at least 1 byte of
		// payload. For example, 17 gives a capacity of 1.
		if (maximumSegmentSize <= Segment.SEGMENT_HEADER_SIZE) throw new IllegalArgumentException ("size too small");
		mMaximumSegmentSize = maximumSegmentSize;
	}
	
	/**
	 * Reassemble a set of segments into a message.
	 * @param	segments 	segments to reassemble
	 * @return	reassembled message
	 * @throws CommsException if message segments are invalid (e.g. duplicate index)
	 */
	@Override
	public IMessage reassemble(Segment[] segments) throws CommsException {
		return reassembleMessage(segments);
	}
	
	/**
	 * Segment a message into segments of maximum size supported.
	 * @param  message	which needs to be segmented
	 * @return	Array of segments
	 * @throws CommsException if unable to segment message
	 */
	@Override
	public Segment[] toSegments(IMessage message) throws CommsException {
		return toSegments (message, mMaximumSegmentSize);
	}
	
	public com.dratavel.lib.comms.LargeMessageHeader toSegmentsBuffer(IMessage message) throws CommsException {
		return toSegmentsBuffer (message, mMaximumSegmentSize);
	}
	
	// ---------------------- Package methods --------------------------
	/**
	 * Break a message's data stream into a series of segments written to a buffer file.
	 * @param   message 	message to be segmented
	 * @param 	maximumSegmentSize maximum segment size
	 * @return header describing the buffer file
	 */
	public static LargeMessageHeader toSegmentsBuffer(IMessage message, int maximumSegmentSize) throws CommsException {
		// Writes every segment in order to one buffer file and returns a header naming that file,
		// the segment size and the segment count.
		Logger logger = new Logger(mClass, "toSegmentsBuffer");
		
		// 16 bytes of each segment are reserved for the segment header
		int capacity = maximumSegmentSize - Segment.SEGMENT_HEADER_SIZE;
		
		Message fMessage = (Message)message;
		
		long handsetID = message.getHandsetID();
		short eventID = message.getEventID();
		short commsID = message.getCommsID();
		
		DataInputStream objIS = new DataInputStream(fMessage.getInputStream());
		int messageSize = fMessage.getDataSize();
		// Ceiling division gives the segment count. With capacity 100, 250 bytes give 3 segments
		// (2 whole, plus one of 50 bytes), and 200 bytes give 2 whole segments and no remainder.
		int numSegments = ((messageSize - 1) / capacity) + 1;
		int wholeSegments = messageSize / capacity;
		
		// The call count after the millisecond keeps two calls in one millisecond apart.
		String bufferFileNameStr = Utils.BUFFER_FOLDER+"lsegs_"+System.currentTimeMillis()+"_"+mBufferCount.incrementAndGet()+".mls";
		File messageBuffer = new File(bufferFileNameStr);
		
		LargeMessageHeader filesInfo = new LargeMessageHeader(bufferFileNameStr,maximumSegmentSize,numSegments);
		
		try (BufferedOutputStream objBOS = new BufferedOutputStream(new FileOutputStream(messageBuffer))) {
			
			messageBuffer.createNewFile();
			
			int offset = 0;
			int s;
			for (s = 0; s < wholeSegments; s++) {
				byte[] segmentData = new byte[capacity];
				
				objIS.readFully(segmentData,0,segmentData.length);
				offset += segmentData.length;
				
				Segment segment = new Segment((short)s, handsetID, eventID, commsID, segmentData);
				
				// The first whole segment becomes the header and carries the total segment count.
				if (s == 0) {
					segment.setAsMessageHeader((short)numSegments);
				}
				
				segment.encodeAndWrite(objBOS);
				
			}
			// A trailing short segment is written when bytes remain after the whole segments, and
			// an empty message is sent as one empty segment.
			if (s < numSegments) {
				byte[] segmentData = new byte[messageSize - offset];
				
				objIS.readFully(segmentData,0,segmentData.length);
				
				Segment segment = new Segment (
						(short)s, handsetID, eventID, commsID, segmentData);
				
				// When the message is shorter than one capacity, the single short segment is also
				// the header.
				if (numSegments == 1 && wholeSegments == 0) {
					segment.setAsMessageHeader((short)numSegments);
				}
				
				segment.encodeAndWrite(objBOS);
				
			}
			objBOS.close();
		} catch (Exception e) {
			logger.error("Exc:"+e);
			// Any failure, including I/O errors, reaches the caller as a CommsException carrying
			// the cause's message.
			throw new CommsException ("SegExc:"+e.getMessage());
			
		}
		
		return filesInfo;
	}
	/**
	 * Break a message's data into a series of segments.
	 * @param   message 	message to be segmented
	 * @param 	maximumSegmentSize maximum segment size
	 * @return an array of segments
	 */
	public static Segment[] toSegments(IMessage message, int maximumSegmentSize) throws CommsException {
		
		// 16 bytes of each segment are reserved for the segment header
		int capacity = maximumSegmentSize - Segment.SEGMENT_HEADER_SIZE;
		
		long handsetID = message.getHandsetID();
		short eventID = message.getEventID();
		short commsID = message.getCommsID();
		byte[] data = message.getData();
		
		int numSegments = ((data.length - 1) / capacity) + 1;
		int wholeSegments = (data.length / capacity);
		Segment[] segments = new Segment[numSegments];
		
		int offset = 0;
		int s;
		for (s = 0; s < wholeSegments; s++) {
			byte[] segmentData = new byte[capacity];
			System.arraycopy(data, offset, segmentData, 0, segmentData.length);
			offset += segmentData.length;
			segments[s] = new Segment((short)s, handsetID, eventID, commsID, segmentData);
		}
		// An empty message gets one empty segment, as its count says.
		if (s < numSegments) {
			byte[] segmentData = new byte[data.length - offset];
			System.arraycopy(data, offset, segmentData, 0, segmentData.length);
			segments[s] = new Segment (
					(short)s, handsetID, eventID, commsID, segmentData);
		}
		
		// The header is marked after all segments exist. reassembleMessage requires the header
		// index's magnitude to equal the array length.
		segments[0].setAsMessageHeader((short) segments.length);
		
		return segments;
	}
	
	/**
	 * Reassemble a message from segments.
	 * @param 	segments array of segments to be reassembled
	 * @return	IMessage containing reassembled message
	 * @throws CommsException if unable to reassemble message
	 */
	public static IMessage reassembleMessage (Segment[] segments) throws CommsException {
		
		long handsetID;
		short eventID, commsID;
		
		//Reorder the segments by their index; the header segment goes first.
		int segmentCount = segments.length;
		// The first segment's identifiers define the message. Every other segment must match them.
		handsetID = segments[0].getHandsetID();
		eventID = segments[0].getEventID();
		commsID = segments[0].getCommsID();
		ISegment[] segmentsOrdered = new ISegment[segmentCount];
		
		for (int i = 0; i < segmentCount; i++) {
			ISegment segment = segments[i];
			if (segment.getHandsetID() != handsetID ||
					segment.getEventID() != eventID ||
					segment.getCommsID() != commsID ) {
				Log.v("BasicSegmenter", "jumbled segments");
				throw new CommsException("jumbled segments");
			}
			int position = 0;
			if (segment.isMessageHeader()){
				// The header is accepted by the magnitude of its index and always takes position
				// 0.
				if (Math.abs(segment.getIndex()) != segmentCount){
					Log.v("BasicSegmenter", "invalid header");
					throw new CommsException("Invalid header");
				}
			}
			else {
				// Non-header segments go to their own index, which must lie in [0, segment count).
				position = segment.getIndex();
				if (position < 0 || position >= segmentCount) {
					Log.v("BasicSegmenter", "invalid segment index");
					throw new CommsException("Invalid segment index");
				}
			}
			// This rejects repeated indexes, and also a non-header index 0 when a header is
			// present, because both claim position 0.
			if (segmentsOrdered[position] != null)
				throw new CommsException("Duplicate message segment");
			else segmentsOrdered[position] = segment;
		}
		
		ByteArrayOutputStream segTempStream = new ByteArrayOutputStream();
		byte [] temp;
		DataInputStream dis;
		
		for (int i = 0; i < segmentsOrdered.length; i++){
			ISegment segment = segmentsOrdered[i];
			
			try {
				temp = segment.getData();
				// Null or empty segment payloads add nothing to the reassembled data.
				if (temp != null && temp.length > 0 )
					segTempStream.write(segment.getData());
			} catch (IOException e){
				Log.v("BasicSegmenter", "IOException thrown whilst reassembling message");
				// Failures while copying surface as unchecked IllegalArgumentException, not
				// CommsException.
				throw new IllegalArgumentException();
			} catch (Exception e){
				Log.v("BasicSegmenter", "Exception thrown: "+e.getMessage());
				throw new IllegalArgumentException();
			}
		}
		
		byte[] data = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(segTempStream.toByteArray()));
			// For a byte-array stream, available() is the whole remaining length. When nothing was
			// collected, the message data stays null.
			int aval = dis.available();
			if (aval > 0) {
				data = new byte[aval];
				dis.readFully(data);
			} else {
				data = null;
			}
		} catch (IOException ioe){
			Log.v("BasicSegmenter", "IOException thrown whilst reassembling message");
			throw new IllegalArgumentException();
		}
		
		return new Message (handsetID, eventID, commsID, data);
	}
	
	// ---------------------- Private data --------------------------
	private static final String mClass = "BasicSegmenter";
	private int mMaximumSegmentSize = -1;
	private static final AtomicInteger mBufferCount = new AtomicInteger();

}
