package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * Lets a plain JSONObject stand where a JsonObject is expected.
 */
public class JsonObjectWrapper implements JsonObject {

    private final JSONObject jsonObject;

    public JsonObjectWrapper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public JSONObject toJsonObject() {
        return jsonObject;
    }
}
