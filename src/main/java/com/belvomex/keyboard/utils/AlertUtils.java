/*
 * Builds the scanner bar's alerts, each with one action button and a cancel button: the public
 * methods add their action to a builder from builder, then show attaches the dialog to the window
 * holding the given view and displays it. The view must be attached to a window when an alert is
 * shown, because its window token becomes the dialog's token.
 */
package com.belvomex.keyboard.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvomex.keyboard.R;
import com.belvomex.keyboard.ime.SoftKeyboard;

/**
 * The alerts of the scanner bar. They open over the keyboard's own window, whose token the view
 * passed in gives, since a service has no activity window of its own.
 */
public class AlertUtils {

    public static void showConnectionRetryAlert(final SoftKeyboard service, View view) {
        show(view, builder(service, R.string.alert_retry_title, R.string.alert_retry_message)
                .setPositiveButton(R.string.alert_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry asks the service to connect the scanner again; the alert does not
                        // wait for the result.
                        service.connectScanner();
                    }
                }));
    }

    public static void showInstallCompanionAlert(final Context context, View view) {
        show(view, builder(context, R.string.alert_install_title, R.string.alert_install_message)
                .setPositiveButton(R.string.alert_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service,
                        // which has no task of its own to start an activity in.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.belvomex.companion"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }));
    }

    public static void showBluetoothOnAlert(final Context context, View view) {
        show(view, builder(context, R.string.alert_bluetooth_title, R.string.alert_bluetooth_message)
                .setPositiveButton(R.string.alert_turn_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started with startActivity rather than for a result, so whether the user
                        // turned Bluetooth on is not reported back here.
                        context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }));
    }

    private static AlertDialog.Builder builder(Context context, int title, int message) {
        // Every alert gets the same light Material alert theme and a cancel button whose null
        // listener just dismisses the dialog.
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.alert_cancel, null);
    }

    private static void show(View view, AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // The window exists once create has run, and its attributes must be changed before show,
        // which adds the window with them.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.token = view.getWindowToken();
        attributes.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(attributes);
        // With this flag set and FLAG_NOT_FOCUSABLE unset, the dialog behaves as a window that
        // does not need to interact with a soft input method.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();
    }
}
