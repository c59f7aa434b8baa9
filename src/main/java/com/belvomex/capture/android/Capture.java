/*
 * Holds one process-wide CaptureClient and relays its events through a private EventBus. After
 * init() or Builder.build(), resumed activities are registered on the bus and paused ones are
 * unregistered. When the app comes to the foreground, this sends the service start broadcast and
 * connects; when it goes to the background, it disconnects. The first device to arrive while none
 * is followed is opened and followed. Its availability events are posted sticky, so activities
 * registered later still receive the latest one.
 */
package com.belvomex.capture.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.Configuration;
import com.belvomex.capture.client.ConnectionCallback;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceAvailabilityEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.tools.jewel.Jewel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public class Capture implements CaptureClient.Listener, ConnectionCallback{

    private static final Logger log = Logger.getLogger(Capture.class.getName());
    /**
     * Private bus instance. register(), unregister() and the lifecycle callbacks all use this one,
     * so subscribers on the default EventBus see none of these events.
     */
    private static final EventBus bus = new EventBus();

    private final CaptureClient client;
    /**
     * The one device this class follows. It is null until an arrival is adopted, and is reset by
     * that device's removal or by a disconnect.
     */
    private DeviceClient device;

    private Capture(final CaptureClient client){
        this.client = client;
        this.client.setListener(this);
    }

    public static Builder builder(Context ctx){
        return new Builder(ctx);
    }

    /**
     * Creates the instance with a default Configuration when none exists. It registers no
     * lifecycle callbacks, so the caller must connect the returned client itself.
     */
    public static CaptureClient get(){
        if (sInstance == null)
            sInstance = newDefaultInstance(new Configuration());
        return sInstance.getClient();
    }

    // View Lifecycle-aware Capture
    private final static CaptureActivityLifecycleCallbacks activityLifecycleCallbacks =
            new CaptureActivityLifecycleCallbacks(){
                // Runs only once init() has set sInstance, since init() is what registers these
                // callbacks. The start broadcast is sent before connecting.
                @Override
                protected void onVisibilityChanged(Context ctx, AppVisibility visibility) {
                    switch (visibility){
                        case FOREGROUND:
                            CaptureService.start(ctx);
                            sInstance.client.connect(sInstance);
                            break;
                        case BACKGROUND:
                            sInstance.client.disconnect();
                            break;
                    }
                    log.info("Visibility changed: " + visibility);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    log.fine("onActivityResumed() called with: activity = [" + activity + "]");
                    // EventBus refuses to register a class with no subscriber methods by throwing
                    // EventBusException. The exception is logged and the activity is skipped.
                    try{
                        bus.register(activity);
                    }catch (EventBusException e){
                        log.warning(String.format(
                                "Activity {%s} not registered for events, because it does not subscribe to any",
                                activity.getClass().getName()));
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    log.fine("onActivityPaused() called with: activity = [" + activity + "]");
                    bus.unregister(activity);
                }
            };

    /**
     * Callbacks are registered only when this call creates the instance. If get() or an earlier
     * init() already made one, the given config is ignored and the existing client is returned.
     */
    public static CaptureClient init(Context applicationContext, Configuration config) {
        if(!(applicationContext instanceof Application))
            throw new IllegalArgumentException(
                    "`Capture.init()` requires the application context" +
                        "as a parameter. If you would not like Capture to " +
                        "automatically register and unregister your activities " +
                        "for Capture events, please use `Capture.get()` instead.");
        if (sInstance == null) {
            sInstance = newDefaultInstance(config);
            ((Application) applicationContext)
                    .registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
        return sInstance.getClient();
    }

    public static void register(Object object) {
        bus.register(object);
    }

    public static void unregister(Object object) {
        bus.unregister(object);
    }

    private static Capture newDefaultInstance(Configuration config){
        return new Capture(new CaptureClient(config));
    }

    @Override
    public void onDeviceAvailabilityChanged(DeviceAvailabilityEvent event) {
        // Adopts an arrival only when no device is followed, and asks the client to open it.
        // Example: devices A then B arrive; A is opened and followed, and B's events are dropped
        // by the GUID check below.
        if(device == null && event.getType() == DeviceAvailabilityEvent.TYPE_ARRIVAL){
            device = event.getDevice();
            client.open(device);
        }
        if(device != null &&
                device.getDeviceGuid().equals(event.getDevice().getDeviceGuid())){
            if(event.getType() == DeviceAvailabilityEvent.TYPE_REMOVAL){
                device = null;
            }
            // Sticky posting keeps this as the latest event of its type, so an activity registered
            // on a later resume still receives it.
            bus.postSticky(event);

        }
    }

    @Override
    public void onData(DataEvent event) {
        // Plain post: only subscribers registered at this moment get the data.
        bus.post(event);
    }

    @Override
    public void onError(CaptureError error) {
        log.fine("onError() called with: error = [" + error + "]");
    }

    private CaptureClient getClient(){
        return client;
    }

    private static Capture sInstance;

    @Override
    public void onConnectionStateChanged(ConnectionState state) {
        log.fine("onConnectionStateChanged() called with: state = [" + state + "]");
        switch (state.get()){
            case ConnectionState.CONNECTED:
                log.info("CaptureClient is connected");
                break;
            case ConnectionState.CONNECTING:
                log.fine("CaptureClient is connecting");
                break;
            case ConnectionState.DISCONNECTING:
                log.fine("CaptureClient is disconnecting");
                break;
            case ConnectionState.DISCONNECTED:
                log.info("CaptureClient is disconnected");
                // Forgets the followed device, so that after reconnecting the next arrival is
                // adopted and opened again.
                device = null;
                if (state.disconnectCausedByError()){
                    log.severe("Capture client disconnected due to a connection error");
                }
                break;
            default:
                log.severe("Unknown connection state");
        }
    }

    public static class Builder{

        private final Context ctx;
        private AppKey appKey;
        private int logLevel;

        public Builder(Context ctx) {
            this.ctx = ctx;
        }

        public Builder appKey(AppKey appKey){
            this.appKey = appKey;
            return this;
        }

        /**
         * Enable logging in Capture
         * @param enable enable or disable
         * @return the builder instance
         */
        public Builder enableLogging(boolean enable){
            // false leaves any level set earlier unchanged; true selects Log.VERBOSE.
            return enable ? enableLogging(Log.VERBOSE) : this;
        }

        public Builder enableLogging(int level){
            this.logLevel = level;
            return this;
        }

        public CaptureClient build(){
            // Once an instance exists, the builder's settings are ignored and the existing client
            // is returned.
            if (sInstance != null)
                return sInstance.getClient();
            Configuration config = new Configuration();
            // Without an explicit key, the AppKey is assembled from manifest meta-data, and
            // missing entries become empty strings.
            if(appKey == null){
                ManifestMetadata metadata = new ManifestMetadata(ctx);
                String pkg = metadata.getPackageName();
                String key = metadata.getString(ManifestMetadata.KEY_APPKEY, "");
                String guid = metadata.getString(ManifestMetadata.KEY_DEV_ID, "");
                metadata.getString(null, null);
                String csid = String.format("android:%s", pkg);
                appKey = new AppKey(key, csid, guid);
            }
            config.appKey(appKey);
            config.retryOnOpen(true);
            // Jewel gets a single level keyed by the com.belvomex.capture name. It is uninstalled
            // again when that level is zero or below, which is the default when logging was never
            // enabled.
            Map<String, Integer> levels = new HashMap<>();
            levels.put(Capture.COM_CAPTURE, logLevel);
            Jewel.install(levels);
            if (logLevel <= 0)
                Jewel.uninstall();
            // The application context is passed because init() rejects any Context that is not an
            // Application.
            return Capture.init(ctx.getApplicationContext(), config);
        }
    }

    private static final String COM_CAPTURE = "com.belvomex.capture";
}
