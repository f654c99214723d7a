package com.dratavel.lib.comms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dratavel.lib.data.Data;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The gateway thread owns the socket. Requests queued through tcpRequest are carried out only on
 * this thread, in queue order.
 */
public class TCPGateway extends Thread {

	private static Handler mHandler;
	private static Context mContext;

	public static int MAXSEGMENTSIZE = 1024 * 8;
	public static int MAX_ALLOWED_MSG_SIZE = 1024 * 1024; 

	
	private static final String mClass = "TCPGateway";

	private static String mIPAddress;
	private static int mPort;

	private IMessageListener mMessageListener = null;
	
	private static Object mMainThread;

	private Socket mSocketChannel = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;

	/**
	 * Reference to the thread that handles reception of TCP.
	 */
	private TcpReader mTcpReader;
	private boolean mKeepAlive;


	/**
	 * Request types
	 */
	private static final int CLOSE_REQ = 2;
	public static final int NONE_REQ = 0;
	public static final int OPEN_REQ = 1;
	public static final int SEND_REQ = 3;
	public static final int SEND_DIAG = 4;

	/**
	 * Class reponsible for the queuing amd de-queueing of segments.
	 */
	private RequestQueue mRequestQueue;
	
	private float mPercentTrigger = 0.05f; //trigger to send 1st notification
	
	//Allow the calling thread to interrupt ongoing send operations
	private volatile boolean mCancelDispatches = false;
	
	private IMessageSegmenter mMessageSegmenter = null;

	public TCPGateway(String pIpAddress, int pipPort, IMessageListener msgListener) {
		// Each gateway has its own queue, so a new gateway leaves an earlier one's requests to it.
		mRequestQueue = new RequestQueue(10);
		mIPAddress = pIpAddress;
		mPort = pipPort;
		mMessageListener = msgListener;
		int maxSegSize = Data.getInt(CommsManager.CM_MAX_SEG_SIZE);
		// A configured size of zero or less keeps the current static value, which is shared by all
		// instances.
		if (maxSegSize > 0)
			MAXSEGMENTSIZE = maxSegSize;
		mMessageSegmenter = new BasicSegmenter(MAXSEGMENTSIZE);
		mCancelDispatches = false;
	}


	public static void setPercentHandler(Handler theHandler) {
		mHandler = theHandler;
	}

	public static void setContext(Context context) {
		mContext = context;
		TcpReader.setContext(mContext);
	}


	public void run() {
		Logger log = new Logger(mClass,"run");

		// First call need to connect to gateway so open here
		if (mSocketChannel == null) {
			try {
				tcpOpen();
				// A failed open reports through commsError and sets CommsStatus negative. The
				// status check below then ends the loop, even though this line sets mKeepAlive.
				mKeepAlive = true;
			} catch (Exception e) {
			}
		}
		while (mKeepAlive) {

			if(CommsStatus.get() < 0 ) {
				mKeepAlive = false;
				break;
			}
			
			// Requests are handled while this lock is held, so tcpRequest callers block until the
			// current batch has been sent. cancelDispatches takes no lock and can stop a send in
			// progress.
			synchronized(mRequestQueue) {
				Request req;

				while (!mRequestQueue.isEmpty()) {
					req = mRequestQueue.take();
					// While the flag is set, queued requests are taken and dropped, CLOSE requests
					// included.
					if (mCancelDispatches) {
						continue; //empty the request queue
					}
					switch (req.getType()) {
					case NONE_REQ:
						break;

					case CLOSE_REQ:
						log.info("CLOSE Request ****");
						mKeepAlive = false;
						break;

					case SEND_REQ:
						if (mSocketChannel != null) {
							if (!req.isLargeMessage())
								dispatch(req.getSegments());
							else 
								dispatch(req.getLargeMessageHeader());
						}
						break;

					case OPEN_REQ:
						if (mSocketChannel == null) {
							try {
								tcpOpen();
							} catch (Exception e) {
								mKeepAlive = false;
							}
						}
						break;
					default:
						log.error("unexpected request: " + req.getType());
					}
				}
				
				try {
					// wait releases the lock. A request added while the queue was draining has
					// already been handled by the loop above. Once a close or an error has cleared
					// mKeepAlive, the loop ends instead of waiting.
					if (mKeepAlive)
						mRequestQueue.wait(); 
					
				} catch (InterruptedException e) {
					log.error("Exc "+e.getMessage());
				}
			} // Synch
		} // Master Loop
		try {
			stopThread();
		} catch (CommsException e) {
			log.error("Exc: "+e.getMessage());
		}
	}

