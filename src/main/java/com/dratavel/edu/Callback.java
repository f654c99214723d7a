package com.dratavel.edu;

public interface Callback {
    /**
     * Delivers one event as a numeric message type plus a reference string.
     */
    public void eventReceived(int messageType, String ref);
}
