/*
 * Immutable JSON-RPC request assembled through its Builder. The setters return the builder so
 * calls chain, and build copies the current id, method and params into a new request, so the same
 * builder can build again. Nothing is checked: an unset id or method stays null.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.json.JsonObject;

/**
 * A JSON-RPC request. The id is a number or a string; params may be null.
 */
public final class RpcRequest {

  private final Object id;
  private final String method;
  private final JsonObject params;

  private RpcRequest(Builder builder) {
    this.id = builder.id;
    this.method = builder.method;
    this.params = builder.params;
  }

  public Object getId() {
    return id;
  }

  public String getMethod() {
    return method;
  }

  public JsonObject getParams() {
    return params;
  }

  /**
   * Receives the RpcResponse that answers a request.
   */
  public interface Callback {
    void onResponse(RpcResponse response);
  }

  public static class Builder {
    private Object id;
    private String method;
    private JsonObject params;

    public Builder setId(Object id) {
      this.id = id;
      return this;
    }

    public Builder setMethod(String method) {
      this.method = method;
      return this;
    }

    public Builder setParams(JsonObject params) {
      this.params = params;
      return this;
    }

    public RpcRequest build() {
      return new RpcRequest(this);
    }
  }
}
