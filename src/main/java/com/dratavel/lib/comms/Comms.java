package com.dratavel.lib.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dratavel.lib.diag.Logger;

import java.util.Date;
import java.util.Vector;

/**
 * The Comms class provides Dratavel Comms functionality
 * to Apps. Unless otherwise specified, errors are
 * handled internally.
 *
 */
public class Comms  implements IEventListener {
    /**
     * Pairs an awaited event id with the state reported to the handler when that event arrives.
     */
    class EventRec {
        public EventRec(int eventID, int state) {
            mEventID = eventID;
            mState = state;
        }

        int mEventID;
        int mState;
    }

    /**
     * All of this state is static, so every Comms instance shares one handler, event list, server
     * and manager.
     */
    static Vector<EventRec> mEvents;
    static String mServerName;
    static int mServerPortNo;
    static int mSuccessState;

    /*  Network  status  */
    // Comms  not  opened  or  lost
    public final static int  ST_COMMS_NOTOPENED = 204;
    // Comms  opened
    public final static int  ST_COMMS_OPENED =    203;

    /*  ControlMessage  state  */
    public final static int CM_COMMS_NEWSCRIPT = 205;
    public final static int CM_COMMS_UPDATERT =  207;

    /* Error states */
    public final static int ST_LOGIN_ERROR =    210;


    private final static short APPLICATIONID = 100;

    static DratavelHandsetEvent mHandsetEvent;
    static	CommsHandler mCommsHandler;

    private static CommsManager mCommsManager;

    static DratavelHandsetEvent mRecvHandsetEvent;	// Received event object
    static int mRecvCurrAttr;					// Current returned attribute in received event

    static String mClass = "Comms";
    static boolean mRegError;

    /**
     * Constructing a Comms replaces the shared handler and clears every previously registered
     * event.
     */
    public Comms(String serverName, int serverPortNo, CommsHandler commsHandler) {
        mCommsHandler = commsHandler;
        mRegError = false;
        mEvents = new Vector<EventRec>();
        mServerName = serverName;
        mServerPortNo = serverPortNo;
    }

    public CommsHandler getHandler(){
    	return mCommsHandler;
    }

    
    /**
     * Creates the manager without logging on.
     */
    public void open() {
         mCommsManager = new CommsManager(mServerName, mServerPortNo,this);
    }

    
    /**
     * Each open variant replaces the manager and logs on with a 5000 ms argument. successState is
     * only recorded.
     */
    public void open(String accountID, String pin, int successState, int failState) {
        Logger logger = new Logger(mClass, "open4");
        mSuccessState = successState;
        logger.info ("successState " + successState + " pFailState " + failState);

        mCommsManager = new CommsManager(mServerName, mServerPortNo,this);
        if (mCommsManager != null)
            mCommsManager.logon(5000L, accountID, pin);
        else
            logger.error("Null CommsManager");
    }

    public void open(String accountID, String pin, short userType, short serviceId, int successState, int failState) {
        Logger logger = new Logger(mClass, "open");
        mSuccessState = successState;

        mCommsManager = new CommsManager(mServerName, mServerPortNo, this);
        if (mCommsManager != null)
            mCommsManager.logon(5000L, userType, serviceId, accountID, pin);
        else
            logger.error("Null CommsManager");
    }

    public void open(String accountID, String pin, String timeStamp, int successState, int failState) {
        Logger logger = new Logger(mClass, "open");
        mSuccessState = successState;

        mCommsManager = new CommsManager(mServerName, mServerPortNo, this);
        if (mCommsManager != null)
            mCommsManager.logon(5000L, accountID, pin, timeStamp);
        else
            logger.error("Null CommsManager");
    }

    /**
     * Does nothing if open was never called.
     */
    public static void close() {
        if (mCommsManager != null) mCommsManager.close(CommsStatus.CLOSED);
    }


    /**
     * Cancel all pending transmission to the Communications Server
     */
    public static void cancelTransmission() {
        if (mCommsManager != null) mCommsManager.cancelTransmission();
    }

    /**
     * Create a new Event for dispatch to the Comms Server
     * and set its ID. Any previously attached attributes are lost.
     *
     * @param eventID
     */
    public void createEvent(int eventID) {
        // Replaces the current event, discarding its attributes. The application id is always 100.
        mHandsetEvent = new DratavelHandsetEvent();
        mHandsetEvent.setEventID((short) eventID);
        mHandsetEvent.setApplicationID(APPLICATIONID);
    }

    

    /**
     * Adds the event and the state that Dratavel Comms should
     * report to the handler if this event is received.
     * It is then up to the Application to handle the
     * received event and subsequent parameters.
     *
     * @param eventID
     * @param state
     */
    public void listenForEvent(int eventID, int state) {
        // Records are kept in registration order, and the first matching record wins in
        // eventReceived.
        EventRec rec = new EventRec(eventID, state);
        mEvents.addElement(rec);
    }

