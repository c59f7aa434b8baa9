/*
 * Implements the client side of a JSON-RPC session with a capture service, on top of a transport
 * and a formatter supplied by subclasses. connect sends an "openclient" request and stores the
 * returned handle. It then subscribes a "waitforcaptureevent" request, whose pushed answers arrive
 * in transportReceivedNotification and become Notification objects for the listener. Property and
 * device calls render a request with a counter-based id and route the reply through wrap, so each
 * caller's callback receives an RpcResponse even when the transport fails. The paths share
 * clientHandle, which is non-zero only between a successful open and onTransportClosed, and the
 * weakly held listener, which every path re-reads and skips when it has been collected.
 */
package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance also acts as the transport's notification listener, registered during connect once
 * the open reply arrives.
 */
public abstract class BaseRpcClient implements RpcClient, RpcTransport.Listener {

    private static final Logger log = Logger.getLogger(BaseRpcClient.class.getName());
    /**
     * Fixed string ids mark the session-level requests and are kept apart from the integer ids
     * from getNextRequestId; connect matches REQID_OPEN against the reply id to recognise the open
     * answer.
     */
    private static final String REQID_OPEN = "transport-open";
    private static final String REQID_CLOSE = "transport-close";
    private static final String REQID_WAIT = "transport-wait";
    /**
     * Starts as a reference to null, so get() can always be called. Being weak, it does not keep
     * the listener alive, so every callback fetches it anew and skips the call when it returns
     * null.
     */
    private WeakReference<Listener> listener = new WeakReference<>(null);
    private RpcTransport transport;
    private RpcFormatter formatter;
    private int requestCounter;
    /**
     * handle keeps the last value returned by openclient and is what disconnect's close request
     * sends. clientHandle gets the same value but is reset to 0 on close, and it drives
     * isConnected and the session-level property calls.
     */
    private int handle;
    private int clientHandle;

    /**
     * Pre-increment, so with the counter at 0 the first id is 1, then 2, and so on.
     */
    private int getNextRequestId() {
        return ++requestCounter;
    }

    /**
     * A null listener leaves the default empty reference in place, so later get() calls return
     * null.
     */
    protected BaseRpcClient(RpcTransport transport, RpcFormatter formatter, Listener listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
        this.transport = transport;
        this.formatter = formatter;
    }

    @Override
    public void connect(AppKey appKey) {
        log.fine("connect() called with: appKey = [" + appKey + "]");
        // Checked before anything is rendered: nothing is sent, no listener method runs, and the
        // caller gets an IllegalArgumentException after the banner is logged.
        if (appKey == null || appKey.isIncomplete()) {
            log.severe(
                    "\ufffd\ufffd\ufffd\ufffd\n" +
                            "****************************************************************************\n" +
                            "******************       __  ____             __    __    ******************\n" +
                            "******************      / / / / /_     ____  / /_  / /    ******************\n" +
                            "******************     / / / / __ \\   / __ \\/ __ \\/ /     ******************\n" +
                            "******************    / /_/ / / / /  / /_/ / / / /_/      ******************\n" +
                            "******************    \\____/_/ /_/   \\____/_/ /_(_)       ******************\n" +
                            "****************************************************************************\n" +
                            "*                                                                          *\n" +
                            "* Action required!                                                         *\n" +
                            "*                                                                          *\n" +
                            "* The Capture client needs a valid appkey to connect to the service.       *\n" +
                            "* Please visit https://www.portal.example/appkey to generate an appkey     *\n" +
                            "* for your app.                                                            *\n" +
                            "*                                                                          *\n" +
                            "*                              End of message                              *\n" +
                            "****************************************************************************"
            );
            throw new IllegalArgumentException("Missing appkey");
        }
        String body = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setMethod("openclient")
                .setId(REQID_OPEN)
                .setParams(appKey).build());

