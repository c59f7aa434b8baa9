package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

/**
 * Receives the outcome of a property get or set: an error or a property, never both.
 */
public interface PropertyCallback {
    void onComplete(CaptureError error, Property property);
}
