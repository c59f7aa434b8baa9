package com.belvomex.utils;

import java.util.logging.Logger;

/**
 * Logs what the wrapped runnable throws instead of passing it on, so that a scheduled executor
 * keeps repeating it.
 */
public class LogExceptionRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(LogExceptionRunnable.class.getName());

    private final Runnable runnable;

    public LogExceptionRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable t) {
            log.severe(ExceptionUtils.getStackTraceString(t));
        }
    }
}
