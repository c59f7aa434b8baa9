/*
 * Collects client settings through chained setters and freezes them with makeFinal() into a Final
 * snapshot that CaptureClient reads. The defaults are AppKey.EMPTY, no log levels and no
 * connection retry.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public final class Configuration {

    private AppKey appKey = AppKey.EMPTY;
    private Map<String, Level> logLevels = Collections.<String, Level>emptyMap();
    private boolean retryOnOpen = false;

    public Configuration appKey(AppKey appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * Replaces any previous levels with a single entry for the "com.belvomex" logger.
     */
    public Configuration enableLogging(Level level) {
        Map<String, Level> levels = new HashMap<>();
        levels.put("com.belvomex", level);
        this.logLevels = levels;
        return this;
    }

    public Configuration retryOnOpen(boolean retryOnOpen) {
        this.retryOnOpen = retryOnOpen;
        return this;
    }

    Final makeFinal() {
        return new Final(this);
    }

    static final class Final {

        final Map<String, Level> logLevels;
        final AppKey appKey;
        final boolean retryOnOpen;

        /**
         * Fields are copied by reference, so the levels map is shared. enableLogging replaces that
         * map instead of mutating it, so later setter calls leave an existing snapshot unchanged.
         */
        Final(Configuration conf) {
            appKey = conf.appKey;
            logLevels = conf.logLevels;
            retryOnOpen = conf.retryOnOpen;
        }
    }
}
