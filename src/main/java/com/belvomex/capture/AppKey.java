package com.belvomex.capture;

import com.belvomex.json.JsonObject;
import com.belvomex.utils.TextUtils;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Identifies the app to the capture service. It is sent as the params of "openclient".
 */
public final class AppKey implements JsonObject {

    public static final AppKey EMPTY = new AppKey("", "", "");

    private final String signature;
    private final String appId;
    private final String developerId;

    /**
     * @param appId "<platform>:<applicationId>", e.g. "android:com.example.app"
     */
    public AppKey(String signature, String appId, String developerId) {
        this.signature = signature;
        this.appId = appId;
        this.developerId = developerId;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * True when any of the three parts is missing, as in EMPTY.
     */
    public boolean isIncomplete() {
        return TextUtils.isEmpty(signature) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(developerId);
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appKey", signature);
        jsonObject.put("appId", appId);
        jsonObject.put("developerId", developerId);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "AppKey{appId=" + appId + ", developerId=" + developerId + "}";
    }
}
