package com.dratavel.lib.comms;

import com.dratavel.lib.diag.Logger;

/**
 * System wide comms state class.
 * get() will always be fast.
 */
public class CommsStatus {

    private static final String mClass = "CommsStatus";

    /**
     * Guards mCommsStatus. get and set also hold the class lock.
     */
    private static Object mStatusLock = new Object();

    /**
     * Comms manager not open
     */
    public static final int NOTOPEN		=  0;
    /**
     * trying to connect
     */
    public static final int OPENING		=  1;
    /**
     * Ready for comms, a prerequisite for ONLINE
     */
    public static final int READY		=	2;

    /**
     * The comms server is contactable
     */
    public static final int ONLINE		=  4;

    public static final int NOTREGISTERED = 7;
    public static final int UPDATEAVAILABLE = 8;



    /*
     * Errors are always less than zero.
     */

    /**
     * No transport connectivity present
     */
    public static final int UNAVAILABLE	  		= -2;

    /**
     * Unable to open server socket due to permission restrictions.
     */
    public static final int ERROR_PERMS	  		= -3;
    /**
     * Unable to maintain connection
     * this will be temporary
     */
    public static final int LOST			= -4;
    /**
     * Comms closed by user/application etc
     * this will not be temporary
     */
    public static final int CLOSED		= -5;
    /**
     * Generic error holder, such as could not authenticate
     */
    public static final int ERROR_GENERIC	= -1;

    public static final int ACTIVATING = 10;
    public static final int LICENCEACTIVATED = 11;
    public static final int INVALIDLICENCE = 12;

    /**
     * getCommsType returns this public, mutable value.
     */
    public static int CELLTCP = 0;
    private static boolean mNoConnectivity = false;
    private static boolean mIsFailOver = false;
    private static int mCommsStatus;
    private static  Integer mMonitor;

    /**
     * Constructing any instance resets the shared status to NOTOPEN.
     */
    public CommsStatus() {
        mCommsStatus = NOTOPEN;
    }

    /**
     *  Get the present comms state.
     *  @return	returns the current status (OPENING, READY, ONLINE)
     * 	or one of the error status codes
     */
    public synchronized static int get(){
        synchronized (mStatusLock){
            return mCommsStatus;
        }
    }

    /**
     * Get the current selected comms type.
     */
    public static int getCommsType(){
        return CELLTCP;
    }

    /**
     * Set the present comms status and wake any thread waiting
     * in waitForStatus() once the awaited status or an error is reached.
     * @param status to be set
     * @param caller calling method as text	
     */
    public synchronized static void set(int status, String caller) {
        Logger logger = new Logger(mClass, "set");
        // Only LOST is logged as an error with its caller.
        if (status == LOST) {
            logger.error("Called by >" + caller + "< set status to " + status);
        }
        synchronized (mStatusLock) {
            // Repeating the current status returns early, so no waiter is woken.
            if (mCommsStatus == status)
                return;
            switch (status) {
                case LOST:
                {	
                    logger.info("LOST");
                    break;
                }
                case ERROR_GENERIC:
                {
                    String errorText = caller + " Error";
                    break;
                }
            }

            mCommsStatus = status;
            // Status values are compared numerically. A waiter wakes when the status reaches or
            // exceeds the awaited value, or on any negative error code, which could never satisfy
            // a non-negative target.
            if (mMonitor != null) {
                if (mCommsStatus >= mMonitor.intValue())
                    wakeUp();
                else if (mCommsStatus < 0)
                    wakeUp();
            }
        }
    }

    /**
     * Returns at once if the status is already at or above the requested value. Otherwise it waits
     * up to timeout ms, where 0 means no limit, per Object.wait. Interrupts end the wait silently,
     * so callers must check get() afterwards.
     */
    public static void waitForStatus(int status, long timeout, String callerName) {
        // The check and the wait hold mStatusLock, which set() holds to change the status and wake
        // the waiter, so no change falls between them.
        synchronized (mStatusLock) {
            if (mCommsStatus < status) {
                mMonitor = Integer.valueOf(status);
                try {
                    mStatusLock.wait(timeout);
                } catch (InterruptedException iex) {
                    // Don't care
                }
                mMonitor = null;
            }
        }
    }

    /**
     * Clearing mMonitor after notifying ensures one status change wakes each wait only once.
     * Called with mStatusLock held.
     */
    private static void wakeUp() {
        if (mMonitor != null) {
            mStatusLock.notify();
            mMonitor = null;
        }
    }



    /**
     * Record whether transport connectivity is absent.
     */
    public static void setNoConnectivity(boolean noConnect) {
        mNoConnectivity = noConnect;
    }

    /**
     * Record whether fail-over is in use.
     */
    public static void setFailOver(boolean isFailOver) {
        mIsFailOver = isFailOver;
    }

}
