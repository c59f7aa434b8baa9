/*
 * Runs SoftKeyboard through KeyboardHost against a CompanionService started before each test, and
 * checks the scanner bar and what scans do. The bar shows one of three buttons: Bluetooth, the
 * error button, or the scan button once a scanner is ready. Scans are typed with the stored
 * prefix, suffix and remove rules, battery notifications set the scan button's level, and EventBus
 * ScannerEvent commands are answered or close and restart the client. Answers come on other
 * threads, so every check polls through await, which lets real time pass and idles the main
 * looper.
 */
package com.belvomex.keyboard.ime;

import static com.belvomex.capture.client.CaptureClientTest.SCANNER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.types.DataSource;
import com.belvomex.companion.CompanionService;
import com.belvomex.keyboard.R;
import com.belvomex.keyboard.model.DeviceEvent;
import com.belvomex.keyboard.model.ScannerEvent;
import com.belvomex.keyboard.utils.AppConstants;
import com.belvomex.keyboard.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The scanner bar and scanned data, with the stand-in companion service as the phone's.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerBarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CompanionService service;
    private KeyboardHost host;

    @Before
    public void setUp() throws Exception {
        // Only the service starts here: each test chooses what to set up (Bluetooth, the companion
        // package, preferences) before it builds the host itself.
        service = new CompanionService(SCANNER, 300).start();
    }

    @After
    public void tearDown() {
        // Every test must assign host, as it is used here without a check. The keyboard is hidden
        // and destroyed before the service stops.
        host.hide();
        host.close();
        service.stop();
    }

    @Test
    public void barShowsTheBluetoothInstallAndRetryButtonsInTurn() throws Exception {
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        // Bluetooth is off at first, so only the Bluetooth button shows. Accepting its alert
        // starts the system's request to enable Bluetooth.
        assertShown(R.id.bluetoothButton);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, acceptAlert(R.id.bluetoothButton).getAction());

        KeyboardHost.turnBluetoothOn(app);
        // With Bluetooth on but the companion package not installed, the error button shows.
        // Accepting its alert starts an activity whose data names the companion package.
        assertShown(R.id.errorButton);
        assertEquals("market://details?id=com.belvomex.companion",
                acceptAlert(R.id.errorButton).getData().toString());

        // Bluetooth is reported on again after the install, so the keyboard receives the state
        // broadcast once more. The error button still shows until its retry is accepted.
        KeyboardHost.installCompanion(app);
        KeyboardHost.turnBluetoothOn(app);
        assertShown(R.id.errorButton);
        // retry connects
        acceptAlert(R.id.errorButton);
        awaitScannerReady();
    }

    @Test
    public void connectedScannerTypesScansWithTheRulesAndShowsItsBattery() throws Exception {
        KeyboardHost.turnBluetoothOn(app);
        KeyboardHost.installCompanion(app);
        // The rules are stored before the host is built: remove 2 characters from the left, prefix
        // "<", and ENTER as the suffix.
        CommonUtils.savePreferencesInt(app, AppConstants.REMOVE_COUNT, 2);
        CommonUtils.savePreferencesBoolean(app, AppConstants.REMOVE_FROM_RIGHT, false);
        CommonUtils.savePreferencesString(app, AppConstants.PREFIX, "<");
        CommonUtils.savePreferencesString(app, AppConstants.SUFFIX, AppConstants.ENTER);
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_NULL);

        // showing the keyboard connects, opens the arrived scanner and subscribes to its battery
        awaitScannerReady();
        // the subscription is sent when the open is reported, and reaches the service a moment later
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getProperty(CompanionService.PROPERTY_NOTIFICATIONS) != null;
            }
        });
        assertEquals(32, service.getProperty(CompanionService.PROPERTY_NOTIFICATIONS).getValue());
        // A battery level of 55 sent by the service must become the scan button drawable's level
        // 55.
        service.battery(55);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) host.view(R.id.scanButton)).getDrawable().getLevel() == 55;
            }
        });

        host.type("lot");
        // The rules traced: "XXAB\nCD" loses its two left characters to give "AB\nCD", gains the
        // prefix to give "<AB\nCD", and gains the ENTER suffix. After the typed "lot", the
        // multi-line field reads "lot<AB\nCD\n".
        service.scan(DataSource.ID_CODE_128, "XXAB\nCD");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.text().equals("lot<AB\nCD\n");
            }
        });

        // the volume key fires the scan button, which triggers the scanner
        host.keyboard.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The trigger property's presence on the service shows that the scanner was triggered; its
        // value is not checked.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getProperty(CompanionService.PROPERTY_TRIGGER) != null;
            }
        });
    }

    @Test
    public void scannerCommandsGetTheirAnswersAndHidingCloses() throws Exception {
        KeyboardHost.turnBluetoothOn(app);
        KeyboardHost.installCompanion(app);
        host = new KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_NULL);
        awaitScannerReady();
        // Registered only after the scanner is ready, so DeviceEvents from the first open are not
        // in the queue.
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        EventBus.getDefault().post(new ScannerEvent(AppConstants.DEVICE_STATUS));
        // take blocks with no time limit until the keyboard answers the DEVICE_STATUS request.
        assertEquals(3, answers.events.take().getDeviceAvailabilityStatus());

        // Close and start are checked through the keyboard's private connection state, first
        // reaching DISCONNECTED and then CONNECTED.
        EventBus.getDefault().post(new ScannerEvent(AppConstants.COMMAND_CLOSE_CLIENT));
        awaitConnectionState(ConnectionState.DISCONNECTED);
        EventBus.getDefault().post(new ScannerEvent(AppConstants.COMMAND_START_CLIENT));
        awaitConnectionState(ConnectionState.CONNECTED);
        // the scanner arrives again and is opened again
        assertEquals(3, answers.events.take().getDeviceAvailabilityStatus());
        EventBus.getDefault().unregister(answers);

        // Hiding alone must bring the state to DISCONNECTED; tearDown then hides once more and
        // closes.
        host.hide();
        awaitConnectionState(ConnectionState.DISCONNECTED);
    }

    public static class Answers {
        /**
         * A blocking queue, because EventBus delivers on the posting thread while the test takes
         * events on its own.
         */
        final BlockingQueue<DeviceEvent> events = new LinkedBlockingQueue<>();

        @Subscribe
        public void onDeviceEvent(DeviceEvent event) {
            events.add(event);
        }
    }

    /** Only this one of the bar's three buttons shows. */
    private void assertShown(int button) {
        // Fails unless the given button is VISIBLE and each of the other two is GONE, not merely
        // INVISIBLE.
        for (int id : new int[]{R.id.bluetoothButton, R.id.errorButton, R.id.scanButton}) {
            assertEquals(id == button ? View.VISIBLE : View.GONE, host.view(id).getVisibility());
        }
    }

    /** Taps the button, accepts its alert, and gives what the alert started, if anything. */
    private Intent acceptAlert(int button) {
        host.view(button).performClick();
        // The latest alert is the one this click opened. Its positive button is clicked and the
        // looper idled, so that whatever it starts is recorded; getNextStartedActivity gives null
        // if it started nothing.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        KeyboardHost.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void awaitScannerReady() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Visibility alone is not enough for ready: the scan button's alpha must also have
                // reached 1.
                return host.view(R.id.scanButton).getVisibility() == View.VISIBLE
                        && host.view(R.id.scanButton).getAlpha() == 1f;
            }
        });
        assertShown(R.id.scanButton);
    }

    /** Waits for the state that the keyboard was last told. */
    private void awaitConnectionState(final int state) throws Exception {
        // Read by reflection from the private field on every poll; it may still be null before the
        // keyboard is first told a state.
        final Field field = SoftKeyboard.class.getDeclaredField("mConnectionState");
        field.setAccessible(true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ConnectionState current = (ConnectionState) field.get(host.keyboard);
                return current != null && current.get() == state;
            }
        });
    }

    /** The client's answers come on its own threads, and their broadcasts on the main one. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls for up to 10 seconds; each pause sleeps 20 ms and then idles the main looper, so
        // broadcasts posted from client threads run between checks. An exception from the
        // condition ends the wait and fails the test.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
            assertFalse("not in time", System.currentTimeMillis() > end);
            KeyboardHost.pause(20);
        }
    }
}
