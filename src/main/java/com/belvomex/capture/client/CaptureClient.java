/*
 * Client side of the capture service, spoken over an HTTP RPC client. It connects with the
 * configured AppKey, retries failed connects, and reports each state change to the
 * ConnectionCallback given to connect(). RPC notifications become calls on the single Listener:
 * arrivals, removals and ownership changes become DeviceAvailabilityEvents, decoded data becomes a
 * DataEvent, and some events go only to the device's own dispatch. open() and close() send device
 * requests and report their outcome asynchronously. A device enters the handle maps only when an
 * open response supplies its handle. The listener must be set before notifications arrive, because
 * it is called without a null check.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Notification;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.http.HttpRpcClient;
import com.belvomex.capture.types.Device;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public class CaptureClient implements RpcClient.Listener {

    private static final int MAX_RETRIES = 10;
    private static final Logger log = Logger.getLogger(CaptureClient.class.getName());

    /**
     * Maps a device GUID to its latest open handle; addDevice and removeDevice keep it in step
     * with devices.
     */
    private final Map<String, Integer> handles;
    /**
     * Maps an open handle to its device. Notifications carry a handle and are routed through this
     * map.
     */
    private final Map<Integer, DeviceClient> devices;

    private final String notImplementedYet;
    private Listener listener;
    private final Configuration.Final config;
    private final RpcClient rpcClient;
    /**
     * Counts connect attempts, and drives both the retry limit and the retry delay.
     */
    private int connectionAttempts;
    private ConnectionState lastConnectionState;

    private ConnectionCallback connectionStateListener;


    public CaptureClient(@Nonnull Configuration configuration) {
        this.notImplementedYet = "Not implemented. Contact Example Vendor support - mailto:developers@vendor.example";
        log.fine("CaptureClient() called with: configuration = [" + configuration + "]");
        // Snapshots the configuration, so setter calls made on it afterwards do not reach this
        // client.
        this.config = configuration.makeFinal();
        this.rpcClient = newDefaultRpcClient();
        this.devices = new HashMap<>();
        this.handles = new HashMap<>();
        this.lastConnectionState = new ConnectionState(ConnectionState.DISCONNECTED);
        configureLogging(config.logLevels);
    }

    public CaptureClient(AppKey appKey) {
        this(new Configuration().appKey(appKey));
    }

    public RpcClient newDefaultRpcClient() {
        return new HttpRpcClient.Builder()
                .setListener(this)
                .build();
    }

    /**
     * Attempts restart at 1, and establishRpcConnection raises them to 2 before the first request,
     * so the first retry waits 200 ms.
     */
    public void connect(ConnectionCallback callback) {
        log.fine("connect() called with: callback = [" + callback + "]");
        this.connectionStateListener = callback;
        updateConnectionState(new ConnectionState(ConnectionState.CONNECTING));
        connectionAttempts = 1;
        establishRpcConnection();
    }

    /**
     * Only DISCONNECTING is reported here; DISCONNECTED follows when the RPC client calls
     * onDisconnected.
     */
    public void disconnect() {
        log.fine("disconnect() called");
        updateConnectionState(new ConnectionState(ConnectionState.DISCONNECTING));
        this.rpcClient.disconnect();
    }

    public void setListener(Listener listener) {
        log.fine("setListener() called with: listener = [" + listener + "]");
        this.listener = listener;
    }

    /**
     * unsupported - to be removed
     */
    public void setAbort() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getVersion() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getInterfaceVersion() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getConfiguration(String name) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setConfiguration(String configurationString) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getConfirmationMode() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setConfirmationMode(byte mode) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getConfirmationAction() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setConfirmationAction(int action) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getMonitorMode(byte mode) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setMonitorMode(byte[] monitorArray) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getSoftScanStatus() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setSoftScanStatus(byte status) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public Object getDefaultDevice() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    ///// Implements RpcClient.Listener

    @Override
    public void onConnected() {
        log.fine("onConnected() called");
        // Raising the count to MAX_RETRIES leaves a later code -87 failure one retry, after 1000
        // ms, before the error is reported.
        connectionAttempts = MAX_RETRIES;
        updateConnectionState(new ConnectionState(ConnectionState.CONNECTED));
    }

    @Override
    public void onNotification(Notification notification) {
        log.fine("onNotification() called with: notification = [" + notification + "]");
        // Null notifications, and notifications without an event, are ignored.
        if (notification == null)
            return;
        int handle = notification.handle;
        final Event event = notification.event;
        if (event == null)
            return;
        // Ids not listed here are ignored. Ids 6 to 8 go only to the device's own dispatch, and
        // nothing is sent to the listener.
        switch (event.getId()) {
            case 1: // device arrival
                // The new DeviceClient is not put in the maps yet; it is added only when open()
                // receives a handle for it.
                DeviceClient newDevice = new DeviceClient(event.getDevice(), rpcClient);
                listener.onDeviceAvailabilityChanged(new DeviceAvailabilityEvent(
                        newDevice, DeviceAvailabilityEvent.TYPE_ARRIVAL));
                break;
            case 2: // device removal
                // Looks the device up by GUID. An unknown one yields DeviceClient.NONE, which is
                // still reported as removed.
                DeviceClient device = removeDevice(event.device);
                listener.onDeviceAvailabilityChanged(new DeviceAvailabilityEvent(
                        device, DeviceAvailabilityEvent.TYPE_REMOVAL));
                break;
            case 5: // decoded data
                DeviceClient deviceClient = getDevice(handle);
                // The device sees the event before the listener gets the DataEvent.
                deviceClient.dispatch(event);
                DataEvent dataEvent = new DataEvent(deviceClient, event.getDecodedData());
                listener.onData(dataEvent);
                break;
            case 6:
            case 7:
            case 8:
                getDevice(handle).dispatch(event);
                break;
            case 10: // ownership change
                deviceClient = getDevice(handle);
                deviceClient.updateOwnership(event.getString());
                // STATE_READY after the update counts as ownership obtained. Any other
                // value counts as ownership lost.
                DeviceAvailabilityEvent availabilityEvent =
                        new DeviceAvailabilityEvent(deviceClient,
                                deviceClient.getConnectionState() != DeviceClient.STATE_READY ?
                                        DeviceAvailabilityEvent.TYPE_OWNERSHIP_LOST :
                                        DeviceAvailabilityEvent.TYPE_OWNERSHIP_OBTAINED);
                listener.onDeviceAvailabilityChanged(availabilityEvent);
                break;
        }
    }

    @Override
    public void onError(RpcError error) {
        log.fine("onError() called with: error = [" + error + "]");
        // Null errors are dropped; others reach the listener wrapped in a CaptureError.
        if (error == null)
            return;
        listener.onError(new CaptureError(error));
    }

    @Override
    public void onDisconnected() {
        log.fine("onDisconnected() called");
        updateConnectionState(new ConnectionState(ConnectionState.DISCONNECTED));
    }

    @Override
    public void onConnectionFailure(final int code, String reason) {
        log.fine("onConnectionFailure() called");
        // Only code -87 is retried. Any other code, or a refused retry, ends in DISCONNECTED with
        // the error flag set.
        if (code == -87) {
            if (retryRpcConnection()) {
                return;
            }
        }
        updateConnectionState(ConnectionState.disconnectedByError());
    }

    ///// end RpcClient.Listener impl

    private void configureLogging(Map<String, Level> levels) {
        // With no levels configured, the "com.belvomex" logger is limited to SEVERE.
        if(levels.isEmpty())
            Logger.getLogger("com.belvomex").setLevel(Level.SEVERE);
        // Each entry sets the level of the java.util.logging logger of that name.
        for (Map.Entry<String, Level> e: levels.entrySet()) {
            Logger.getLogger(e.getKey()).setLevel(e.getValue());
        }

    }

    private void setProperty(Property property, PropertyCallback callback){
        // While not CONNECTED, the request is not sent and the callback is never invoked.
        if (!isConnected())
            return;
        rpcClient.setProperty(property, new PropertyCallbackAdapter(callback));
    }

    private boolean retryRpcConnection() {
        try {
            // Retries only when retryOnOpen is set and at most MAX_RETRIES attempts have been
            // made. After connect() the count is 2, so the retries wait 200, 300 and so on up to
            // 1000 ms, nine in all. The failure after the count reaches 11 is reported.
            if (config.retryOnOpen && connectionAttempts <= MAX_RETRIES) {
                int delayInMillis = connectionAttempts * 100;
                log.finer(StringUtils.format("Retrying connection after %d millisecond delay", delayInMillis));
                // The sleep blocks the thread that delivered onConnectionFailure for the whole
                // delay.
                Thread.sleep(delayInMillis);
                establishRpcConnection();
                return true;
            }
            log.finer("Not retrying connection");
            if (connectionAttempts >= MAX_RETRIES) {
                log.finer("Still unable to connect after MAX_RETRIES attempts");
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag. The method then returns false, so the failure is
            // reported as an error.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    private void establishRpcConnection() {
        // The count rises before each connect request, so it always includes the request in
        // flight.
        ++connectionAttempts;
        rpcClient.connect(config.appKey);
    }

    private DeviceClient getDevice(int handle) {
        return devices.get(handle);
    }

    public void open(final DeviceClient deviceClient) {
        // A null device, or one with an empty GUID, sends no request and produces no event.
        if (deviceClient != null) {
            final String deviceGuid = deviceClient.getDeviceGuid();
            if (!TextUtils.isEmpty(deviceGuid)) {
                rpcClient.openDevice(deviceGuid, new RpcRequest.Callback() {
                    @Override
                    public void onResponse(RpcResponse rpcResponse) {
                        try {
                            final JSONObject r = rpcResponse.getResult();
                            // A response without a result object adds nothing and reports no
                            // TYPE_OPEN.
                            if (r != null) {
                                int newHandle = r.getInt("handle");
                                addDevice(deviceClient, newHandle);
                                listener.onDeviceAvailabilityChanged(new DeviceAvailabilityEvent(
                                        deviceClient, DeviceAvailabilityEvent.TYPE_OPEN));
                            }
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    }

                    // rethrows checked exceptions (e.g. from JSON parsing) without wrapping
                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        // T is inferred as RuntimeException at the call and the cast is unchecked,
                        // so the compiler allows throwing any Throwable without declaring it. The
                        // return type only lets callers write throw.
                        throw (T) thrown;
                    }
                });
            }
        }
    }

    public void close(final DeviceClient deviceClient){

        // The handle is read when the request is made. The response resets it to 0 and reports
        // TYPE_CLOSE, while the devices and handles maps keep their entries.
        int handle = deviceClient.getHandle();

        rpcClient.closeDevice(handle, new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse rpcResponse) {
                deviceClient.setHandle(0);
                listener.onDeviceAvailabilityChanged(new DeviceAvailabilityEvent(
                        deviceClient, DeviceAvailabilityEvent.TYPE_CLOSE));
            }
        });
    }

    /**
     * Records the handle on the client and in both lookup maps. A reopened device's earlier handle
     * leaves the map, so it is listed once.
     */
    private void addDevice(DeviceClient device, int handle) {
        device.setHandle(handle);
        devices.put(handle, device);
        // Example: a device opened as handle 3 and reopened as 7 has its GUID mapped to 7, and
        // handle 3 is dropped from devices.
        Integer earlierHandle = handles.put(device.getDeviceGuid(), handle);
        if (earlierHandle != null && earlierHandle != handle)
            devices.remove(earlierHandle);
    }

    private DeviceClient removeDevice(final Device device) {
        final Integer handle = handles.remove(device.guid);
        if (handle != null) {
            DeviceClient deviceClient = devices.remove(handle);
            if (deviceClient != null) {
                // The DeviceClient is told it is gone before being returned to the notification
                // handler.
                deviceClient.gone();
                return deviceClient;
            }
        }
        return DeviceClient.NONE;
    }

    private Integer getHandleByGuid(String guid) {
        // Scans the open devices one by one, and returns null and logs a warning when no GUID
        // matches.
        for(Map.Entry<Integer, DeviceClient> e : devices.entrySet()){
            if (guid.equals(e.getValue().getDeviceGuid())) {
                return e.getKey();
            }
        }
        log.warning(StringUtils.format("No device matching GUID %s was found", guid));
        return null;
    }

    public boolean isConnected() {
        return lastConnectionState.isConnected();
    }

    private void updateConnectionState(final ConnectionState connectionState) {
        // The state is stored before the callback runs, so isConnected() inside the callback
        // already reflects it.
        this.lastConnectionState = connectionState;
        if (connectionStateListener != null)
            connectionStateListener.onConnectionStateChanged(connectionState);
    }

    public Collection<DeviceClient> getDevices(){
        // HashMap.values() is a live view, so devices opened or removed later show up in it.
        return  devices.values();
    }

    public interface Listener {
        void onDeviceAvailabilityChanged(DeviceAvailabilityEvent event);
        void onData(DataEvent event);
        void onError(CaptureError error);
    }

}
