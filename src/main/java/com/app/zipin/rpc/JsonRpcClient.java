/*
 * invoke builds a JSON-RPC 2.0 request holding the params and a new id, posts it to the endpoint
 * and parses the body as a JSON object. An error member is thrown as RpcException. Otherwise the
 * result member is returned, or null when it is absent or JSON null. Transport and parse failures
 * are wrapped in RpcException too, so callers catch one checked type.
 */
package com.app.zipin.rpc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * JSON-RPC over HTTP POST. A string result comes back as a String; an object or array result as
 * the Gson JsonElement the server sent, so writing it out again with Gson gives the same text.
 */
public class JsonRpcClient {
    private final String endpoint;
    /**
     * Pre-incremented per call, so the first request carries id 1.
     */
    private int requestId;

    public JsonRpcClient(String endpoint) {
        this.endpoint = endpoint;
    }

    public Object invoke(String method, Object... params) throws RpcException {
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("method", method);
        // Gson turns the varargs array into a JSON array, so params always go out by position; a
        // call with no arguments sends [].
        request.add("params", new Gson().toJsonTree(params));
        request.addProperty("id", ++requestId);
        JsonObject reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            // For status 400 and above the error stream is read, so a JSON-RPC error sent with an
            // HTTP error status still yields its message.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                // A body that is not a JSON object throws a RuntimeException here, which the catch
                // below wraps like an I/O failure.
                reply = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            throw new RpcException(e.toString(), e);
        }
        JsonElement error = reply.get("error");
        if (error != null && !error.isJsonNull()) {
            // For {"message":"x"} the text is x. A plain string error such as "oops" is used as it
            // stands. An object without a message is reported as its whole JSON text.
            JsonElement message = error.isJsonObject() ? error.getAsJsonObject().get("message") : error;
            throw new RpcException(message == null || message.isJsonNull() ? error.toString() : message.getAsString());
        }
        JsonElement result = reply.get("result");
        if (result == null || result.isJsonNull()) {
            return null;
        }
        // Only JSON strings are unwrapped; a number such as 5 or a boolean comes back as a
        // JsonPrimitive, not as an Integer or Boolean.
        if (result.isJsonPrimitive() && result.getAsJsonPrimitive().isString()) {
            return result.getAsString();
        }
        return result;
    }
}
