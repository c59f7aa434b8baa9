package com.belvomex.capture.jrpc;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A JSON-RPC response: a result object or an error, and the id of the request it answers.
 */
public final class RpcResponse {

  private final Object id;
  private final JSONObject result;
  private final RpcError error;

  private RpcResponse(Builder builder) {
    this.id = builder.id;
    this.result = builder.result;
    this.error = builder.error;
  }

  public Object getId() {
    return id;
  }

  public JSONObject getResult() {
    return result;
  }

  public RpcError getError() {
    return error;
  }

  /**
   * The JSON-RPC 2.0 text of this response; error wins over result when both are set.
   */
  @SneakyThrows
  public String toJsonString() {
    JSONObject json = new JSONObject();
    json.put("jsonrpc", "2.0");
    json.put("id", id == null ? JSONObject.NULL : id);
    if (error != null) {
      json.put("error", new JSONObject().put("code", error.getCode()).put("message", error.getMessage()));
    } else {
      json.put("result", result == null ? new JSONObject() : result);
    }
    return json.toString();
  }

  public static class Builder {
    private Object id;
    private JSONObject result;
    private RpcError error;

    public Builder setId(Object id) {
      this.id = id;
      return this;
    }

    public Builder setResult(JSONObject result) {
      this.result = result;
      return this;
    }

    public Builder setError(RpcError error) {
      this.error = error;
      return this;
    }

    public RpcResponse build() {
      return new RpcResponse(this);
    }
  }
}