        // The reply is handled asynchronously; connect returns as soon as send does.
        transport.send(body, new RpcTransport.Callback() {
            @Override
            public void onResponse(@Nonnull String body) {
                try {
                    RpcResponse response = formatter.parseRpcResponse(body);
                    // A reply that fails to parse or carries a different id falls to the else
                    // branch and is reported like a transport error.
                    if (response != null && REQID_OPEN.equals(response.getId())) {
                        log.fine(String.format("Received %s response", REQID_OPEN.toUpperCase()));
                        if (response.getResult() != null) {
                            JSONObject openClientResult = response.getResult();
                            // optInt gives 0 when "handle" is absent or not numeric; clientHandle
                            // then stays 0 and isConnected stays false even though onConnected is
                            // still called.
                            handle = openClientResult.optInt("handle");
                            // The handle is spliced into the JSON text, so handle 5 gives the
                            // params {"handle":5}.
                            String jsonString = formatter.renderRpcRequest(new RpcRequest.Builder()
                                    .setId(REQID_WAIT)
                                    .setMethod("waitforcaptureevent")
                                    .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                                    .build());
                            // Subscribing and storing clientHandle before onConnected means code
                            // run inside onConnected already sees isConnected as true and sends
                            // property calls with the new handle.
                            transport.subscribe(jsonString, BaseRpcClient.this);
                            BaseRpcClient.this.clientHandle = handle;
                            Listener listener = BaseRpcClient.this.listener.get();
                            if (listener != null) {
                                listener.onConnected();
                            }
                        } else {
                            RpcError error = response.getError();
                            log.severe(StringUtils.format("Unable to open Capture client. Caused by error %d: %s", error.getCode(), error.getMessage()));
                            // For code -93 the app key is logged for comparison, and the
                            // listener is told as for any other code.
                            if (error.getCode() == -93) {
                                log.severe(
                                        "\ufffd\ufffd\ufffd\ufffd\n" +
                                                "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n" +
                                                ":::::::::::::::::::::::::::::::              :::::::::::::::::::::::::::::::\n" +
                                                ":::::::::::::::::::::::::::::::  Attention!  :::::::::::::::::::::::::::::::\n" +
                                                "::::::::::::::::::::::::::::::: ^^^^^^^^^^^^ :::::::::::::::::::::::::::::::\n" +
                                                "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::\n");
                                log.severe("Please make sure the following matches your appkey from the developer portal:");
                                // toString(2) pretty-prints the key with a two-space indent so it
                                // can be compared by eye.
                                log.severe(StringUtils.format("%s", appKey.toJsonObject().toString(2)));
                                if (!appKey.getAppId().contains(":")) {
                                    log.severe(
                                            "Is your appId missing its platform prefix? The value should match the\n" +
                                                    "pattern \"<platform>:<applicationId>\""
                                    );
                                }
                            }
                            Listener listener = BaseRpcClient.this.listener.get();
                            if (listener != null) {
                                listener.onConnectionFailure(error.getCode(), error.getMessage());
                            }
                        }
                    } else {
                        // No answer to the open request came: a failed send, as below.
                        onError();
                    }
                } catch (Throwable t) {
                    // Any throwable, including a JSONException from building the wait request,
                    // leaves the transport callback unchanged and unwrapped.
                    throw rethrow(t);
                }
            }

            @Override
            public void onError() {
                Listener listener = BaseRpcClient.this.listener.get();
                if (listener != null) {
                    // Same code and text as transportConnectionFailure, so the listener sees a
                    // failed open send and a later transport failure alike.
                    listener.onConnectionFailure(-87, "Service not running");
                }
            }
        });
    }

    @Override
    public void disconnect() {
        try {
            log.fine("disconnect() called");
            // When not connected, nothing is sent and onDisconnected is not called.
            if (!isConnected())
                return;
            String jsonString = formatter.renderRpcRequest(new RpcRequest.Builder()
                    .setMethod("close")
                    .setId(REQID_CLOSE)
                    .setParams(new JsonObjectWrapper(new JSONObject("{\"handle\":" + handle + "}")))
                    .build());
            // Both outcomes close locally, so a failed or refused close request still clears the
            // session and tells the listener.
            transport.send(jsonString, new RpcTransport.Callback() {
                @Override
                public void onResponse(@Nonnull String body) {
                    onTransportClosed();
                }

                @Override
                public void onError() {
                    onTransportClosed();
                }
            });
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * clientHandle is cleared before the listener is told, so isConnected is already false inside
     * onDisconnected; unsubscribe stops the wait notifications.
     */
    private void onTransportClosed() {
        log.fine("onTransportClosed() called");
        clientHandle = 0;
        transport.unsubscribe();
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        log.fine("getProperty() called with: property = [" + property + "], callback = [" + callback + "]");
        // Uses the session handle rather than a device handle; before connect this is 0 and is
        // sent as such.
        this.getDeviceProperty(clientHandle, property, callback);
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        log.fine("setProperty() called with: property = [" + property + "], callback = [" + callback + "]");
        this.setDeviceProperty(clientHandle, property, callback);
    }

    @Override
    public void openDevice(String guid, RpcRequest.Callback callback) {
        log.fine("openDevice() called with: guid = [" + guid + "], callback = [" + callback + "]");
        // Each call consumes one id, whether or not the send succeeds.
        int requestId = getNextRequestId();
        JSONObject params = new JSONObject();
        // If put fails, the exception is dropped and the request goes out without that key.
        try {
            params.put("handle", clientHandle);
            params.put("guid", guid);
        } catch (JSONException ignored) {
        }
        String jsonString = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod("opendevice")
                .setParams(new JsonObjectWrapper(params)).build());
        transport.send(jsonString, wrap(callback));
    }

    @Override
    public void closeDevice(int handle, RpcRequest.Callback callback) {
        // Sends the same "close" method as disconnect, but with the caller's handle and a numeric
        // id, and it leaves clientHandle and the subscription untouched.
        log.fine("closeDevice() called with: handle = [" + handle + "], callback = [" + callback + "]");
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
        } catch (JSONException ignored) {
        }
        String jsonString = formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("close")
                .setParams(new JsonObjectWrapper(params)).build());
        transport.send(jsonString, wrap(callback));
    }

    @Override
    public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        log.fine("getDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], callback = [" + callback + "]");
        // The request id comes from the shared counter, so it differs from those of the other
        // numbered calls.
        int requestId = getNextRequestId();
        String jsonString = createPropertyRequest("getproperty", requestId, handle, property);
        transport.send(jsonString, wrap(callback));
    }

    @Override
    public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        log.fine("setDeviceProperty() called with: handle = [" + handle + "], property = [" + property + "], callback = [" + callback + "]");
        int requestId = getNextRequestId();
        String jsonString = createPropertyRequest("setproperty", requestId, handle, property);
        transport.send(jsonString, wrap(callback));
    }

    @Override
    public boolean isConnected() {
        // Derived only from clientHandle, which connect sets and onTransportClosed resets.
        return clientHandle != 0;
    }

    @Override
    public void transportReceivedNotification(String body) {
        try {
            log.finest("transportReceivedNotification() called with: notificationBody = [" + body + "]");

            RpcResponse response = formatter.parseRpcResponse(body);
            // A notification that does not parse is dropped without informing the listener.
            if (response == null) {
                return;
            }
            RpcError error = response.getError();
            JSONObject result = response.getResult();
            Listener listener = this.listener.get();
            // An error takes precedence over a result; a response with neither is ignored.
            if (error != null) {
                if (error.equals(RpcError.WAIT_TIMEOUT)) {
                    // Ignore wait timeouts from the waitforcaptureevent subscription
                    return;
                }
                log.severe("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ERR: " + error);
                if (listener != null) {
                    listener.onError(error);
                }
            } else if (result != null) {
                log.fine("Notification received from transport");
                // getInt and getJSONObject throw JSONException when "handle" or "event" is
                // missing, which the catch below rethrows unchanged.
                Notification notification = Notification.create(
                        result.getInt("handle"),
                        Event.valueOf(result.getJSONObject("event")));
                if (listener != null) {
                    listener.onNotification(notification);
                } else {
                    // With the listener collected, the notification is logged and lost.
                    log.warning("RpcListener has disappeared");
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void transportConnectionFailure() {
        log.fine("transportConnectionFailure() called");
        Listener listener = this.listener.get();
        if (listener != null) {
            listener.onConnectionFailure(-87, "Service not running");
        }
    }

    /**
     * Shared by get and set, which differ only in the method name; for example setproperty with id
     * 3 and handle 7 yields params {"handle":7,"property":{...}} with the property's own JSON.
     */
    private String createPropertyRequest(String method, int requestId, int handle, Property property) {
        JSONObject params = new JSONObject();
        try {
            params.put("handle", handle);
            params.put("property", property.toJsonObject());
        } catch (JSONException ignored) {
        }
        return formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(method)
                .setParams(new JsonObjectWrapper(params))
                .build());
    }

    /**
     * Adapts the raw-string transport callback to the typed request callback, parsing the body
     * with the same formatter used to render requests.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String body) {
                RpcResponse rpcResponse = formatter.parseRpcResponse(body);
                // An unparsable reply is no answer, so the callback still gets its one call.
                if (rpcResponse == null) {
                    onError();
                    return;
                }
                // The full response is logged only at the finer level.
                log.finer(rpcResponse.toJsonString());
                callback.onResponse(rpcResponse);
            }

            @Override
            public void onError() {
                // A transport failure reaches the caller as an ordinary response carrying
                // CONNECTION_ERROR, so callers handle both outcomes by checking the error on one
                // path.
                callback.onResponse(new RpcResponse.Builder().setError(RpcError.CONNECTION_ERROR).build());
            }
        };
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, and the cast is erased at run
        // time, so the original throwable is thrown as is. The declared RuntimeException return
        // lets callers write throw rethrow(t) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
