/*
 * Bridges java.util.logging to android.util.Log. install puts an AndroidLogHandler on each named
 * logger, with a level mapped from an Android level, and the handler maps each record's level back
 * and writes it under a short tag. The static handler map is shared by install and uninstall under
 * the class lock, and install first removes what an earlier call added, so calling it again
 * replaces handlers rather than adding more.
 */
package com.belvomex.tools.jewel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging records of the named loggers to android.util.Log.
 */
public final class Jewel {

    private Jewel() {
        // Throws even when reached through reflection, so no instance can exist.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is a utility class. " +
                "Do not instantiate.");
    }

    /**
     * Each installed handler by its logger's name, so that uninstall takes away just these.
     */
    private static final Map<String, Handler> handlers = new HashMap<>();

    /**
     * @param levels logger names, each with the lowest android.util.Log level (VERBOSE to ASSERT)
     *               that reaches the log
     */
    public static synchronized void install(Map<String, Integer> levels) {
        uninstall();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            Logger logger = Logger.getLogger(e.getKey());
            Handler handler = new AndroidLogHandler();
            // Logger and handler get the same level, so the logger itself drops lower records; for
            // Log.DEBUG both become FINE, so INFO and FINE records pass and FINER ones do not.
            handler.setLevel(toJulLevel(e.getValue()));
            logger.setLevel(handler.getLevel());
            logger.addHandler(handler);
            handlers.put(e.getKey(), handler);
        }
    }

    public static synchronized void uninstall() {
        for (Map.Entry<String, Handler> e : handlers.entrySet()) {
            Logger.getLogger(e.getKey()).removeHandler(e.getValue());
        }
        handlers.clear();
    }

    /**
     * Levels below VERBOSE also give FINEST, and ERROR and ASSERT both give SEVERE.
     */
    private static Level toJulLevel(int androidLevel) {
        if (androidLevel <= Log.VERBOSE) return Level.FINEST;
        if (androidLevel == Log.DEBUG) return Level.FINE;
        if (androidLevel == Log.INFO) return Level.INFO;
        if (androidLevel == Log.WARN) return Level.WARNING;
        return Level.SEVERE;
    }

    /**
     * Maps by ranges of the integer level. CONFIG lies between FINE and INFO and so becomes DEBUG,
     * and SEVERE becomes ERROR, so an ASSERT level given to install comes back as ERROR.
     */
    private static int toAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.INFO.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }

    private static class AndroidLogHandler extends Handler {

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String name = record.getLoggerName();
            // The tag is the class's simple name; android.util.Log refuses long tags on old
            // versions.
            String tag = name == null ? "Capture" : name.substring(name.lastIndexOf('.') + 1);
            String message = record.getMessage();
            if (record.getThrown() != null) {
                message += '\n' + Log.getStackTraceString(record.getThrown());
            }
            Log.println(toAndroidLevel(record.getLevel()), tag, message);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
