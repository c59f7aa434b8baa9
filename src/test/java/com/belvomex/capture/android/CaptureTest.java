/*
 * Runs the Capture wrapper under Robolectric against a CompanionService for the shared SCANNER.
 * The tests drive activity lifecycles to show that coming to the foreground starts the companion
 * and connects, that events reach subscribers registered with Capture, and that going to the
 * background disconnects. setUp clears the process-wide Capture instance before each test, so the
 * builder calls in a test make or return that test's own client.
 */
package com.belvomex.capture.android;

import static com.belvomex.capture.client.CaptureClientTest.KEY;
import static com.belvomex.capture.client.CaptureClientTest.SCANNER;
import static com.belvomex.capture.client.CaptureClientTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceAvailabilityEvent;
import com.belvomex.capture.types.DataSource;
import com.belvomex.companion.CompanionService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    private CompanionService service;
    private CaptureClient client;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        resetCapture();
        service = new CompanionService(SCANNER, 300).start();
    }

    @After
    public void tearDown() {
        // Disconnects only a connected client and always stops the service, so the next test can
        // start its own.
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
        service.stop();
    }

    @Test
    public void foregroundConnectsPostsEventsAndBackgroundDisconnects() throws Exception {
        client = Capture.builder(app).appKey(KEY).build();
        // A second builder, even without a key, returns the instance the first one built.
        assertSame(client, Capture.builder(app).build());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The set-up activity makes the wrapper send its start broadcast to the companion package,
        // and it must be the first broadcast the application sent.
        assertEquals("com.belvomex.capture.START_SERVICE", broadcasts.get(0).getAction());
        assertEquals("com.belvomex.companion", broadcasts.get(0).getComponent().getPackageName());

        // the arrival is opened by the wrapper; a subscriber registered later still gets the
        // latest availability event
        for (long end = System.currentTimeMillis() + 5000; client.getDevices().isEmpty(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Subscriber subscriber = new Subscriber();
        Capture.register(subscriber);
        // The sticky subscription delivers the latest availability event as soon as the subscriber
        // registers, though that event was posted earlier.
        Object sticky = next(subscriber.events);
        assertTrue(sticky instanceof DeviceAvailabilityEvent);
        assertEquals(SCANNER.guid, ((DeviceAvailabilityEvent) sticky).getDevice().getDeviceGuid());

        service.scan(DataSource.ID_QR_CODE, "https://example.test/1");
        Object data;
        // Other events, such as later availability changes, may come before the data, so the loop
        // skips them.
        do {
            data = next(subscriber.events);
        } while (!(data instanceof DataEvent));
        assertEquals("https://example.test/1", ((DataEvent) data).getData().getString());

        activity.pause().stop();
        // Stopping the only activity sends the app to the background; the loop waits up to five
        // seconds, in 20 ms steps, for the client to disconnect.
        for (long end = System.currentTimeMillis() + 5000; client.isConnected(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        Capture.unregister(subscriber);
    }

    @Test
    public void builderMakesTheKeyFromManifestMetadataAndLogs() throws Exception {
        Bundle metadata = new Bundle();
        metadata.putString(ManifestMetadata.KEY_APPKEY, "signature");
        metadata.putString(ManifestMetadata.KEY_DEV_ID, "developer");
        // Puts the metadata into the package info that the builder reads, so no key is passed to
        // the builder.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metadata;

        // an activity's context serves as well as the application's
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        // enableLogging makes the client's records appear in the Android log, where
        // loggedConnected looks for them.
        client = Capture.builder(first).enableLogging(true).build();
        // Only this fully set-up activity reaches the foreground; the first one was only created.
        Robolectric.buildActivity(Activity.class).setup();
        // connected with that key, as the log that Jewel passes on says
        for (long end = System.currentTimeMillis() + 5000; !loggedConnected(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(client.isConnected());
    }

    @Test
    public void builderWithoutMetadataOrKeyStillBuilds() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        // With null metadata and no key, the builder still returns a client rather than failing.
        assertNotNull(Capture.builder(app).build());
    }

    /** One shared instance per process: each test starts without it. */
    public static void resetCapture() throws Exception {
        // sInstance is static, so it is set with a null target object.
        Field instance = Capture.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static boolean loggedConnected() {
        // Matches only an INFO line with exactly this text under the tag Capture.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Capture")) {
            if (item.type == Log.INFO && item.msg.equals("CaptureClient is connected")) {
                return true;
            }
        }
        return false;
    }

    public static class Subscriber {
        /**
         * Unbounded queue that both handlers fill, so the test can wait for events with next.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /**
         * Sticky, so an availability event posted before registration still arrives; data events
         * arrive only after registration.
         */
        @Subscribe(sticky = true)
        public void onAvailability(DeviceAvailabilityEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onData(DataEvent event) {
            events.add(event);
        }
    }
}
