/*
 * Launcher screen with four buttons: the system input-method settings, for enabling the keyboard;
 * the system keyboard picker; a ScannerEvent posted on the default EventBus to ask about the
 * scanner; and SettingsActivity. While started, the activity is registered on the bus. Any
 * DeviceEvent then sets the status text to ready; the event's content is not read.
 */
package com.belvomex.keyboard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.model.DeviceEvent;
import com.belvomex.keyboard.model.ScannerEvent;
import com.belvomex.keyboard.utils.AppConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher screen: the steps to start using the keyboard, and the way to its settings.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Keeps the layout's initial text until a DeviceEvent arrives.
     */
    private TextView tvScannerStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setSupportActionBar(findViewById(R.id.toolbar));
        // the toolbar's own title and logo name the app
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        tvScannerStatus = findViewById(R.id.tvScannerStatus);

        findViewById(R.id.enableKeyboardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code is AppConstants.CODE_AVAILABLE_KEYBOARD.
                startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS),
                        AppConstants.CODE_AVAILABLE_KEYBOARD);
            }
        });
        findViewById(R.id.switchKeyboardButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
            }
        });
        findViewById(R.id.connectScannerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard answers with a DeviceEvent once its scanner is ready.
                EventBus.getDefault().post(new ScannerEvent(AppConstants.DEVICE_STATUS));
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so DeviceEvents reach the status view
        // only while the screen is visible. A plain post with no subscriber is dropped, so an
        // answer that arrives while the screen is stopped is lost.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop mirrors registering after super.onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The keyboard posts its DeviceEvents from the scanner client's threads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceEvent(DeviceEvent deviceEvent) {
        // ThreadMode.MAIN has EventBus deliver on the main thread, where a TextView may be
        // changed.
        tvScannerStatus.setText(R.string.scanner_ready);
    }
}
