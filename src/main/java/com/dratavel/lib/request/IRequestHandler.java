package com.dratavel.lib.request;

import java.util.List;

public interface IRequestHandler {
    /**
     * Handles one request id with its arguments; args may be null. Called on the main thread.
     */
    public void handleRequest(int requestId, List<Object> args);
}
