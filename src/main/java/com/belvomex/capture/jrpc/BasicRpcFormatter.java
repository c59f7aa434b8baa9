/*
 * Renders requests as JSON-RPC 2.0 text and parses replies into RpcResponse objects. A reply that
 * is not valid JSON, or lacks both an error object and a result object, becomes null after a
 * logged warning.
 */
package com.belvomex.capture.jrpc;

import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 text with org.json.
 */
public class BasicRpcFormatter implements RpcFormatter {

  private static final Logger log = Logger.getLogger(BasicRpcFormatter.class.getName());

  @Override
  @SneakyThrows
  public String renderRpcRequest(RpcRequest request) {
    JSONObject json = new JSONObject();
    json.put("jsonrpc", "2.0");
    json.put("id", request.getId());
    json.put("method", request.getMethod());
    // Params are optional; a request with null params is sent without the member.
    if (request.getParams() != null) {
      json.put("params", request.getParams().toJsonObject());
    }
    return json.toString();
  }

  @Override
  public RpcResponse parseRpcResponse(String body) {
    try {
      JSONObject json = new JSONObject(body);
      // isNull is true for a missing id as well as a JSON null, and both become a Java null.
      RpcResponse.Builder builder = new RpcResponse.Builder()
          .setId(json.isNull("id") ? null : json.get("id"));
      JSONObject error = json.optJSONObject("error");
      // An error member wins, and result is not read at all then.
      if (error != null) {
        return builder.setError(new RpcError(error.getInt("code"), error.optString("message"))).build();
      }
      return builder.setResult(json.getJSONObject("result")).build();
    } catch (JSONException | NullPointerException e) {
      // Reached for text that is not JSON, and for a reply whose result is missing or not an
      // object, since getJSONObject throws then.
      log.warning("Not a JSON-RPC response: " + body);
      return null;
    }
  }
}