    /**
     * Attach an integer attribute to the current event.
     *
     * @param data
     */
    public void addParam(int data) {
        // Parameters added before createEvent are silently dropped.
        if (mHandsetEvent != null)
            mHandsetEvent.addAttribute(data);
    }
    /**
     * Attach a byte array attribute to the current event.
     *
     * @param data
     */
    public void addParam(byte[] data) {
        if (mHandsetEvent != null)
            mHandsetEvent.addBigBytesAttribute(data);
    }

    /**
     * Attach a long attribute to the current event.
     *
     * @param longData
     */
    public void addParam(long longData) {
        if (mHandsetEvent != null)
            mHandsetEvent.addAttribute(longData);
    }

    /**
     * Attach a String attribute to the current event.
     *
     * @param stringData
     */
    public void addParam(String stringData) {
        if (mHandsetEvent != null)
            mHandsetEvent.addStringAttribute(stringData);
    }

    /**
     * Attach a short attribute to the current event.
     *
     * @param shortData
     */
    public void addParam(short shortData) {
        if (mHandsetEvent != null)
            mHandsetEvent.addAttribute(shortData);
    }

    /**
     * Attach a floating-point attribute to the current event.
     *
     * @param floatData
     */
    public void addParam(float floatData) {
        if (mHandsetEvent != null)
            mHandsetEvent.addAttribute(floatData);
    }

    /**
     * Clears the login error flag so that a further login
     * error is reported to the handler again.
     */
    public void resetParams() {
        mRegError = false;
    }

    /**
     * Sends the current event to the server. The attached handler
     * will be called back when a response arrives.
     * 
     * @return true if the event was handed to the comms manager,
     * false otherwise.
     */
    public boolean send(){
        Logger logger = new Logger(mClass, "send");
        if (mHandsetEvent == null)	// no event created yet
            return false;
        // Sending is refused only when there is no manager or the status is UNAVAILABLE. Other
        // error states still attempt the send.
        if (mCommsManager != null && CommsStatus.get() != CommsStatus.UNAVAILABLE) {
            mCommsManager.sendEvent(mHandsetEvent);
            logger.info("sendEvent "  + mHandsetEvent.getEventId());
            return true;
        }
        logger.error("No Comms, Unable to sendEvent "	+ mHandsetEvent.getEventId());
        return false;
    }

    /**
     * Sends the current event to the server and waits for a
     * received event until the timeout expires.
     *
     * @param milisTimeout
     * @return <li>Successful transmission - returns the received event
     *  <li>Time-out - returns null
     *  <li>No communications server available - returns null
     */
    public DratavelHandsetEvent sendSync(long milisTimeout) {
        Logger logger = new Logger(mClass, "sendSync");
        DratavelHandsetEvent responseEvent;
        if (mHandsetEvent == null)	// no event created yet
            return null;
        if (mCommsManager != null && CommsStatus.get() != CommsStatus.UNAVAILABLE) {
            mCommsManager.sendEvent(mHandsetEvent);
            logger.info("sendEvent "  + mHandsetEvent.getEventId());
            // Blocks for up to milisTimeout and returns null on timeout.
            responseEvent = mCommsManager.waitForEvent(milisTimeout);
            if (responseEvent != null)
                logger.info("Received event " + responseEvent.getEventId());
            else
                logger.error("Event is null");

            return responseEvent;
        } else logger.error("No Comms, Unable to sendEvent "
                + mHandsetEvent.getEventId());

        return null;
    }

    /**
     * Reopens the current connection.
     */
    public void reopen() {
        Logger logger = new Logger(mClass, "reOpen");
        long currTime = new Date().getTime();
        if (mCommsManager != null) {
            mCommsManager.reopen();
            // Recording the reopen time makes checkCurrency measure idle time from this point.
            mLastDispatch = currTime;
            logger.error("reopen connection");
        } else logger.error("NULL commsManager - unable to reopen");
    }

    private static long mLastDispatch;
    /**
     * If more than 60 000 ms have passed since the last recorded dispatch, the connection is
     * reopened first. Zero means no dispatch has been recorded yet. Every call stamps the current
     * time.
     */
    private synchronized void checkCurrency() {
        Logger logger = new Logger(mClass, "checkCurrency");
        long currTime = new Date().getTime();
        if (mLastDispatch > 0) { //i.e. initialised
            long lastCheck = currTime - mLastDispatch;
            logger.info("TimeSinceLastDispatch " + lastCheck);
            if (lastCheck > 60000L) {
                logger.error("Currency limit expired - reopen connection");
                if (mCommsManager != null) {
                    mCommsManager.reopen();
                    mLastDispatch = currTime;
                }
            }
        }
        mLastDispatch = currTime;
    }

    /**
     * Retrieve the last event received.
     * @return Reference to event object received
     * by Dratavel Comms.
     */
    public DratavelHandsetEvent getEvent() {
        return mRecvHandsetEvent;
    }

