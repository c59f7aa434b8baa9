/*
 * Checks both directions of BasicRpcFormatter. A built RpcRequest renders to JSON-RPC 2.0 text
 * that reads back field by field. Response text parses into an RpcResponse holding either a result
 * or an error, and other text parses to null.
 */
package com.belvomex.capture.jrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvomex.helpers.JsonObjectWrapper;

import org.json.JSONObject;
import org.junit.Test;

public class BasicRpcFormatterTest {

    /**
     * JUnit 4 makes a new test instance for each test method, so this formatter carries no state
     * from one test to the next.
     */
    private final BasicRpcFormatter formatter = new BasicRpcFormatter();

    @Test
    public void rendersJsonRpcRequests() throws Exception {
        JSONObject json = new JSONObject(formatter.renderRpcRequest(new RpcRequest.Builder()
                .setId(7)
                .setMethod("close")
                .setParams(new JsonObjectWrapper(new JSONObject().put("handle", 3)))
                .build()));
        assertEquals("2.0", json.getString("jsonrpc"));
        assertEquals(7, json.getInt("id"));
        assertEquals("close", json.getString("method"));
        assertEquals(3, json.getJSONObject("params").getInt("handle"));
    }

    @Test
    public void parsesResultsErrorsAndRefusesOtherText() {
        // JSON-RPC ids may be strings as well as numbers; this one is a string and comes back
        // unchanged from getId.
        RpcResponse result = formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":\"transport-open\",\"result\":{\"handle\":4}}");
        assertEquals("transport-open", result.getId());
        assertEquals(4, result.getResult().optInt("handle"));
        assertNull(result.getError());

        RpcResponse error = formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-4,\"message\":\"Wait timeout\"}}");
        // The error code -4 comes back as the RpcError.WAIT_TIMEOUT constant, and its message is
        // taken from the response's message field.
        assertEquals(RpcError.WAIT_TIMEOUT, error.getError());
        assertEquals("Wait timeout", error.getError().getMessage());
        assertNull(error.getResult());

        // Text that is not JSON yields null rather than an exception.
        assertNull(formatter.parseRpcResponse("<html>busy</html>"));
        // A well-formed response with an id but neither result nor error is also refused as null.
        assertNull(formatter.parseRpcResponse("{\"jsonrpc\":\"2.0\",\"id\":3}"));
    }
}
