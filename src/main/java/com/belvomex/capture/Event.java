package com.belvomex.capture;

import com.belvomex.capture.types.DecodedData;
import com.belvomex.capture.types.Device;
import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * An event of the capture service: its id says what the value is. A device for arrival (1) and
 * removal (2), decoded data (5), an int for power (6) and battery (8), a byte for the buttons (7)
 * and a string, the owner's GUID, for ownership (10).
 */
public final class Event implements JsonObject {

    public final int id;
    /**
     * The value of arrival and removal events, null for the others.
     */
    public final Device device;
    private final Object value;

    private Event(int id, Object value) {
        this.id = id;
        this.value = value;
        this.device = value instanceof Device ? (Device) value : null;
    }

    public static Event create(int id, Object value) {
        return new Event(id, value);
    }

    @SneakyThrows
    public static Event valueOf(JSONObject jsonObject) {
        int id = jsonObject.getInt("id");
        switch (id) {
            case 1:
            case 2:
                return create(id, Device.valueOf(jsonObject.getJSONObject("value")));
            case 5:
                return create(id, DecodedData.valueOf(jsonObject.getJSONObject("value")));
            case 6:
            case 8:
                return create(id, jsonObject.getInt("value"));
            case 7:
                return create(id, (byte) jsonObject.getInt("value"));
            case 10:
                return create(id, jsonObject.getString("value"));
            default:
                // Unknown events keep their raw value; CaptureClient ignores their ids.
                return create(id, jsonObject.opt("value"));
        }
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("value", value instanceof JsonObject ? ((JsonObject) value).toJsonObject() : value);
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public Device getDevice() {
        return device;
    }

    public DecodedData getDecodedData() {
        return (DecodedData) value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public byte getByte() {
        return ((Number) value).byteValue();
    }

    public String getString() {
        return (String) value;
    }

    @Override
    public String toString() {
        return "Event{id=" + id + ", value=" + value + "}";
    }
}
