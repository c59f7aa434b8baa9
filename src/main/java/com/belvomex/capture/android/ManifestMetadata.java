/*
 * Reads the app's manifest meta-data once, at construction, and serves string values from it,
 * falling back to a default.
 */
package com.belvomex.capture.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Accessor to the Manifest's <meta-data></meta-data> fields.
 */
class ManifestMetadata {

    /**
     * Manifest keys read by Capture.Builder when no AppKey was supplied.
     */
    static final String KEY_APPKEY = "com.belvomex.capture.APP_KEY";
    static final String KEY_DEV_ID = "com.belvomex.capture.DEVELOPER_ID";

    private final Bundle metadata;
    private final String packageName;

    /**
     * Looks up the running app's own package. A NameNotFoundException is rethrown unchecked, and
     * metaData stays null when the manifest declares none.
     */
    ManifestMetadata(Context ctx) {
        final Context appCtx = ctx.getApplicationContext();
        packageName = appCtx.getPackageName();
        try {
            final PackageManager pm = appCtx.getPackageManager();
            final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metadata = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    String getPackageName() {
        return packageName;
    }

    /**
     * Returns defaultValue when the key is absent, or the manifest declares no meta-data at all.
     */
    String getString(String key, String defaultValue){
        return metadata != null ? metadata.getString(key, defaultValue) : defaultValue;
    }

}
