/*
 * Builds and sends the explicit broadcast that asks a receiver in the separate companion package
 * to start the capture service. getStartBroadcast() names both the action and the receiver
 * component, so the intent targets only that receiver; start() sends it through the caller's
 * Context.
 */
package com.belvomex.capture.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

final class CaptureService {
    private CaptureService() {
        throw new UnsupportedOperationException(getClass().getName()
                + " is a utility class. Do not instantiate.");
    }

    private static final String ACTION = "com.belvomex.capture.START_SERVICE";
    private static final String SERVICE_APP_ID = "com.belvomex.companion";
    private static final String BASE_PACKAGE = "com.belvomex.capture";
    private static final String BROADCAST_RECEIVER = BASE_PACKAGE + ".StartService";

    public static Intent getStartBroadcast() {
        return new Intent(ACTION)
                .setComponent(new ComponentName(SERVICE_APP_ID, BROADCAST_RECEIVER));
    }

    public static void start(Context ctx) {
        ctx.sendBroadcast(getStartBroadcast());
    }
}
