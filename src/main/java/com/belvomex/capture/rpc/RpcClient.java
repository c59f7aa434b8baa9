package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;

import java.util.EventListener;

/**
 * Client side of the Capture JSON-RPC service. The session is opened and closed with connect and
 * disconnect, call results come back through RpcRequest.Callback, and events through Listener.
 */
public interface RpcClient {

    /**
     * BaseRpcClient holds this only weakly, so the caller must keep its own strong reference or
     * callbacks stop.
     */
    interface Listener extends EventListener {
        /**
         * These codes start at 0, while the same names in RpcTransport start at 1. The two sets
         * cannot be swapped for each other.
         */
        int FAILURE_UNKNOWN = 0;
        int FAILURE_SERVICE_NOT_STARTED = 1;
        int FAILURE_SERVICE_DISAPPEARED = 2;

        /**
         * This method will be called when the client is connected.
         */
        void onConnected();

        /**
         * This method will be called when the client is disconnected
         */
        void onDisconnected();

        /**
         * serviceCode is the code from the service's error, or -87 from BaseRpcClient when the
         * transport fails.
         */
        void onConnectionFailure(int serviceCode, String info);

        void onNotification(Notification notification);

        /**
         * Errors from the event subscription. Wait timeouts are not passed here.
         */
        void onError(RpcError error);
    }
    /**
     * Connect must always be called to establish a connection with the Service.
     * <p>
     * The RpcClient will request the Service to 'Open' as a client.
     * <p>
     * If successful, the new client session handle is stored for further queries
     * and the session is monitored through a 'wait for notification' request.
     * <p>
     * If successful the Listener.onConnected() method will be called.
     * <p>
     * Otherwise the Listener.onConnectionFailure(...) method will be called.
     *
     * @param appKey Filled in AppKey for this application
     */
    void connect(AppKey appKey);

    /**
     * Disconnect must always be called.
     * <p>
     * The RpcClient will request the Service to 'Close' the client session.
     */
    void disconnect();

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param property the Property to retrieve
     */
    void getProperty(Property property, RpcRequest.Callback callback);

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param property the Property to set
     */
    void setProperty(Property property, RpcRequest.Callback callback);

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param guid The guid of the device to open
     */
    void openDevice(String guid, RpcRequest.Callback callback);

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param handle The handle of the device to close
     */
    void closeDevice(int handle, RpcRequest.Callback callback);

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param handle   the handle of the device to query
     * @param property the Property to retrieve
     */
    void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    /**
     * Can not be used before being connected already
     * The response is passed to the callback
     *
     * @param handle   the handle of the device to query
     * @param property the Property to set
     * @param callback receives the response
     */
    void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    /**
     * True while a nonzero session handle is held.
     */
    boolean isConnected();


}
