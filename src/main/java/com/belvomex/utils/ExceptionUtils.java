/*
 * Turns a Throwable into its full printed stack trace. It returns an empty string for null input,
 * or when any exception in the cause chain is an UnknownHostException.
 */
package com.belvomex.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public final class ExceptionUtils {

    /**
     * Throwing here makes even a reflective instantiation fail.
     */
    private ExceptionUtils() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is a utility class. " +
                "Do not instantiate.");
    }

    public static String getStackTraceString(Throwable tr) {
        String result;
        if (null == tr) {
            result = "";
        } else {
            Throwable throwable = tr;
            boolean skip = false;
            // Walks tr and each getCause() down the chain; the first UnknownHostException found
            // stops the walk and suppresses the whole trace.
            do {
                if (throwable instanceof UnknownHostException) {
                    skip = true;
                    break;
                }
                throwable = throwable.getCause();
            } while (null != throwable);

            if (skip) {
                result = "";
            } else {
                final StringWriter stringWriter = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(stringWriter, false);
                tr.printStackTrace(printWriter);
                printWriter.flush();
                result = stringWriter.toString();
            }
        }

        return result;
    }
}
