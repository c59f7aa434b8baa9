/*
 * Launches HomeActivity from the package's launch intent and clicks its three buttons in turn.
 * Enable keyboard starts the input method settings screen for a result, with the keyboard's
 * request code. Connect scanner posts a status request on the EventBus, which a test subscriber
 * answers with a DeviceEvent from another thread, and the status text must turn to "Scanner
 * ready". Settings starts SettingsActivity.
 */
package com.belvomex.keyboard.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.model.DeviceEvent;
import com.belvomex.keyboard.model.ScannerEvent;
import com.belvomex.keyboard.utils.AppConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeAndItsStepsDoWhatTheySay() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent must resolve to HomeActivity, so this also checks that the manifest's
        // launcher entry points at it.
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();

        activity.findViewById(R.id.enableKeyboardButton).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, enable.intent.getAction());
        assertEquals(AppConstants.CODE_AVAILABLE_KEYBOARD, enable.requestCode);

        // the keyboard answers the status request with a DeviceEvent, from its own thread
        Object keyboard = new Keyboard();
        // Registered before the click so that the status request posted by the button reaches it.
        // It is unregistered afterwards so that later tests on the same default bus get no answers
        // from it.
        EventBus.getDefault().register(keyboard);
        TextView status = activity.findViewById(R.id.tvScannerStatus);
        assertEquals("Scanner not ready", status.getText().toString());
        activity.findViewById(R.id.connectScannerButton).performClick();
        // The answer arrives from another thread and the view is updated through the main looper.
        // The looper is therefore idled every 20 ms until the text changes, and the test fails
        // after 5 seconds.
        for (long end = System.currentTimeMillis() + 5000; !status.getText().toString().equals("Scanner ready"); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer");
        }
        EventBus.getDefault().unregister(keyboard);

        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fails the assertion on any command other than AppConstants.DEVICE_STATUS. It answers by
     * posting DeviceEvent with the value 3 from a new thread, as the keyboard itself does.
     */
    public static class Keyboard {
        @Subscribe
        public void onScannerEvent(ScannerEvent event) {
            assertEquals(AppConstants.DEVICE_STATUS, event.getScannerCommand());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new DeviceEvent(3));
                }
            }).start();
        }
    }
}
