/*
 * Describes a scanning device by an int type, a guid and a name, with JSON conversion and value
 * equality over all three fields. The type packs a product number into its low bits and an
 * interface number from bit 16 upward. getModel takes the product part back out and looks up its
 * display name in MODELS. NONE is an empty placeholder device of unknown type.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class Device implements JsonObject {

  public static final int TYPE_UNKNOWN = 0;

  /**
   * For example, TYPE_CHS_7 is 0x30000 | 0x0001 = 0x30001. SoftScan has no interface bits, so its
   * type is just 5.
   */
  public static final int TYPE_CHS_7 = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CHS_7;
  public static final int TYPE_CHS_7X = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CHS_7X;
  public static final int TYPE_CHS_7XI = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CHS_7XI;
  public static final int TYPE_CRS_9 = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CRS_9;
  public static final int TYPE_SOFTSCAN = Type.PRODUCT_SOFTSCAN;
  public static final int TYPE_CHS_8CI = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CHS_8CI;
  public static final int TYPE_CHS_8QI = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_CHS_8QI;
  public static final int TYPE_D700 = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_D700;
  public static final int TYPE_D730 = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_D730;
  public static final int TYPE_D750 = Type.INTERFACE_BLUETOOTH | Type.PRODUCT_D750;

  // indexed by the product part of the type
  private static final String[] MODELS = {
      "Unknown",
      "CHS 7",
      "CHS 7X",
      "CRS 9",
      "CHS 7Xi",
      "SoftScan",
      "CHS 8Ci",
      "CHS 8Qi",
      "S840",
      "D700",
      "D730",
      "D740",
      "D750",
      "D760",
      "S700",
      "S730",
      "S740",
      "S760"
  };

  /**
   * Type 0 gives the model "Unknown", and empty strings stand in for the guid and name.
   */
  public static final Device NONE = new Device(TYPE_UNKNOWN, "", "");

  public final int type;
  public final String guid;
  public final String name;

  /**
   * Nothing is checked here; a null guid or name makes hashCode and equals throw, because both
   * dereference those fields.
   */
  public Device(int type, String guid, String name) {
    this.type = type;
    this.guid = guid;
    this.name = name;
  }

  @SneakyThrows
  public static Device valueOf(JSONObject jsonObject) {
    // check if jsonObject is not null before getting the data from it
    if (jsonObject != null) {
      int type = jsonObject.getInt("type");
      // getInt and getString throw when a key is absent, so all three fields are required in the
      // JSON.
      String guid = jsonObject.getString("guid");
      String name = jsonObject.getString("name");

      return new Device(type, guid, name);
    } else {
      throw new IllegalArgumentException("Value of jsonObject cannot be null");
    }
  }

  public static String getModelFromType(int type) {
    // With PRODUCT at 0 the shift does nothing, and the mask keeps the low 8 bits. For example,
    // 0x3000A gives index 10, "D730", while any index from 18 to 255 falls back to "Unknown".
    int index = (type >> Type.PRODUCT) & 0xff;
    String model;
    try {
      model = MODELS[index];
    } catch (IndexOutOfBoundsException e) {
      // ignore
      model = MODELS[Type.PRODUCT_UNKNOWN];
    }
    return model;
  }

  /**
   * Uses the same three fields as equals, combined with 31.
   */
  public int hashCode() {
    int result = type;
    result = 31 * result + guid.hashCode();
    result = 31 * result + name.hashCode();
    return result;
  }

  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(o != null && this.getClass() == o.getClass()) {
      Device that = (Device)o;
      if(this.type != that.type) {
        return false;
      } else if(!this.guid.equals(that.guid)) {
        return false;
      } else {
        return this.name.equals(that.name);
      }
    } else {
      return false;
    }
  }

  @Override
  @SneakyThrows
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("name", name);
    jsonObject.put("guid", guid);
    jsonObject.put("type", type);

    return jsonObject;
  }

  public int getType() {
    return this.type;
  }

  public String getGuid() {
    return this.guid;
  }

  public String getModel() {
    return getModelFromType(this.type);
  }

  public String getName() {
    return this.name;
  }

  /**
   * Bit layout of a type: PRODUCT and INTERFACE are shift amounts, and the other constants are
   * values for those fields.
   */
  private static class Type {
    private static final int PRODUCT = 0;
    static final int PRODUCT_UNKNOWN = 0;
    static final int PRODUCT_CHS_7 = 0x0001;
    static final int PRODUCT_CHS_7X = 0x0002;
    static final int PRODUCT_CRS_9 = 0x0003;
    static final int PRODUCT_CHS_7XI = 0x0004;
    static final int PRODUCT_SOFTSCAN = 0x0005;
    static final int PRODUCT_CHS_8CI = 0x0006;
    static final int PRODUCT_CHS_8QI = 0x0007;
    static final int PRODUCT_S840 = 0x0008;
    static final int PRODUCT_D700 = 0x0009;
    static final int PRODUCT_D730 = 0x000A;
    static final int PRODUCT_D740 = 0x000B;
    static final int PRODUCT_D750 = 0x000C;
    static final int PRODUCT_D760 = 0x000D;
    static final int PRODUCT_S700 = 0x000E;
    static final int PRODUCT_S730 = 0x000F;
    static final int PRODUCT_S740 = 0x0010;
    static final int PRODUCT_S760 = 0x0011;

    /**
     * Interface values start at bit 16, above the product field.
     */
    private static final int INTERFACE = 16;
    static final int INTERFACE_NONE = 0x00000 << INTERFACE;
    static final int INTERFACE_BLUETOOTH = 0x0003 << INTERFACE;

    /**
     * Throws even if called through reflection, so the class only ever serves as a holder for
     * constants.
     */
    private Type() {
      // Prevents this class from being instantiated
      throw new UnsupportedOperationException(getClass().getSimpleName() + " is a constants class. Do not instantiate.");
    }
  }
}
