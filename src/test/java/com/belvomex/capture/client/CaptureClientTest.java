/*
 * Tests the capture client end to end. Each test starts a CompanionService offering SCANNER, and
 * the Recorder sorts connection states, availability events, data and errors into their own
 * queues, which the tests read with next in the order the callbacks come. connectAndOpen gives
 * most tests a connected client with the scanner opened, after consuming the connecting,
 * connected, arrival and open events; anything later, such as ownership, stays queued for the
 * test. Other tests feed the client chosen replies by swapping the transport through
 * connectThrough and answering.
 */
package com.belvomex.capture.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.companion.CompanionService;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The library at work through the real CaptureClient, HttpRpcClient and HttpRpcTransport, against
 * the stand-in companion service.
 */
public class CaptureClientTest {

    /**
     * SCANNER, KEY and next are public so that the Android wrapper tests can reuse them.
     */
    public static final Device SCANNER = new Device(Device.TYPE_D750, "6f1d2c3b-0000-4000-8000-00000000d750", "Scanner D750");
    public static final AppKey KEY = new AppKey("signature", "android:com.belvomex.keyboard", "developer");

    private CompanionService service;
    private CaptureClient client;
    private final BlockingQueue<ConnectionState> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<DeviceAvailabilityEvent> availability = new LinkedBlockingQueue<>();
    private final BlockingQueue<DataEvent> data = new LinkedBlockingQueue<>();
    private final BlockingQueue<CaptureError> errors = new LinkedBlockingQueue<>();
    /**
     * Takes mixed values: decoded data from device listeners, properties from recordProperty
     * callbacks, and button, battery and power strings.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        service = new CompanionService(SCANNER, 300).start();
    }

    @After
    public void tearDown() {
        // Disconnects only a connected client, then stops the service so the next test can start
        // its own.
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        service.stop();
    }

    @Test
    public void connectOpensTheArrivedScannerAndOwnsIt() throws Exception {
        DeviceClient device = connectAndOpen();
        assertEquals(SCANNER.guid, device.getDeviceGuid());
        // After the open event, taking ownership of the device is reported as an availability
        // event of its own.
        assertEquals(DeviceAvailabilityEvent.TYPE_OWNERSHIP_OBTAINED, next(availability).getType());
        assertEquals(DeviceClient.STATE_READY, device.getConnectionState());
        assertTrue(client.getDevices().contains(device));
    }

    @Test
    public void scanArrivesAsDataEventWithItsBytes() throws Exception {
        DeviceClient device = connectAndOpen();
        // The device listener and the client listener both receive the scan, and the last check
        // shows they get equal data.
        device.subscribe(new DeviceClient.DataListener() {
            @Override
            public void onData(DecodedData decodedData) {
                received.add(decodedData);
            }
        });
        service.scan(DataSource.ID_CODE_128, "ABC-123");

        DataEvent event = next(data);
        assertEquals(device, event.getDevice());
        assertEquals("ABC-123", event.getData().getString());
        assertEquals("Code 128", event.getData().getDataSource().getName());
        assertEquals(event.getData(), next(received));
    }

    @Test
    public void deviceCommandsRoundTrip() throws Exception {
        DeviceClient device = connectAndOpen();

        device.trigger(recordProperty());
        // The trigger property comes back with byte value 1 in the callback, and the service has
        // stored the same value.
        assertEquals(Byte.valueOf((byte) 1), nextProperty().getValue());
        assertEquals(Byte.valueOf((byte) 1), service.getProperty(CompanionService.PROPERTY_TRIGGER).getValue());

        device.disableDataSource(DataSource.ID_EAN_13, recordProperty());
        nextProperty();
        device.getDataSourceStatus(DataSource.ID_EAN_13, recordProperty());
        assertEquals(DataSource.STATUS_DISABLED, ((DataSource) nextProperty().getValue()).getStatus());
        // a disabled symbology no longer reaches the client
        service.scan(DataSource.ID_EAN_13, "4006381333931");

        device.enableDataSource(DataSource.ID_EAN_13, recordProperty());
        nextProperty();
        device.getDataSourceStatus(DataSource.ID_EAN_13, recordProperty());
        assertEquals(DataSource.STATUS_ENABLED, ((DataSource) nextProperty().getValue()).getStatus());
        service.scan(DataSource.ID_EAN_13, "9780201379624");
        // Data events queue in arrival order, so if the disabled scan had reached the client, this
        // next would have returned its code first.
        assertEquals("9780201379624", next(data).getData().getString());

        device.acceptData();
        // acceptData and rejectData take no callback, so the test polls the service's feedback
        // property for the value each one sets.
        awaitFeedback(21);
        device.rejectData();
        awaitFeedback(42);
    }

    @Test
    public void batteryPowerAndButtonNotificationsReachListeners() throws Exception {
        DeviceClient device = connectAndOpen();
        device.subscribe(new DeviceClient.OmniListener() {
            @Override
            protected void onButtonEvent(DeviceClient.ButtonEvent event) {
                received.add(event.toString());
            }

            @Override
            public void onBatteryLevelChanged(int level) {
                received.add("battery " + level);
            }

            @Override
            public void onPowerStateChanged(int powerState) {
                received.add("power " + powerState);
            }

            @Override
            public void onData(DecodedData decodedData) {
            }
        });
        // the notification mask is set before any notification can be sent
        for (long end = System.currentTimeMillis() + 5000; service.getProperty(CompanionService.PROPERTY_NOTIFICATIONS) == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(63, service.getProperty(CompanionService.PROPERTY_NOTIFICATIONS).getValue());

        service.battery(80);
        service.power(2);
        // Each buttons call gives the whole button state, and only changes are reported. The
        // expected events show 1 and then 0 read as trigger down and up, 8 as power down, and 9 as
        // trigger down alone, with no new event for power, which was already down.
        service.buttons(1);
        service.buttons(0);
        service.buttons(8);
        service.buttons(9);
        // Battery and power are checked first because the listener gets the notifications in the
        // order the service sent them.
        assertEquals("battery 80", next(received));
        assertEquals("power 2", next(received));
        assertEquals("ButtonEvent{button=TRIGGER, direction=DOWN}", next(received));
        assertEquals("ButtonEvent{button=TRIGGER, direction=UP}", next(received));
        assertEquals("ButtonEvent{button=POWER, direction=DOWN}", next(received));
        assertEquals("ButtonEvent{button=TRIGGER, direction=DOWN}", next(received));
    }

    @Test
    public void closeRemovalAndDisconnect() throws Exception {
        DeviceClient device = connectAndOpen();
        assertEquals(DeviceAvailabilityEvent.TYPE_OWNERSHIP_OBTAINED, next(availability).getType());

        client.close(device);
        // Closing reports a close event and leaves the device present but no longer ready.
        assertEquals(DeviceAvailabilityEvent.TYPE_CLOSE, next(availability).getType());
        assertEquals(DeviceClient.STATE_PRESENT, device.getConnectionState());
        // a closed device's commands fail at the service and come back as errors
        device.trigger(recordProperty());
        assertNotNull(next(errors));
        // reopened, it gets a new handle and is still listed once
        client.open(device);
        assertEquals(DeviceAvailabilityEvent.TYPE_OPEN, next(availability).getType());
        assertEquals(DeviceAvailabilityEvent.TYPE_OWNERSHIP_OBTAINED, next(availability).getType());
        assertEquals(1, client.getDevices().size());

        service.remove();
        DeviceAvailabilityEvent removal = next(availability);
        assertEquals(DeviceAvailabilityEvent.TYPE_REMOVAL, removal.getType());
        // The removal carries the same DeviceClient that was opened, which now reads as gone.
        assertEquals(device, removal.getDevice());
        assertEquals(DeviceClient.STATE_GONE, device.getConnectionState());

        client.disconnect();
        assertEquals(ConnectionState.DISCONNECTING, next(states).get());
        ConnectionState disconnected = next(states);
        assertTrue(disconnected.isDisconnected());
        assertFalse(disconnected.disconnectCausedByError());
        assertFalse(client.isConnected());
        // the idle waits timed out all along, and none of them was reported as an error
        assertNull(errors.poll());
    }

    @Test
    public void removalOfAnUnopenedScannerGivesThePlaceholderThatSendsNothing() throws Exception {
        // The scanner arrives but is never opened before the service removes it.
        client = new CaptureClient(KEY);
        client.setListener(recorder);
        client.connect(recorder);
        assertEquals(DeviceAvailabilityEvent.TYPE_ARRIVAL, next(availability).getType());
        service.remove();
        DeviceAvailabilityEvent removal = next(availability);
        assertEquals(DeviceAvailabilityEvent.TYPE_REMOVAL, removal.getType());
        // With no opened client for the scanner, the removal carries the shared NONE device;
        // trigger is called on it only to show that it neither throws nor leaves the gone state.
        assertSame(DeviceClient.NONE, removal.getDevice());
        removal.getDevice().trigger(recordProperty());
        assertEquals(DeviceClient.STATE_GONE, removal.getDevice().getConnectionState());
    }

    @Test
    public void refusedOrUnansweredOpenEndsInErrorAndNeverConnects() throws Exception {
        // The answer is an error reply to the transport-open request, so the connect ends
        // disconnected by error.
        connectThrough(answering("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"error\":{\"code\":-93,\"message\":\"Invalid appkey\"}}"));
        assertTrue(next(states).disconnectCausedByError());
        // No state may follow the error disconnect, which also leaves the queue empty before the
        // next connectThrough reuses it.
        assertNull(states.poll());
        // a reply to another request, or an error status from the host, is no open reply
        connectThrough(answering("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{\"handle\":3}}"));
        assertTrue(next(states).disconnectCausedByError());
        assertNull(states.poll());
        // The real HTTP transport, aimed at a path the service does not serve, also ends in an
        // error disconnect.
        connectThrough(new HttpRpcTransport.Builder()
                .setEndpoint(new URL("http://localhost:" + CompanionService.PORT + "/capture/v1/none")).build());
        assertTrue(next(states).disconnectCausedByError());

        // a client built without a listener still connects
        BaseRpcClient quiet = new BaseRpcClient(answering("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"result\":{\"handle\":3}}"),
                new BasicRpcFormatter(), null) {};
        quiet.connect(KEY);
        assertTrue(quiet.isConnected());
    }

    @Test
    public void withoutServiceConnectRetriesThenDisconnectsByError() throws Exception {
        service.stop();
        // retryOnOpen makes the client keep trying the open while nothing answers.
        client = new CaptureClient(new Configuration().appKey(KEY).retryOnOpen(true));
        client.setListener(recorder);
        long start = System.currentTimeMillis();
        client.connect(recorder);
        assertEquals(ConnectionState.CONNECTING, next(states).get());
        // Waits up to 20 seconds, well beyond the retries, for the final state.
        ConnectionState state = states.poll(20, TimeUnit.SECONDS);
        // nine retries, 200 ms to 1000 ms apart
        assertTrue(System.currentTimeMillis() - start >= 5400);
        assertTrue(state.isDisconnected());
        assertTrue(state.disconnectCausedByError());
        // Restarted so that tearDown stops a running service, as in every other test.
        service.start();
    }

    @Test
    public void incompleteAppKeyStopsConnect() {
        client = new CaptureClient(new AppKey("signature", "android:com.belvomex.keyboard", ""));
        client.setListener(recorder);
        try {
            // The key is checked when connect is called, and the empty third part makes connect
            // throw.
            client.connect(recorder);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Missing appkey", e.getMessage());
        }
    }

    /**
     * Leaves the client in the field for tearDown, and fails the test if any step's event is
     * missing after five seconds or is of the wrong type.
     */
    private DeviceClient connectAndOpen() throws InterruptedException {
        client = new CaptureClient(KEY);
        client.setListener(recorder);
        client.connect(recorder);
        assertEquals(ConnectionState.CONNECTING, next(states).get());
        assertTrue(next(states).isConnected());
        DeviceAvailabilityEvent arrival = next(availability);
        assertEquals(DeviceAvailabilityEvent.TYPE_ARRIVAL, arrival.getType());
        // The device from the arrival event is opened, and the open event must carry that same
        // device.
        client.open(arrival.getDevice());
        DeviceAvailabilityEvent open = next(availability);
        assertEquals(DeviceAvailabilityEvent.TYPE_OPEN, open.getType());
        assertEquals(arrival.getDevice(), open.getDevice());
        return open.getDevice();
    }