	/*****************************************************************
				PUBLIC METHODS
	 *****************************************************************/



	/**
	 * Queues a request and wakes the gateway thread
	 * @param type
	 * @param segments
	 */
	public void tcpRequest(int type, Segment[] segments) {
		// Any new request clears the cancel flag, so a cancel only affects work that is already
		// queued or being sent.
		mCancelDispatches = false;
		synchronized(mRequestQueue) {
			mRequestQueue.add(type, segments);
			mRequestQueue.notify();
		}
	}
	
	public void tcpRequest(int type, LargeMessageHeader messageHeader) {
		mCancelDispatches = false;
		synchronized(mRequestQueue) {
			mRequestQueue.add(type, messageHeader);
			mRequestQueue.notify();
		}
	}

	/**
	 * Connects the socket, opens its streams and starts the reader
	 */
	private void tcpOpen() {
		Logger log = new Logger(mClass, "tcpOpen");

		String tmpString = Thread.currentThread().getName()
				+ " Connect to >" + mIPAddress +":"+ mPort + "<";
		log.info(tmpString);

		/*
		 * Create a SocketConnection and OutputStream
		 */
		try {
			InetSocketAddress tmpAddr = new InetSocketAddress(mIPAddress, mPort);
			mSocketChannel = new Socket();
			// The connect gives up after 6000 ms.
			mSocketChannel.connect(tmpAddr, 6000);		
			mSocketChannel.setKeepAlive(true);
		} catch (IllegalMonitorStateException illegalStateException) {
			log.error("Incorrect Internet settings, "+illegalStateException.getMessage());
			commsError(CommsStatus.UNAVAILABLE, "fname", "Connection not available ",illegalStateException);
			return;
		}
		catch (java.io.IOException ioException) {
			log.error("IOException: "+ioException.getMessage());
			CommsStatus.setNoConnectivity(true);
			CommsStatus.setFailOver(false);
			commsError(CommsStatus.UNAVAILABLE, "fname", "Connection not found ", ioException);
			return;
		}
		catch (Exception generalException) {
			log.error("Exception: "+generalException.getMessage());
			CommsStatus.setNoConnectivity(true);
			CommsStatus.setFailOver(false);
			commsError(CommsStatus.UNAVAILABLE, "fname", "Connection not opened ", generalException);
			return;
		}

		try {
			mOutStream = mSocketChannel.getOutputStream();
		} 
		catch (Exception e) {
			log.error("getOutputStream, Exc: "+e.getMessage());
			commsError(CommsStatus.ERROR_GENERIC, "fname", "Open OutStream" ,e);
			return;
		}


		try {
			mInStream = mSocketChannel.getInputStream();
		} catch (Exception e) {
			log.error("getInputStream, Exc: "+e.getMessage());
			commsError(CommsStatus.ERROR_GENERIC, "fname", "InStream open", e);
			return;
		}

		try {
			mSocketChannel.setTcpNoDelay(false);
			mSocketChannel.setSoLinger(true, 2);
			mSocketChannel.setKeepAlive(true);
		} catch (Exception e) {
			log.error( "Exc: setting options " + e);
			return;
		}


		
		/**
		 * A reader is started which continuously reads bytes from the 
		 * input socket and passes them on to the message listener.
		 */
		mTcpReader = new TcpReader(mInStream, mMessageListener);
		// The reader is started, and status 2 set, only when every step above has succeeded.
		mTcpReader.start();
	
		CommsStatus.setFailOver(false);
		CommsStatus.setNoConnectivity(false);
		CommsStatus.set(CommsStatus.READY, "TCPGateway-" + "fname");
	}

	/**
	 * Used to handle exception that may be thrown on socket operations.
	 * In response, sets CommsStatus and stops the gateway loop.
	 * @param status
	 * @param caller
	 * @param msg
	 * @param e
	 */
	private void commsError(int status, String caller, String msg, Exception e) {
		Logger log = new Logger(mClass, "commsError");
		log.error("commsError:" + caller + ",msg:" + msg);
		CommsStatus.set(status, "TCPGateway-" + caller);
		if (mMainThread != null) {		// May not have been set up
			mMainThread.notify();
			mMainThread = null;
		}
        mKeepAlive = false;
        // The listener receives null as the signal that the connection has failed.
        mMessageListener.messageReceived(null);
	}