    /**
     * Utility method to retrieve the current string
     * parameter attached to a received event object.
     * @return String parameter
     */
    public String getStringParam() {
        String data = null;
        // Each getter consumes the next received attribute in order. The attribute's type must
        // match the getter, or the cast throws ClassCastException.
        if (mRecvHandsetEvent != null && mRecvCurrAttr < mRecvHandsetEvent.getAttributeCount())
            data = (String) mRecvHandsetEvent.getAttributeAt(mRecvCurrAttr++);
        return data;
    }

    /**
     * Utility method to retrieve the current integer
     * parameter attached to a received event object.
     * @return Integer parameter
     */
    public int getIntParam() {
        if (mRecvHandsetEvent != null && mRecvCurrAttr < mRecvHandsetEvent.getAttributeCount())
            return ((Integer) mRecvHandsetEvent.getAttributeAt(mRecvCurrAttr++)).intValue();
        // -1 means no event or no attributes left, which cannot be told apart from a real -1
        // value.
        return -1;
    }

    /**
     * Utility method to retrieve the current long
     * parameter attached to a received event object.
     * @return Long parameter
     */
    public long getLongParam() {
        if (mRecvHandsetEvent != null && mRecvCurrAttr < mRecvHandsetEvent.getAttributeCount()) {
            return ((Long) mRecvHandsetEvent.getAttributeAt(mRecvCurrAttr++)).longValue();
        }
        return -1;
    }

    /**
     * Utility method to retrieve the current float
     * parameter attached to a received event object.
     * @return Float parameter
     */
    public float getFloatParam() {
        if (mRecvHandsetEvent != null && mRecvCurrAttr < mRecvHandsetEvent.getAttributeCount()) {
            return ((Float) mRecvHandsetEvent.getAttributeAt(mRecvCurrAttr++)).floatValue();
        }
        return -1;
    }

    /**
     * Utility method to retrieve the current short
     * parameter attached to a received event object.
     * @return Short parameter
     */
    public short getShortParam() {
        if (mRecvHandsetEvent != null && mRecvCurrAttr < mRecvHandsetEvent.getAttributeCount())
            return ((Short) mRecvHandsetEvent.getAttributeAt(mRecvCurrAttr++)).shortValue();
        return -1;
    }

    @Override
    public void eventReceived(DratavelHandsetEvent handsetEvent) {
        Logger logger = new Logger(mClass, "eventReceived");
        mRecvHandsetEvent = handsetEvent;
        // Resetting the cursor makes the get...Param calls start at the first attribute of the new
        // event.
        mRecvCurrAttr = 0;	// Move  pointer to  start

        if (mCommsHandler == null) {
            logger.error("null mCommsHandler");
            return;
        }

        if (handsetEvent != null) {
            short rID = handsetEvent.getEventId();
            // Event 3 is a login error. It is reported once until resetParams clears mRegError.
            if (rID == CommsManager.CM_RPY_LOGIN_ERROR) {	// login error reply
                if (!mRegError) {
                    logger.info("LOGIN ERROR received");
                    mRegError = true;				// Show  error only once
                    mCommsHandler.invokeHandler(ST_LOGIN_ERROR);
                }
            } else if (rID == (CM_COMMS_UPDATERT) && CommsManager.getUpdateAddress() != null) {
                mCommsHandler.invokeHandler(rID);
            } else if (mRecvHandsetEvent.getEventId() == ST_COMMS_OPENED) {
                mCommsHandler.invokeHandler(ST_COMMS_OPENED);
            } else {
                if (mEvents == null) {
                    logger.info("null mEvents Vector");
                    return;
                }
                EventRec rec;
                boolean found = false;
                // Event 2 is reported as ST_LOGIN_ERROR at the first record that does not match
                // it. With no records registered, it falls through to the "no state" log.
                for (int loop = 0, size = mEvents.size(); loop < size; loop++) {
                    rec = mEvents.elementAt(loop);
                    if (rec.mEventID == rID) {
                        mCommsHandler.invokeHandler(rec.mState);
                        found = true;
                        break;
                    } else if (rID == CommsManager.CM_RPY_ERROR) {
                        logger.info("CM_RPY_ERROR");
                        mCommsHandler.invokeHandler(ST_LOGIN_ERROR);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    logger.error("Recv event " + rID + " no state specified");
                    
                }
            }
        } else { //null event
            // A null event means the connection was lost. The handler hears ST_COMMS_NOTOPENED,
            // and then the manager is closed with status CLOSED.
            logger.info("comms lost");
            if (mCommsHandler != null)
                mCommsHandler.invokeHandler(ST_COMMS_NOTOPENED);
            else  logger.info("CommsHandler is null");

            if (mCommsManager != null) {
                mCommsManager.close(CommsStatus.CLOSED);
            }
        }
    }

    /**
     * getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission. A network that is still
     * connecting counts as available.
     */
    static public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

}
