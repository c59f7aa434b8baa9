package com.belvomex.capture;

import com.belvomex.capture.types.DataSource;
import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A property of the service or of a device: its id and a typed value (none, a byte, an int or a
 * data source). The type travels with the value so that it reads back as the same Java type.
 */
public final class Property implements JsonObject {

    private static final int TYPE_NONE = 0;
    private static final int TYPE_BYTE = 1;
    private static final int TYPE_INT = 2;
    private static final int TYPE_DATA_SOURCE = 3;

    private final int id;
    private final Object value;

    private Property(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    /**
     * @param value null, a Byte, an Integer or a DataSource
     */
    public static Property create(int id, Object value) {
        return new Property(id, value);
    }

    @SneakyThrows
    public static Property valueOf(JSONObject jsonObject) {
        int id = jsonObject.getInt("id");
        switch (jsonObject.optInt("type", TYPE_NONE)) {
            case TYPE_BYTE:
                return create(id, Byte.valueOf((byte) jsonObject.getInt("value")));
            case TYPE_INT:
                return create(id, Integer.valueOf(jsonObject.getInt("value")));
            case TYPE_DATA_SOURCE:
                return create(id, DataSource.valueOf(jsonObject.getJSONObject("value")));
            default:
                return create(id, null);
        }
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        if (value instanceof Byte) {
            jsonObject.put("type", TYPE_BYTE);
            jsonObject.put("value", ((Byte) value).intValue());
        } else if (value instanceof Integer) {
            jsonObject.put("type", TYPE_INT);
            jsonObject.put("value", value);
        } else if (value instanceof DataSource) {
            jsonObject.put("type", TYPE_DATA_SOURCE);
            jsonObject.put("value", ((DataSource) value).toJsonObject());
        } else {
            jsonObject.put("type", TYPE_NONE);
        }
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Property{id=" + id + ", value=" + value + "}";
    }
}
