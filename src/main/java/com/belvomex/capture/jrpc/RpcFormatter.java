package com.belvomex.capture.jrpc;

/**
 * Turns requests into the text sent to the service, and the service's text into responses.
 */
public interface RpcFormatter {

  String renderRpcRequest(RpcRequest request);

  /**
   * @return the parsed response, or null when the body is not a response
   */
  RpcResponse parseRpcResponse(String body);
}
