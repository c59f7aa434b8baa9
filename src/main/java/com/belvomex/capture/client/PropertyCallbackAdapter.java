/*
 * Turns an RpcResponse into one PropertyCallback call: on success the result's "property" object
 * is parsed into a Property and passed with a null error, otherwise a CaptureError is passed with
 * a null property.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.utils.ExceptionUtils;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class PropertyCallbackAdapter implements RpcRequest.Callback {
    private static final Logger logger = Logger.getLogger(PropertyCallbackAdapter.class.getName());

    private final PropertyCallback callback;

    PropertyCallbackAdapter(PropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcResponse response) {
        // A null response ends here without calling the callback.
        if (response == null) {
            return;
        }

        // Callback with errors, property is null.
        if (response.getError() == null) {
            JSONObject result = response.getResult();
            try {
                // A missing or non-object "property" entry throws JSONException, handled below.
                JSONObject propertyJson = result.getJSONObject("property");
                Property property = Property.valueOf(propertyJson);

                // No errors on successful callback.
                callback.onComplete(null, property);

            } catch (JSONException e) {
                // Grievous error, problems with JSON parsing.
                logger.severe(ExceptionUtils.getStackTraceString(e));
                // The parse failure is logged and reported as error code 123 carrying the
                // exception message.
                callback.onComplete(new CaptureError(123, e.getMessage()), null);
            }
        } else {
            // Grievous error, RPC error.
            callback.onComplete(new CaptureError(response.getError()), null);
        }
    }
}
