package com.belvomex.capture.rpc;

import java.util.EventListener;

import javax.annotation.Nonnull;

/**
 * Moves JSON text to the service and back. Parsing and validation are left to the client.
 */
public interface RpcTransport {

    interface ConnectionFailureListener extends EventListener {

        void transportConnectionFailure();
    }

    interface Listener extends ConnectionFailureListener, EventListener {

        void transportReceivedNotification(String notificationBody);
    }

    interface Callback {
        /**
         * This callback returns the raw message as received from the communication layer
         * The message is not analysed to be valid, complete JSON
         *
         * @param body raw message
         */
        void onResponse(@Nonnull String body);
        /**
         * BaseRpcClient treats this as a failed request and reports a connection error.
         */
        void onError();
    }

    /**
     * Numbered from 1, unlike RpcClient.Listener's codes of the same names.
     */
    int FAILURE_UNKNOWN = 1;
    int FAILURE_SERVICE_NOT_STARTED = 2;
    int FAILURE_SERVICE_DISAPPEARED = 3;

    /**
     * Ends the subscription from subscribe. BaseRpcClient calls it when the session closes.
     */
    void unsubscribe();

    /**
     * This method is called once with a complete Json command to be transferred to a CaptureService
     *
     * @param body     full Json command
     * @param callback callback invoked when receiving the Json answer from the CaptureService
     */
    void send(@Nonnull String body, @Nonnull Callback callback);
    /**
     * BaseRpcClient passes its waitforcaptureevent request here and reads each reply in
     * transportReceivedNotification.
     */
    void subscribe(@Nonnull String notificationRequestBody, @Nonnull Listener listener);
}
