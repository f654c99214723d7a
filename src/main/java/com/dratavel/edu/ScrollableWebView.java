/*
 * Extends WebView so it keeps touch gestures for itself and, once a callback is set, reports the
 * first tap to it. onTouchEvent stops parent views from intercepting the gesture. setCallBack
 * installs a touch listener that feeds each event to a lazily created GestureDetector. The
 * detector sends eventReceived(1, "DoubleTap") on the first single or double tap, then stays
 * silent until setCallBack is called again, which resets mDoubleTapPressed.
 */
package com.dratavel.edu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dratavel.lib.diag.Logger;

public class ScrollableWebView extends WebView
{
    // ----------------------------------------------------- Constants ------------------------------------------------------
    private static final String mClass = "SWB";

    // -------------------------------------------------- Instance Variables--------------------------------------------------
    private GestureDetector mGestureDetector = null;
    /**
     * One-shot flag, set by the first detected tap and cleared only by setCallBack.
     */
    private boolean     mDoubleTapPressed = false;
    private Callback    mCallback;

    //------------------------------------------------------------------------------------------------------------------------------------
    public ScrollableWebView(Context context)
    {
        super(context);
        new Logger(mClass,"constructor");
    }

	//------------------------------------------------------------------------------------------------------------------------------------
    public ScrollableWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        new Logger(mClass,"constructor");
    }

	//------------------------------------------------------------------------------------------------------------------------------------
    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        new Logger(mClass,"constructor");
    }

	//------------------------------------------------------------------------------------------------------------------------------------
	@Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Asking parents not to intercept stops an enclosing scroll container from taking over the
        // gesture; returning true keeps the rest of the gesture coming here after WebView has
        // handled it.
        requestDisallowInterceptTouchEvent(true);
        super.onTouchEvent(event);
        return true;
    }	// onTouchEvent

    //------------------------------------------------------------------------------------------------------------------------------------
    public void setCallBack(Callback pCallback)
    {
        new Logger(mClass,"setCallBack");
        mCallback = pCallback;
        mDoubleTapPressed = false;
        setOnTouchListener(onTouch);
    }   // setCallBack

    //------------------------------------------------------------------------------------------------------------------------------------
    private View.OnTouchListener onTouch = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Logger      logger = new Logger(mClass, "onTouch");

            // The detector is made on the first touch and reused after that; its listener keeps
            // the logger from that first call.
            if (mGestureDetector == null)
            {
                mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent p)
                    {
                        // onDoubleTapEvent is called for each event inside a double tap (down,
                        // moves and up), so the flag limits the callback to a single call.
                        logger.info("Double Tap Detected - previous press: " + mDoubleTapPressed);

                        if (! mDoubleTapPressed)
                        {
                            mDoubleTapPressed = true;

                            if (mCallback != null)
                            {
                                mCallback.eventReceived(1, "DoubleTap");
                            }
                        }

                        return true;
                    }   // onDoubleTapEvent

                    //-------------------------------------------------------------------------------------------------------------------------
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent p)
                    {
                        logger.info("SINGLE Tap Detected - previous press: " + mDoubleTapPressed);

                        if (! mDoubleTapPressed)
                        {
                            mDoubleTapPressed = true;

                            if (mCallback != null)
                            {
                                // A confirmed single tap reports the same event code and
                                // "DoubleTap" text as a double tap, so the callback cannot tell
                                // the two apart.
                                mCallback.eventReceived(1, "DoubleTap");
                            }
                        }

                        return true;
                    }   // onSingleTapConfirmed

                });
            }

            mGestureDetector.onTouchEvent(event);
            // Returning false lets the view's own onTouchEvent still run, so scrolling and link
            // taps keep working alongside tap detection.
            return false;
        }
    };  // onTouch

	//------------------------------------------------------------------------------------------------------------------------------------

}	// ScrollableWebView