    /** Connects a client whose requests go through the given transport. */
    private void connectThrough(final RpcTransport transport) throws InterruptedException {
        // Overrides newDefaultRpcClient so every request goes through the given transport; the
        // client itself is passed as the RPC client's listener.
        client = new CaptureClient(KEY) {
            @Override
            public RpcClient newDefaultRpcClient() {
                return new BaseRpcClient(transport, new BasicRpcFormatter(), this) {};
            }
        };
        // No listener is set, yet states still reach the queue because the Recorder is the connect
        // callback.
        client.connect(recorder);
        assertEquals(ConnectionState.CONNECTING, next(states).get());
    }

    /** A transport whose service answers every request with the same reply. */
    private static RpcTransport answering(final String reply) {
        // subscribe and unsubscribe do nothing, so no notification ever arrives through this
        // transport.
        return new RpcTransport() {
            @Override
            public void send(String body, Callback callback) {
                callback.onResponse(reply);
            }

            @Override
            public void subscribe(String body, Listener listener) {
            }

            @Override
            public void unsubscribe() {
            }
        };
    }

    private PropertyCallback recordProperty() {
        // Splits each completion: an error goes to errors, and otherwise the property goes to
        // received.
        return new PropertyCallback() {
            @Override
            public void onComplete(CaptureError error, Property property) {
                if (error != null) {
                    errors.add(error);
                } else {
                    received.add(property);
                }
            }
        };
    }

    private Property nextProperty() throws InterruptedException {
        return (Property) next(received);
    }

    private void awaitFeedback(int feedback) throws InterruptedException {
        // Polls every 20 ms for up to five seconds; the failure message names the feedback value
        // that never arrived.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(20)) {
            Property property = service.getProperty(CompanionService.PROPERTY_FEEDBACK);
            if (property != null && property.getValue().equals(feedback)) {
                return;
            }
            assertTrue("feedback " + feedback, System.currentTimeMillis() < end);
        }
    }

    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Waits up to five seconds and fails with a message rather than returning null.
        T value = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing arrived in time", value);
        return value;
    }

    /**
     * One instance serves as both the client listener and the connect callback, and each callback
     * adds to its own queue.
     */
    private class Recorder implements CaptureClient.Listener, ConnectionCallback {
        @Override
        public void onDeviceAvailabilityChanged(DeviceAvailabilityEvent event) {
            availability.add(event);
        }

        @Override
        public void onData(DataEvent event) {
            data.add(event);
        }

        @Override
        public void onError(CaptureError error) {
            errors.add(error);
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state) {
            states.add(state);
        }
    }
}
