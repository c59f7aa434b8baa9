/*
 * Wraps one Device and an RpcClient so callers can read and write device properties and receive
 * device events. Property requests go through getProperty or setProperty, which pass the current
 * handle to the RpcClient and wrap the caller's callback in a PropertyCallbackAdapter; both do
 * nothing once the client is gone. Package-level code sets the handle and ownership GUID and calls
 * gone() on close, and getConnectionState derives the state from those fields. subscribe registers
 * a listener under the event ids its interfaces match and sends one options property with the
 * combined event bits; dispatch later routes incoming events to those listeners by id.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.rpc.RpcClient;
import com.belvomex.capture.types.DataSource;
import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Wrapper class around Device.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class DeviceClient {
    private static final Logger log  = Logger.getLogger(DeviceClient.class.getName());

    // Shared placeholder instance built without an RpcClient, so it counts as gone and sends nothing.
    public static DeviceClient NONE = new DeviceClient(Device.NONE, null, true);

    /**
     * All-zero GUID meaning that ownership has been released.
     */
    private static final String OWNERSHIP_NULL_GUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Connection gone.
     */
    final static int STATE_GONE = 0;

    /**
     * Device present but without a handle.
     */
    final static int STATE_PRESENT = 2;

    /**
     * Device open, ownership released.
     */
    final static int STATE_OPEN = 4;

    /**
     * Device open and owned. This state is normal operating mode.
     */
    final static int STATE_READY = 8;

    // The wrapped device; only its guid is read here, by getDeviceGuid.
    private final Device device;
    // Channel for property requests; null only for NONE, whose gone flag keeps getProperty and
    // setProperty from ever reaching it.
    private final RpcClient client;

    /** Handle to this device. */
    private volatile int handle;

    /**
     * If this GUID is the all-0 guid then we don't have ownership; other if we have ownership.
     * Until the device is fully enumerated the ownership will be unknown.
     */
    private volatile String ownershipGuid;

    /** Set to true if device disconnects. */
    private volatile boolean gone;

    // Event id to the listeners registered for it, filled by addListener and read by dispatch; a
    // listener subscribed twice appears twice and is notified twice.
    private final Map<Integer, List<EventListener>> eventListenerMap;

    private final String notImplementedYet = "Not implemented. Contact Example Corp support - mailto:developers@vendor.example";


    /**
     * Consumes the result of commands whose outcome is not reported to the caller.
     */
    private final PropertyCallback ignoreResult = new PropertyCallback() {
        @Override
        public void onComplete(CaptureError error, Property property) {
            // ignore
        }
    };

    // Shared by the public constructor and NONE; gone is the only field that can start true, while
    // handle starts at 0 and ownershipGuid at null.
    private DeviceClient(Device device, RpcClient client, boolean gone) {
        this.gone = gone;
        this.device = device;
        this.client = client;
        this.eventListenerMap = new HashMap<>();
    }

    // A new client starts not gone with handle 0, so getConnectionState reports STATE_PRESENT
    // until setHandle supplies a non-zero handle.
    public DeviceClient(Device device, RpcClient client) {
        this(device, client, false);
    }

    // Checks run from least to most connected, so gone wins over any handle and a zero handle wins
    // over any ownership value.
    public int getConnectionState() {
        if (this.gone) {
            return STATE_GONE;
        }
        if (handle == 0) {
            return STATE_PRESENT;
        }
        // equals is called on the constant, so a null ownershipGuid (ownership not yet known) is
        // simply unequal and yields STATE_READY when the handle is non-zero.
        final boolean ownershipReleased = OWNERSHIP_NULL_GUID.equals(ownershipGuid);
        if (ownershipReleased) {
            return STATE_OPEN;
        }
        return STATE_READY;
    }

    public String getDeviceGuid() {
        return device.guid;
    }

    public void getAllDataSourceStatuses() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceApplyConfig() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceType(PropertyCallback callback) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceFirmwareVersion() {
    }

    public void getDeviceSpecific(byte[] data) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceSpecific(byte[] data) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    // Reads the status of one data source; when the client is gone the request is dropped and the
    // callback is never called.
    public void getDataSourceStatus(int dataSourceId, PropertyCallback callback) {
        Property property = Property.create(7798788, DataSource.create(dataSourceId));
        getProperty(property, callback);
    }

    public void disableDataSource(int dataSourceId, PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, DataSource.STATUS_DISABLED, callback);
    }

    public void enableDataSource(int dataSourceId, PropertyCallback callback) {
        setDataSourceStatus(dataSourceId, DataSource.STATUS_ENABLED, callback);
    }

    // Writes the same property id that getDataSourceStatus reads, now carrying a status;
    // enableDataSource and disableDataSource differ only in the status constant.
    private void setDataSourceStatus(int dataSourceId, int status, PropertyCallback callback) {
        Property property = Property.create(7798788, DataSource.create(dataSourceId, status));
        setProperty(property, callback);
    }

    // Sends a single byte of 1 as the property payload; the caller's callback gets the outcome
    // through PropertyCallbackAdapter.
    public void trigger(PropertyCallback callback) {
        Property property = Property.create(1179653, Byte.valueOf((byte) 1));
        setProperty(property, callback);
    }

    public void getDevicePreamble() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDevicePreamble(String preamble) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDevicePostamble() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDevicePostamble(String preamble) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceCapabilities(byte setNumber) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceChangeId() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceFriendlyName() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceFriendlyName(String name) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceSecurityMode() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceSecurityMode(byte mode) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDevicePinCode(String pin) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceDeleteBonding(byte val) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceFactoryReset() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDevicePowerOff() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceButtonStatus() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceSoundConfig(byte unknown) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceSoundConfig(byte[] data) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceTimers() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceTimers(byte[] timer) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceLocalAcknowledgement(byte ack) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    // acceptData and rejectData differ only in the parameter they pass to triggerFeedback.
    public void acceptData() {
        triggerFeedback(21);
    }

    public void rejectData() {
        triggerFeedback(42);
    }

    // The outcome goes to ignoreResult, so neither success nor an error reaches the caller.
    public void triggerFeedback(int param) {
        Property prop = Property.create(1245450, Integer.valueOf(param));
        setProperty(prop, ignoreResult);
    }

    public void getDeviceBatteryLevel() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceLocalDecodeAction() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceLocalDecodeAction(byte action) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceBluetoothAddress() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceStatsCounters() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceRumble(byte unknown) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceRumble(byte[] rumble) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceProfile() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceProfile(byte[] profile) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceDisconnect(byte b) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceDataStore(byte[] key) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceDataStore(byte[] data) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceNotifications() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceNotifications(int notifications) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceConnectReason() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDevicePowerState() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceStartInSpp() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceStartInSpp(byte val) {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void getDeviceConnectionBeep() {
        throw new UnsupportedOperationException(notImplementedYet);
    }

    public void setDeviceConnectionBeep(byte val) {
        throw new UnsupportedOperationException(notImplementedYet);
    }


    /**
     * Subscribe to events appropriate to the listener.
     */
    public void subscribe(EventListener listener) {
        // Bit set of event kinds to enable on the device, built up from the listener's interfaces
        // below.
        int events = 0;

        // Each branch registers the same listener under one event id, so a listener implementing
        // several interfaces lands under several ids; an OmniListener ends with events
        // 32|16|4|8|1|2 = 63.
        if (listener instanceof BatteryLevelListener) {
            addListener(8, listener);
            events |= 32;
        }

        // Data events are registered without adding any bits, so a plain DataListener leaves
        // events at 0.
        if (listener instanceof DataListener) {
            addListener(5, listener);
        }

        if (listener instanceof PowerStateListener) {
            addListener(6, listener);
            events |= 0x10;
        }

        // Both interfaces are required; since TriggerButtonListener is package-private, outside
        // code reaches this branch through ButtonStateListener, which extends both.
        if (listener instanceof PowerButtonListener && listener instanceof TriggerButtonListener) {
            addListener(7, listener);
            events |= 4;
            events |= 8;
            events |= 1;
            events |= 2;
        }

        // With no bits set no options property is sent, though a DataListener registration made
        // above is kept.
        if (events == 0) { return; }

        // Sends only this listener's bits, not combined with bits from earlier subscribe calls;
        // the result is discarded through ignoreResult.
        Property options = Property.create(196883, Integer.valueOf(events));
        setProperty(options, ignoreResult);
    }


    /**
     * This device has been closed. The handle to this device is no longer valid.
     */
    void gone() {
        // Release ownership.
        updateOwnership(OWNERSHIP_NULL_GUID);

        // Handle no longer valid.
        setHandle(0);

        // We are no longer present in this universe.
        this.gone = true;
    }

    // Zero means no handle, which getConnectionState reports as STATE_PRESENT.
    int getHandle() {
        return this.handle;
    }

    // Ignored once gone is true, which is why gone() releases ownership and clears the handle
    // before setting that flag; the other order would leave the old values in place.
    void setHandle(int handle) {
        if (gone) { return; }
        this.handle = handle;
    }

    // Same guard as setHandle; with a non-zero handle, OWNERSHIP_NULL_GUID leads to STATE_OPEN and
    // any other value to STATE_READY.
    void updateOwnership(String ownershipGuid) {
        if (gone) { return; }
        this.ownershipGuid = ownershipGuid;
    }

    // Looks up listeners by event id and calls the method matching that id, reading the payload in
    // the form that id carries.
    void dispatch(Event event) {
        log.fine("dispatch() called with: event = [" + event + "]");

        final List<EventListener> eventListeners = eventListenerMap.get(event.id);
        // No listener was subscribed for this id, so the event is dropped.
        if (eventListeners == null) { return; }

        for (EventListener listener : eventListeners) {
            // A listener that does not fit the cast for this id throws ClassCastException, which
            // the catch below swallows so the remaining listeners are still notified.
            try {
                // Ids other than 5 to 8 match no case and notify nobody.
                switch (event.id) {
                    case 5:
                        DecodedData data = event.getDecodedData();

                        ((DataListener)listener).onData(data);
                        break;

                    case 6:
                        int power = event.getInt();
                        ((PowerStateListener) listener).onPowerStateChanged(power);
                        break;

                    case 7:
                        // The byte is widened to int when passed to onButton.
                        byte buttons = event.getByte();
                        ((ButtonStateListener)listener).onButton(buttons);
                        break;

                    case 8:
                        int level = event.getInt();
                        ((BatteryLevelListener)listener).onBatteryLevelChanged(level);
                        break;
                }
            } catch (ClassCastException ignored) {
                // The event we are trying to notify isn't supported by this listener - ignore.
            }
        }
    }

    // A list is created on the first registration for an id, sized for two listeners.
    private void addListener(int eventId, EventListener listener) {
        List<EventListener> eventListeners = this.eventListenerMap.get(eventId);
        if (eventListeners == null) {
            eventListeners = new ArrayList<>(2);
            this.eventListenerMap.put(eventId, eventListeners);
        }
        eventListeners.add(listener);
    }

    // Forwards the read with the handle as it is at this moment; when gone, returns without
    // calling the callback.
    private void getProperty(Property property, PropertyCallback callback) {
        if (gone) {
            return;
        }
        client.getDeviceProperty(handle, property, new PropertyCallbackAdapter(callback));
    }

    // Write counterpart of getProperty with the same gone guard; the adapter turns the RPC
    // response into the callback's error or property.
    private void setProperty(Property property, PropertyCallback callback) {
        if (gone) {
            return;
        }
        client.setDeviceProperty(handle, property, new PropertyCallbackAdapter(callback));
    }

    // Package-private marker shared by all listener types; subscribe and dispatch choose behaviour
    // by which subinterfaces a listener implements.
    interface EventListener {}


    // Subscribing sets bit 0x10 and registers for event id 6, whose payload is read as an int.
    public interface PowerStateListener extends EventListener {
        /**
         * @param powerState the new power state
         */
        void onPowerStateChanged(int powerState);
    }


    // Subscribing sets bit 32 and registers for event id 8, whose payload is read as an int.
    public interface BatteryLevelListener extends EventListener {
        void onBatteryLevelChanged(int level);
    }


    // This listener is not provided directly. Use the ButtonStateListener to
    // get button events.
    interface TriggerButtonListener extends EventListener {}


    // Marker only; on its own it causes no registration, because subscribe also requires
    // TriggerButtonListener.
    public interface PowerButtonListener extends EventListener {}


    // Registered for event id 5; subscribing one adds no bits to the options property.
    public interface DataListener extends EventListener {
        void onData(DecodedData decodedData);
    }


    /**
     * The ButtonStateListener combines trigger and power button events.<br/>
     *<br/>
     * To receive granular button press events use {@link ButtonListener} instead which offers more convenient
     *  and flexible API.
     *
     */
    public interface ButtonStateListener extends PowerButtonListener, TriggerButtonListener {

        /**
         * Use {@link ButtonListener} for high-level abstraction on button presses
         * @param buttonBitMask The bitmask representing current state of power and trigger buttons
         */
        void onButton(int buttonBitMask);
    }



    /**
     * High-level abstraction for button press.<br/>
     * <br/>
     * Override {@link #onButtonEvent(ButtonEvent)} to get notified on individual button events.
     */
    public abstract static class ButtonListener implements ButtonStateListener {

        /*
         * used to compute what was the bitmask before a new button event
         */
        private int lastButtonStateBitMask;


        /**
         * Turns successive bitmasks into at most one ButtonEvent per call by comparing with the
         * previous mask, which starts at 0.
         */
        @Override
        public void onButton(int buttonBitMask) {
            // The sign of the difference gives the direction: going from 0 to 8 gives 8 (DOWN),
            // going from 8 back to 0 gives -8 (UP).
            final int modifier = buttonBitMask - lastButtonStateBitMask;
            final int direction = modifier > 0 ? ButtonEvent.DOWN : ButtonEvent.UP;

            // Trigger bits are tested first and only one event is raised: 0 to 1 gives difference
            // 1 and TRIGGER DOWN, 1 to 0 gives -1 whose low bits are 7 and TRIGGER UP, and 0 to 8
            // has low three bits 0 so the power check yields POWER DOWN.
            if ((modifier & 7) != 0) {
                onButtonEvent(new ButtonEvent(ButtonEvent.TRIGGER, direction));
            } else if ((modifier & 8) != 0) {
                onButtonEvent(new ButtonEvent(ButtonEvent.POWER, direction));
            }

            // Stored even when no event was raised, so the next call compares against the latest
            // mask.
            lastButtonStateBitMask = buttonBitMask;
        }

        /**
         * Receives each press or release that onButton detects.
         */
        protected abstract void onButtonEvent(ButtonEvent event);

    }


    /**
     * Correspond to a button press or release
     */
    public static final class ButtonEvent {
        /**
         * Button and direction codes share the values 1 and 2, so each is only meaningful in its
         * own field.
         */
        public static final int TRIGGER = 1;
        public static final int POWER = 2;
        public static final int UP = 1;
        public static final int DOWN = 2;

        private final int button;

        private final int direction;

        /**
         * Package-private, so instances come from ButtonListener rather than from outside callers.
         */
        ButtonEvent(int button, int direction) {
            this.button = button;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "ButtonEvent{" +
                    "button=" + getButtonString() +
                    ", direction=" + getDirectionString() +
                    '}';
        }

        /**
         * Codes other than TRIGGER and POWER print as UNKNOWN; getDirectionString does the same
         * for codes other than UP and DOWN.
         */
        private String getButtonString() {
            String ret;
            switch (this.button) {
                case TRIGGER:
                    ret = "TRIGGER";
                    break;
                case POWER:
                    ret = "POWER";
                    break;
                default:
                    ret = "UNKNOWN";
            }
            return ret;
        }

        private String getDirectionString() {
            String ret;
            switch (direction) {
                case UP:
                    ret = "UP";
                    break;
                case DOWN:
                    ret = "DOWN";
                    break;
                default:
                    ret = "UNKNOWN";
            }
            return ret;
        }
    }

    // Combines every listener type, so one subscribe call registers it under ids 5, 6, 7 and 8 and
    // sends all six bits; subclasses still supply onButtonEvent, onData, onPowerStateChanged and
    // onBatteryLevelChanged.
    public abstract static class OmniListener extends ButtonListener implements BatteryLevelListener, DataListener,
            PowerStateListener {
    }

}