	/**
	 * Requests closing of the outbound and inbound TCP connections
	 */
	public void close(String msg) {
		Logger log = new Logger(mClass,"close");
		log.info(msg + " requesting close ******");
		// The close runs on the gateway thread, after any requests queued before it.
		tcpRequest(CLOSE_REQ, (Segment[])null);
	}

	/**
	 * Closes the open channel and stops the thread gracefully
	 */
	private void stopThread() throws CommsException {
		Logger log = new Logger(mClass, "stopThread");
		log.info(Thread.currentThread().getName()+" Stopping TCPgw");
		mKeepAlive = false;
		
		// The reader is closed first, then the output stream, then the socket.
		if (mTcpReader != null) {
			mTcpReader.close();
			mTcpReader = null;
		}
		
		try {
		      interrupt();
		} catch (Exception e) {
			log.error("interupt Exc "+e);
		}
		if (mOutStream != null) {
			try {
	            mOutStream.close();
		    } catch (java.io.IOException ioException) {
	            ioException.printStackTrace();
	            log.error(Thread.currentThread().getName()+"OutBound close "+ioException);
		    }
			mOutStream = null;
		}
		if (mSocketChannel != null) {
			try {
			    mSocketChannel.close();

			} catch (Exception e) {
				log.error("close Exc "+e);
				e.printStackTrace();
			}
			mSocketChannel = null;		
		}
		log.info(Thread.currentThread().getName()+" TCPGW Stopped");
	}

	/**
	 * Writes the segments to the output stream
	 * 
	 * @param segments
	 */
	private void dispatch(Segment[] segments) {
		int segmentNumber;
		boolean segmentSent = false;
		Logger log = new Logger(mClass, "dispatch");

		if (mSocketChannel == null) {
			log.error("null mSocketConnection ");
			mKeepAlive = false;
			return;
		}

		if (segments == null) {
			log.error("null segments");
			return;
		}

		segmentNumber = segments.length;

		try {
			//Messages of 20 or more segments report progress in 5% steps,
			//smaller ones after every segment.
			mPercentTrigger = 0.05f;
			for(int i=0;i<segmentNumber;++i) {
				if (mCancelDispatches) {
					log.error("cancel dispatches flag set");
					break;
				}
				segmentSent = segments[i].encodeAndWrite(mOutStream); //catch any errors
				if (!segmentSent) {
					// A failed write ends the loop; the remaining segments are not written.
					commsError(CommsStatus.ERROR_GENERIC, "fname", "Failed to write Segment ",null);
					break;
				}
				if (segmentSent && (mHandler != null)) {
					String msgPercent = CommsManager.CM_MSG_PERCENTAGE;
					// The first segment (i == 0) never reports progress. With 4 segments the
					// reports are 0.5, 0.75 and 1.0.
					if (i > 0 && segmentNumber >= i) { //to avoid divide by zero
						if (segmentNumber >= 20) {
							// For 20 or more segments, the value reported is the trigger, not the
							// exact fraction sent. With 40 segments, reports 0.05, 0.10 and so on
							// come at i = 2, 4 and so on, plus one at the last segment.
							int result = (int)(segmentNumber * mPercentTrigger);
							if (result == ( i)
									|| segmentNumber == (i + 1) ) {
								android.os.Message msg = new android.os.Message();
								msg.what = CommsManager.MSG_COMMS_SEND_PERCENT;
								Bundle b = new Bundle();
								b.putFloat(msgPercent, mPercentTrigger);
								msg.setData(b);
								mPercentTrigger = (float)(mPercentTrigger + 0.05);  // Accumulate trigger
								mHandler.sendMessageDelayed(msg,0);
							}	
						} else {
							android.os.Message msg = new android.os.Message();
							msg.what = CommsManager.MSG_COMMS_SEND_PERCENT;
							Bundle b = new Bundle();
							b.putFloat(msgPercent, (float)(i+1)/(float)segmentNumber);
							msg.setData(b);
							mHandler.sendMessageDelayed(msg,0);
						}
					}
				} 
			}
		}
		catch (Exception exc) {
			commsError(CommsStatus.ERROR_GENERIC, "fname", "Failed to write Segment ", null);
		}	

	}
	
