/*
 * Runs a thread that reads bytes from an input stream and cuts them into segments with SegBuffer,
 * then decodes each segment and routes it by its index. A whole message in one segment goes
 * straight to the listener. A multi-segment message is either spooled to a file, when its
 * estimated size exceeds TCPGateway.MAX_ALLOWED_MSG_SIZE, or handed to a MessageStack per handset
 * ID. Progress fractions go to one static Handler shared by all readers. A read failure, end of
 * stream or decode failure sets CommsStatus, calls the listener with null and closes the stream,
 * while close() from another thread clears mContinue to stop the loop.
 */
package com.dratavel.lib.comms;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dratavel.lib.diag.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class TcpReader extends Thread {
	final String mClass = "TCPread";
	private InputStream mInStream;
	private IMessageListener mListener;
	/**
	 * Static, so one Handler set through setPercentHandler serves every reader instance; while it
	 * is null no progress is posted.
	 */
	private static Handler mHandler;
	/**
	 * Next progress fraction to post for messages of 20 or more segments; reset to 0.05 on each
	 * first segment and raised by 0.05 after each post.
	 */
	private float mPercentTrigger;
	private SegBuffer mSegBuf;
	private boolean mContinue;
	/**
	 * One MessageStack per handset ID for in-memory reassembly; both segmentReceived and
	 * notifyMessageListeners lock this table.
	 */
	private Hashtable<Long, MessageStack> mMessageStacks = new Hashtable<Long, MessageStack>();
	/**
	 * Segment count taken from the first segment of the current message; later indexes are checked
	 * against it, and index count minus one ends a spooled message.
	 */
	private int mTotalSegmentsOfMessage = 0;
	/**
	 * True while the current message is written to mFileBuffer instead of a MessageStack.
	 */
	private boolean mIsLargeMsg;
	private FileBuffer mFileBuffer;

	public TcpReader(InputStream in, IMessageListener observer) {
		this.mPercentTrigger = 0.05f;
		this.mIsLargeMsg = false;

		mInStream = in;
		mListener = observer;
		mSegBuf = new SegBuffer();
	}

	public static void setPercentHandler(Handler h) {
		mHandler = h;
	}

	public static void setContext(Context c) {
	}

	private void runHelper() {
		Logger l = new Logger(mClass, "runHelper");
		int bytesRead;
		int endOfStreamCount = 0;
		mContinue = true;
		Segment segment;
		byte[] byteBuf = null;
		byteBuf = new byte[CommsManager.COMMSBUFFSIZE];

		while (mContinue) {

			try {
				bytesRead = mInStream.read(byteBuf, 0, byteBuf.length);

			} catch (IOException ioe) {
				l.error(Thread.currentThread().getName() + " IOExc: "
						+ ioe.getMessage());

				// mContinue still true means close() did not cause the failure, so the link is
				// reported LOST and the listener gets null; if close() cleared the flag first, the
				// status is only CLOSED and the listener is not told.
				if (mContinue) {// set non-recoverable error status
					CommsStatus.set(CommsStatus.LOST, "TCPread-"
								+ "runHelper");

					mContinue = false;
					CommsStatus.setNoConnectivity(true);
					CommsStatus.setFailOver(false);
					segmentReceived(null); // trigger connection problem

				}// mContinue
				else { // previous presumed intentional close
					CommsStatus.set(CommsStatus.CLOSED, "TCPread-"
							+ "runHelper"); // Client Device comms problem
					CommsStatus.setNoConnectivity(true);
					CommsStatus.setFailOver(false);
				}

				break; // we are exiting

			} catch (Exception e) {
				l.error("Read Exc: " + e.getMessage());
				// Any other read error counts as an empty read, so the loop sleeps a second and
				// reads again.
				bytesRead = 0;
			}

			// close() clears mContinue and closeStream() sets mInStream to null, so either one
			// ends the loop here before the next read.
			if (mContinue && (mInStream != null)) {
				if (bytesRead == 0) {
					l.error(Thread.currentThread().getName()
							+ "no data, sleeping for 1s...");

					try {
						yield();
						sleep(1 * 1000); // release CPU, empty read, sleep
											// 1 second
					} catch (InterruptedException ie) {
						l.error("IE Exc " + ie.getMessage());
					} catch (Exception except) {
						l.error("sleep Exc " + except.getMessage());
					}
				} else if (bytesRead == -1) {
					l.error(Thread.currentThread().getName()
							+ " read failure: " + bytesRead);

					endOfStreamCount++;
					if (endOfStreamCount > 0) {
						l.error(Thread.currentThread().getName()
								+ " input socket lost");

						CommsStatus.setNoConnectivity(true);
						CommsStatus.setFailOver(false);
						CommsStatus.set(CommsStatus.LOST,
								"TCPread-" + "runHelper");

						mContinue = false;
						segmentReceived(null); // trigger connection problem
						closeStream();
					}

				} else {
					mSegBuf.append(byteBuf, bytesRead);

					// Drains every complete segment SegBuffer reports, since one read may hold
					// several.
					while (mContinue && mSegBuf.isSegmentAvailable()) {

						try {
							segment = new Segment(mSegBuf.getSegmentBuffer());
							segment.readAndDecode();

						} catch (Exception e) {
							l.error(Thread.currentThread().getName()
									+ " readAndDecode exc: "
									+ e.getMessage());
							// A segment that fails to decode ends the reader; the listener is told
							// with null.
							segmentReceived(null); // trigger connection problem
							closeStream();
							return;
						}

						try {
							segmentReceived(segment);
						} catch (Exception e) {

							// An exception after close() cleared mContinue is treated as shutdown
							// and only leaves the drain loop; otherwise the link is marked LOST
							// and the reader stops.
							if (mContinue) {

								l
										.error(Thread.currentThread().getName()
												+ " Unexpected Exc on SegmentReceived : "
												+ e);

								// message segment difficulty, close
								// client
								CommsStatus.set(CommsStatus.LOST,
										"TCPread-" + "runHelper");
								segmentReceived(null); // trigger connection
														// problem
								closeStream();
								return;
							} else { // exit thread on mContinue = false
								break;
							}

						}
					}
				}

			} else {
				// exit while loop as per flag.
				l.error(Thread.currentThread().getName() + " closing reader..");
				break;
			}
		}
		l.info(Thread.currentThread().getName() + " TCPR Thread stopping ");
	}

	/**
	 * runHelper handles stream failures itself, so this catch only meets exceptions that escape
	 * it; it then tells the listener with null, closes the stream and calls close() to clear
	 * mContinue and interrupt.
	 */
	public void run() {
		Logger l = new Logger(mClass, "run");
		try {
			runHelper();
		} catch (Exception e) {
			try {
				segmentReceived(null); // trigger connection problem
				closeStream();
				l.info("Ending Thread");
			} catch (Exception except) {
				except.printStackTrace();
				l.error("Exc:" + e.getMessage());
			}
			close();
		}

	}

	// need explicit close, since reader is blocked on Read
	public void close() {
		Logger l = new Logger(mClass, "close");
		mContinue = false;
		try {
			// Interrupting wakes the one-second sleep after an empty read, so the loop then sees
			// mContinue false.
			interrupt();
		} catch (Exception e) {
			l.info("Interupt Exc: " + e.getMessage());
		}
		closeStream();

	}

	/**
	 * Close errors are ignored, and mInStream becomes null so the check in runHelper ends the
	 * loop.
	 */
	private void closeStream() {
		Logger l = new Logger(mClass, "closeStream");
		try {
			if (mInStream != null) {
				mInStream.close();
			}
		} catch (IOException ioe) {
		} catch (Exception e) {
			l.warn("Exc " + e.getMessage());
		}
		mInStream = null;
		// A large message cut short leaves its spool file open until here.
		if (mFileBuffer != null)
			mFileBuffer.closeBuffer();

	}

	/**
	 * The listener receives an event of type CM_LARGE_FILE_DUMP whose one string attribute is the
	 * spool file path, not the payload itself.
	 */
	private Message createLargeDataMessage(String strFilePath) {

		DratavelHandsetEvent event = new DratavelHandsetEvent();
		event.setEventID(CommsManager.CM_LARGE_FILE_DUMP);
		event.addStringAttribute(strFilePath);

		return new Message(-1, CommsManager.CM_LARGE_FILE_DUMP, (short) -1, event.toBytes());

	}

	// routes a received segment to progress reporting and message reassembly
	private void segmentReceived(Segment s) {
		Logger l = new Logger(mClass, "segmentReceived");

		Long handsetID = 0L;
		if (s == null) { // segment starvation has implications for message
							// assembly
			l.info("Comms dropped");
			mListener.messageReceived(null);

		} else if (s instanceof Segment) {
			short segIdx = s.getIndex();
			// A first segment carries the segment count as a negative index, so -8 starts an
			// eight-segment message and -1 a one-segment message.
			if (segIdx < 0) {// This is first segment. Note total segments!
				this.mTotalSegmentsOfMessage = Math.abs(s.getIndex());
				mPercentTrigger = 0.05f;
				// Size is estimated as getSize() times the count; with 8 segments of size 4000
				// this gives 32000, and the message is spooled only if that exceeds
				// TCPGateway.MAX_ALLOWED_MSG_SIZE.
				if (s.getSize() * mTotalSegmentsOfMessage > TCPGateway.MAX_ALLOWED_MSG_SIZE) {
					mIsLargeMsg = true;
					// The spool file name is "recv_" plus the current time in milliseconds.
					mFileBuffer = new FileBuffer();
					mFileBuffer.createFileBuffer("recv_"
							+ String.valueOf(System.currentTimeMillis()));
				} else {
					mIsLargeMsg = false;
				}
				// report zero progress at the start of a multi-segment message
				if (mHandler != null && mTotalSegmentsOfMessage > 1) {
					android.os.Message lProgMsg = new android.os.Message();
					lProgMsg.what = CommsManager.MSG_COMMS_RECV_PERCENT;
					Bundle roParam = new Bundle();
					roParam.putFloat(CommsManager.CM_MSG_PERCENTAGE, 0);
					lProgMsg.setData(roParam);
					mHandler.sendMessageDelayed(lProgMsg, 0);
				}

			}

			// report progress as the following segments arrive
			if (mHandler != null && segIdx > 0 && mTotalSegmentsOfMessage >= segIdx) {
				// With 20 or more segments, posts come in steps of 5%: for 40 segments the trigger
				// 0.05 matches index 2, and the trigger then rises by 0.05; index count minus one
				// also posts, with the current trigger value.
				if (mTotalSegmentsOfMessage >= 20) {
					if (((int)(mTotalSegmentsOfMessage * mPercentTrigger) == segIdx)
					|| mTotalSegmentsOfMessage == (segIdx+1)) {
						android.os.Message lProgMsg = new android.os.Message();
						lProgMsg.what = CommsManager.MSG_COMMS_RECV_PERCENT;
						Bundle roParam = new Bundle();
						roParam.putFloat(CommsManager.CM_MSG_PERCENTAGE,
									mPercentTrigger);
						lProgMsg.setData(roParam);
						mPercentTrigger += 0.05;

						mHandler.sendMessageDelayed(lProgMsg, 0);
					}
				} else {

					// Under 20 segments every segment posts (index + 1) / count, so index 3 of 8
					// gives 0.5.
					android.os.Message lProgMsg = new android.os.Message();
					lProgMsg.what = CommsManager.MSG_COMMS_RECV_PERCENT;
					Bundle roParam = new Bundle();
					roParam.putFloat(CommsManager.CM_MSG_PERCENTAGE,
								((float) (segIdx + 1) / (float) mTotalSegmentsOfMessage));
					lProgMsg.setData(roParam);
					mHandler.sendMessageDelayed(lProgMsg, 0);
				}

			}

			// Index -1 is a whole message in one segment, rebuilt and delivered at once; a
			// CommsException there is logged and the message dropped.
			if (s.getIndex() == -1) {
				try {

					IMessage m = BasicSegmenter.reassembleMessage(new Segment[] { s });

					notifyMessageListeners(m);
				} catch (CommsException ce) {
					l.error("INVMSGFMT " + ce);
				}

			} else {

				// Every segment of a spooled message, including the first, is appended to the
				// file; the segment with index count minus one delivers the file path and closes
				// the file.
				if (mIsLargeMsg) {
					mFileBuffer.writeToBuffer(s.getData());
					if (s.getIndex() == (mTotalSegmentsOfMessage - 1)) {

						notifyMessageListeners(createLargeDataMessage(mFileBuffer
								.getBufferPath()));
						mFileBuffer.closeBuffer();
					}
				} else {

					// Other multi-segment messages go to a MessageStack for their handset ID,
					// created with the listener on the first segment seen from that ID.
					handsetID = s.getHandsetID();
					MessageStack ms;
					synchronized (mMessageStacks) {
						if (mMessageStacks.containsKey(handsetID) == false) {
							ms = new MessageStack(0, mListener);
							mMessageStacks.put(handsetID, ms);
						} else {
							ms = mMessageStacks.get(handsetID);
						}

						ms.addSegment(s);
					} // synch
				}

			}

		}

	}

	/**
	 * Removes the sender's MessageStack once it is empty, then calls the listener outside the
	 * lock.
	 */
	private void notifyMessageListeners(IMessage m) {
		synchronized (mMessageStacks) {
			Long handsetID = m.getHandsetID();
			MessageStack ms = mMessageStacks.get(m.getHandsetID());
			if (ms != null && ms.isEmpty()) {
				mMessageStacks.remove(handsetID);
			}
		} // synch
		mListener.messageReceived(m);
	}

}
