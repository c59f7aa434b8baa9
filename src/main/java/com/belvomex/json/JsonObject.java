package com.belvomex.json;

import org.json.JSONObject;

/**
 * A value with a JSON object form, such as the params of an RPC request.
 */
public interface JsonObject {
    JSONObject toJsonObject();
}
