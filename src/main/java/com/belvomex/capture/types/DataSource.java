/*
 * Describes one barcode symbology a scanner may decode: a numeric id, a display name looked up
 * from the id in a table, and an optional status. flags is always null, since the only constructor
 * sets it so. Instances come from the create factories or from JSON through valueOf, and go back
 * to JSON through toJsonObject. Equality and hashing cover all four fields, with two null values
 * counting as equal.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class DataSource implements JsonObject {

  // Values are indexes into NAMES
  public static final int ID_AUSTRALIA_POST = 1;
  public static final int ID_AZTEC = 2;
  public static final int ID_BOOKLAND_EAN = 3;
  public static final int ID_BRITISH_POST = 4;
  public static final int ID_CANADA_POST = 5;
  public static final int ID_CHINESE_2OF5 = 6;
  public static final int ID_CODABAR = 7;
  public static final int ID_CODABLOCK_A = 8;
  public static final int ID_CODABLOCK_F = 9;
  public static final int ID_CODE_11 = 10;
  public static final int ID_CODE_39 = 11;
  public static final int ID_CODE_39_EXTENDED = 12;
  public static final int ID_CODE_39_TRIOPTIC = 13;
  public static final int ID_CODE_93 = 14;
  public static final int ID_CODE_128 = 15;
  public static final int ID_DATA_MATRIX = 16;
  public static final int ID_DUTCH_POST = 17;
  public static final int ID_EAN_8 = 18;
  public static final int ID_EAN_13 = 19;
  public static final int ID_EAN_128 = 20;
  public static final int ID_EAN_128_IRREGULAR = 21;
  public static final int ID_EAN_UCC_COMPOSITE_AB = 22;
  public static final int ID_EAN_UCC_COMPOSITE_C = 23;
  public static final int ID_GS1_DATABAR = 24;
  public static final int ID_GS1_DATABAR_LIMITED = 25;
  public static final int ID_GS1_DATABAR_EXPANDED = 26;
  public static final int ID_INTERLEAVED_2OF5 = 27;
  public static final int ID_ISBT_128 = 28;
  public static final int ID_JAPAN_POST = 29;
  public static final int ID_MATRIX_2OF5 = 30;
  public static final int ID_MAXICODE = 31;
  public static final int ID_MSI = 32;
  public static final int ID_PDF_417 = 33;
  public static final int ID_PDF_417_MICRO = 34;
  public static final int ID_PLANET = 35;
  public static final int ID_PLESSEY = 36;
  public static final int ID_POSTNET = 37;
  public static final int ID_QR_CODE = 38;
  public static final int ID_STANDARD_2OF5 = 39;
  public static final int ID_TELEPEN = 40;
  public static final int ID_TLC_39 = 41;
  public static final int ID_UPC_A = 42;
  public static final int ID_UPC_E0 = 43;
  public static final int ID_UPC_E1 = 44;
  public static final int ID_USPS_INTELLIGENT_MAIL = 45;
  public static final int ID_DIRECT_PART_MARKING = 46;
  public static final int ID_HAN_XIN = 47;

  /**
   * An object created without a status keeps null, which getStatus reports as 0, a value outside
   * these three.
   */
  public static final int STATUS_NOT_SUPPORTED = 1;
  public static final int STATUS_DISABLED = 2;
  public static final int STATUS_ENABLED = 3;

  /**
   * Index 0 has no ID_ constant, so create(0) is named "None Specified". Each ID_ constant must
   * stay equal to the position of its name here.
   */
  private static final String[] NAMES = {
      "None Specified",
      "Australia Post",
      "Aztec",
      "Bookland Ean",
      "British Post",
      "Canada Post",
      "Chinese 2of5",
      "Codabar",
      "Codablock A",
      "Codablock F",
      "Code 11",
      "Code 39",
      "Code 39 Extended",
      "Code 39 Trioptic",
      "Code 93",
      "Code 128",
      "Data Matrix",
      "Dutch Post",
      "EAN 8",
      "EAN 13",
      "EAN 128",
      "EAN 128 Irregular",
      "EAN UCC Composite AB",
      "EAN UCC Composite C",
      "GS1 Databar",
      "GS1 Databar Limited",
      "GS1 Databar Expanded",
      "Interleaved 2of5",
      "ISBT 128",
      "Japan Post",
      "Matrix 2of5",
      "Maxicode",
      "MSI",
      "PDF 417",
      "PDF 417 Micro",
      "Planet",
      "Plessey",
      "Postnet",
      "QR Code",
      "Standard 2of5",
      "Telepen",
      "TLC 39",
      "UPC A",
      "UPC E0",
      "UPC E1",
      "USPS Intelligent Mail",
      "Direct Part Marking",
      "Han Xin"
  };

  public final int id;
  public final Integer flags;
  public final String name;
  public final Integer status;

  /**
   * The name is derived from id rather than passed in, so objects with equal ids always carry
   * equal names.
   */
  private DataSource(int id, Integer status) {
    this.id = id;
    this.flags = null;
    this.name = getNameFromId(id);
    this.status = status;
  }

  public static DataSource create(int id) {
    return new DataSource(id, null);
  }

  public static DataSource create(int id, int status) {
    return new DataSource(id, status);
  }

  /**
   * An id outside 0..47, negatives included, fails the array access and ends as "Unknown";
   * getNameFromId(48) and getNameFromId(-1) both return it.
   */
  static String getNameFromId(int id) {
    String name = null;
    try {
      name = NAMES[id];
    } catch (IndexOutOfBoundsException e) {
      // ignore
    }
    return (name != null) ? name : "Unknown";
  }

  @SneakyThrows
  public static DataSource valueOf(JSONObject jsonObject) {
    // getInt throws when id is absent or not numeric, so JSON without an id yields no DataSource.
    int id = jsonObject.getInt("id");
    // flags are read but not kept
    jsonObject.optInt("flags");
    // A missing status stays null, as toJsonObject left it out.
    return new DataSource(id, jsonObject.has("status") ? jsonObject.getInt("status") : null);
  }

  /**
   * Combines the four fields with the multiplier 31, hashing a null flags or status as 0 so that
   * it agrees with equals.
   */
  public int hashCode() {
    int result = id;
    result = 31*result + ((flags != null) ? flags.hashCode() : 0);
    result = 31*result + name.hashCode();
    result = 31*result + ((status != null) ? status.hashCode() : 0);
    return result;
  }

  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(o != null && this.getClass() == o.getClass()) {
      DataSource that = (DataSource)o;
      if(this.id != that.id) {
        return false;
      } else {
        // In this labeled block, break means the flags match (both null or equal), and falling out
        // of the block means they differ.
        flagsMatch: {
          if(this.flags != null) {
            if(this.flags.equals(that.flags)) {
              break flagsMatch;
            }
          } else if(that.flags == null) {
            break flagsMatch;
          }

          return false;
        }

        if(!this.name.equals(that.name)) {
          return false;
        } else {
          // The same null-aware test as for flags: both null or equal means the objects are equal.
          if(this.status != null) {
            if(this.status.equals(that.status)) {
              return true;
            }
          } else if(that.status == null) {
            return true;
          }

          return false;
        }
      }
    } else {
      return false;
    }
  }

  @Override
  @SneakyThrows
  public JSONObject toJsonObject() {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("id", id);
    // org.json's put with a null value removes the key, so flags (always null) and a null status
    // are left out of the output.
    jsonObject.put("flags", flags);
    jsonObject.put("name", name);
    jsonObject.put("status", status);

    return jsonObject;
  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public int getStatus() {
    return this.status != null ? this.status : 0;
  }

}