	private void dispatch(LargeMessageHeader pMsgHeader) {
		
		Logger log = new Logger(mClass,"dispatch");

		if (mSocketChannel == null) {
			log.error("null mSocketConnection ");
			mKeepAlive = false;
			return;
		}

		if (pMsgHeader == null) {
			log.error("null pMsgHeader");
			return;
		}
		
		int segmentCount = pMsgHeader.getNumberOfSegments();
		int segmentSize = pMsgHeader.getSegmentSize();
		String segmentsPath = pMsgHeader.getSegmentsBufPath();

		log.info(Thread.currentThread().getName()+ " "
				+ segmentCount + " segments to send");

    	// Open file
		InputStream inStream = null;
		try {
			mPercentTrigger = 0.05f;
			File inFile = new File(segmentsPath);
			inStream = new BufferedInputStream(new FileInputStream(inFile));
			// Each segment is sent exactly as it is stored in the file, in fixed chunks of
			// segmentSize.
			byte[] buf = new byte[segmentSize];
			int readCount = 0;
			for (int i=0;i<segmentCount;++i) {
				if (mCancelDispatches) {
					// Stop without removing the segments file
					return;
				}
				// A short read sends only readCount bytes. At end of file read returns -1 and the
				// write throws, which leads to commsError.
				readCount = inStream.read(buf);
				if (readCount != buf.length) {
					log.info("readCount:"+readCount+", expect:"+buf.length);
				}
				mOutStream.write(buf, 0, readCount);
				
				if (mHandler != null) {
					String msgPercent = CommsManager.CM_MSG_PERCENTAGE;
					if (i > 0 && segmentCount >= i) { //to avoid divide by zero
						if (segmentCount >= 20) {
							int result = (int)(segmentCount * mPercentTrigger);
							if (result == ( i)
									|| segmentCount == (i + 1) ) {
								android.os.Message msg = new android.os.Message();
								msg.what = CommsManager.MSG_COMMS_SEND_PERCENT;
								Bundle b = new Bundle();
								b.putFloat(msgPercent, mPercentTrigger);
								msg.setData(b);
								mPercentTrigger = (float)(mPercentTrigger + 0.05);  // Accumulate trigger
								mHandler.sendMessageDelayed(msg,0);
							}	
						} else {
							android.os.Message msg = new android.os.Message();
							msg.what = CommsManager.MSG_COMMS_SEND_PERCENT;
							Bundle b = new Bundle();
							b.putFloat(msgPercent, (float)(i+1)/(float)segmentCount);
							msg.setData(b);
							mHandler.sendMessageDelayed(msg,0);
						}
					}
				}
			}
			inStream.close();
			inStream = null;
			// The segments file is deleted only after every segment has been written. A cancel or
			// an error leaves it in place.
			Utils.deleteFile(segmentsPath);
		} catch (Exception e) {
			commsError(CommsStatus.ERROR_GENERIC, "fname", "Failed to write Segment ", null);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * False by default. If this flag is set to true the current ongoing dispatches
	 * will be suspended.
	 */
	public void cancelDispatches() {
		Logger l = new Logger(mClass, "cancelDispatches");
		l.info("Called");
		// The send loops check this flag between segments. The next tcpRequest clears it.
		mCancelDispatches = true;
	}

	/**
	 * Send a message to the server, segmenting as necessary internally 
	 * @param message
	 * @throws CommsException
	 */
	public void sendMessage(Message message) throws CommsException {
		tcpRequest(SEND_REQ, mMessageSegmenter.toSegments(message));
	}
	
	/**
	 * Send an extra large message to the server. 
	 * This is segmented file is then sent with callbacks to the method caller every 5
	 * percent to after the sending of every 5th percent of the segments available.
	 * The minimum callback frequency is set to 20. We therefore only get callbacks
	 * after every 5% up to a maximum of 20 callbacks. So if there are less that 20
	 * segments available to send we get a callback after sending each segment.  
	 * @param message
	 * @throws CommsException
	 */
	public void sendLargeMessage(Message message) throws CommsException {
		// The constructor always creates a BasicSegmenter, so this cast holds.
		BasicSegmenter segmenter = (BasicSegmenter)mMessageSegmenter;
		tcpRequest(SEND_REQ, segmenter.toSegmentsBuffer(message));
	}
}
