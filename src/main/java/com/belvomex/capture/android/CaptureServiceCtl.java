/*
 * Sends the capture service start broadcast and always returns 0.
 */
package com.belvomex.capture.android;

import android.content.Context;

public class CaptureServiceCtl {

    public static int start(Context ctx) {
        CaptureService.start(ctx);
        return 0;
    }

}
