package com.belvomex.capture.client;

/**
 * Constants holder only. The constructor throws, so the class is never instantiated.
 */
public final class ConnectionError {

    private ConnectionError() {
        throw new UnsupportedOperationException
                (getClass().getSimpleName() + " is a constants class. Do not instantiate.");
    }

    // The connection completed successfully.
    public static final int NONE = 0;
    // Unknown connection error.
    public static final int UNKNOWN = 1;
    // The capture server is not running.
    public static final int SERVICE_NOT_RUNNING = 2;
    // The capture server disconnected without notice for an unknown reason
    public static final int SERVICE_DISAPPEARED = 3;
}
