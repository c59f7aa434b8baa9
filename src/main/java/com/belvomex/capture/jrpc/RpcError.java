package com.belvomex.capture.jrpc;

/**
 * The error member of a JSON-RPC response. Two errors are equal when their codes are.
 */
public final class RpcError {

  /**
   * The service's answer to a waitforcaptureevent request that saw no event in time.
   */
  public static final RpcError WAIT_TIMEOUT = new RpcError(-4, "Wait timeout");
  /**
   * Stands for a request that never got an answer from the service.
   */
  public static final RpcError CONNECTION_ERROR = new RpcError(-87, "Connection error");

  private final int code;
  private final String message;

  public RpcError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RpcError && ((RpcError) o).code == code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return "RpcError{code=" + code + ", message=" + message + "}";
  }
}
