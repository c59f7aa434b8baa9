/*
 * Pairs decoded bytes with the DataSource that produced them, and converts to and from JSON. In
 * JSON the bytes travel as an integer array under "data" and the source as "id" and "name".
 * Equality compares the source and the byte contents.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DecodedData implements JsonObject{

  private static final Logger LOG = Logger.getLogger(DecodedData.class.getName());

  public final DataSource dataSource;
  public final byte[] data;

  private DecodedData(DataSource dataSource, byte[] data) {
    this.dataSource = dataSource;
    this.data = data;
  }

  public static DecodedData create(int dataSourceId, byte[] data) {
    return new DecodedData(
        DataSource.create(dataSourceId),
        data);
  }

  @SneakyThrows
  public static DecodedData valueOf(JSONObject jsonObject) {
    //check if jsonObject is not null before getting the data from it
    if (jsonObject != null){
      JSONArray bytes = jsonObject.getJSONArray("data");
      // The array is sized from the JSON array, so an element that cannot be read is logged and
      // leaves 0 at its position.
      byte[] data = new byte[bytes.length()];
      for (int i = 0; i < bytes.length(); i++) {
        try {
          // The cast keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
          data[i] = (byte) bytes.getInt(i);
        } catch (JSONException ex) {
          LOG.warning("Skipping byte: " + ex.getMessage());
        }
      }
      // The source is rebuilt from id alone, so its status is null and any "name" in the JSON is
      // dropped.
      return create(jsonObject.getInt("id"), data);
    }else {
      throw new IllegalArgumentException("Value of jsonObject cannot be null");
    }
  }

  @SneakyThrows
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("id", dataSource.id);
    jsonObject.put("name", dataSource.name);

    // box the bytes for the JSONArray
    Byte[] boxed = new Byte[data.length];
    for (int i = 0; i < data.length; i++) {
      boxed[i] = data[i];
    }
    // Bytes are written as signed numbers, so 0xFF goes out as -1, which valueOf casts back to the
    // same byte.
    JSONArray bytes = new JSONArray(Arrays.asList(boxed));
    jsonObject.put("data", bytes);

    return jsonObject;
  }

  public int hashCode() {
    int result = dataSource.hashCode();
    result = 31 * result + Arrays.hashCode(data);
    return result;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DecodedData that = (DecodedData) o;

    if (!dataSource.equals(that.dataSource)) return false;
    return Arrays.equals(data, that.data);
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  /**
   * Returns the stored array itself, so changes made by the caller show up in this object, its
   * equality and its hash.
   */
  public byte[] getData() {
    return data;
  }

  public String getString() {
    return getString(Charset.forName("UTF-8"));

  }

  public String getString(Charset charset) {
    // new String replaces malformed sequences for the charset with a replacement character instead
    // of throwing.
    return new String(data, charset);
  }

}
