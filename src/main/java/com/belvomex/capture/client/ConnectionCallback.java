package com.belvomex.capture.client;

/**
 * Receives each connection state that CaptureClient goes through.
 */
public interface ConnectionCallback {
    void onConnectionStateChanged(ConnectionState state);
}
