package com.dratavel.lib.comms;

/**
 * Thrown when a comms operation such as segmentation or reassembly fails.
 */
public class CommsException extends Exception {
    /**
     * Construct CommsException.
     */
    public CommsException () {
        // getMessage() returns null for exceptions built this way.
        super();
    }

    /**
     * Construct CommsException, with specified text representation.
     *
     * @param msg text represent of CommsException
     */
    public CommsException (String msg) {
        // The message reaches callers unchanged through getMessage().
        super(msg);
    }

    private static final long serialVersionUID = 1L;

}
