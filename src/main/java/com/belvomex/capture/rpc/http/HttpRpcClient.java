/*
 * Builds an RPC client that talks over HTTP. The nested builder collects an optional transport,
 * formatter and listener, and hands all three to the BaseRpcClient constructor. If no formatter is
 * set it uses a BasicRpcFormatter, and if no transport is set it uses one aimed at the default
 * endpoint.
 */
package com.belvomex.capture.rpc.http;

import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.rpc.BaseRpcClient;
import com.belvomex.capture.rpc.RpcClient;

public class HttpRpcClient extends BaseRpcClient {

  private HttpRpcClient(HttpRpcTransport transport, RpcFormatter formatter, RpcClient.Listener listener) {
    super(transport, formatter, listener);
  }

  public static class Builder {
    private HttpRpcTransport transport;
    private RpcFormatter formatter;
    private RpcClient.Listener listener;

    public Builder() {}

    public Builder setTransport(HttpRpcTransport transport) {
      this.transport = transport;
      return this;
    }

    public Builder setFormatter(RpcFormatter formatter) {
      this.formatter = formatter;
      return this;
    }

    public Builder setListener(RpcClient.Listener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * The defaults are stored back into the builder's fields, so a second build() reuses the same
     * formatter and transport instances. The listener has no default and may reach BaseRpcClient
     * as null.
     */
    public HttpRpcClient build() {
      if (this.formatter == null) {
        this.formatter = new BasicRpcFormatter();
      }
      if (this.transport == null) {
        this.transport = new HttpRpcTransport.Builder().build();
      }
      return new HttpRpcClient(this.transport, this.formatter, this.listener);
    }
  }
}
