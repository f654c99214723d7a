package com.dratavel.lib.request;

import android.os.Handler;
import android.os.Looper;

import com.dratavel.lib.diag.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes request ids to handlers, always on the main thread. Each manager has a default handler.
 * setRequestHandlerData registers that default handler for one request id in a table shared by
 * all managers, so a screen that makes its own manager with itself as handler and registers an id
 * receives that id from every manager, including the application-wide one. Any other id goes to
 * the default handler of the manager that receives it.
 */
public class RequestManager {
    private static final String mClass = "RequestManager";
    // request id -> registered handler; weak, so a registration does not keep a closed screen
    private static final Map<Integer, WeakReference<IRequestHandler>> mHandlers =
            new HashMap<Integer, WeakReference<IRequestHandler>>();

    private final IRequestHandler mDefaultHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public class RequestHandlerData {
        final int mRequestId;
        final String mHandlerName;

        public RequestHandlerData(int requestId, String handlerName) {
            mRequestId = requestId;
            mHandlerName = handlerName;
        }
    }

    public RequestManager(IRequestHandler defaultHandler) {
        mDefaultHandler = defaultHandler;
    }

    // register this manager's handler for the request id
    public void setRequestHandlerData(RequestHandlerData data) {
        Logger logger = new Logger(mClass, "setRequestHandlerData");
        logger.info("id " + data.mRequestId + " -> >" + data.mHandlerName + "<");
        synchronized (mHandlers) {
            mHandlers.put(data.mRequestId, new WeakReference<IRequestHandler>(mDefaultHandler));
        }
    }

    public void handleRequest(final int requestId, final List<Object> args) {
        Logger logger = new Logger(mClass, "handleRequest");
        IRequestHandler handler = null;
        synchronized (mHandlers) {
            WeakReference<IRequestHandler> ref = mHandlers.get(requestId);
            if (ref != null) handler = ref.get();
        }
        if (handler == null) handler = mDefaultHandler;
        if (handler == null) {
            logger.warn("No handler for id " + requestId);
            return;
        }
        final IRequestHandler target = handler;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.handleRequest(requestId, args);
            }
        });
    }
}
