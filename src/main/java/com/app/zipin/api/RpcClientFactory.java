package com.app.zipin.api;

import com.app.zipin.rpc.JsonRpcClient;

/**
 * The shop server's address is the system property "zipin.server" (default: this machine,
 * http://127.0.0.1:8080); the JSON-RPC endpoint is its /api/jsonrpc.
 */
public class RpcClientFactory {
    public static final String SERVER_PROPERTY = "zipin.server";

    public static JsonRpcClient create() {
        return new JsonRpcClient(serverUrl() + "/api/jsonrpc");
    }

    /** The shop server's base address, from the setting. */
    public static String serverUrl() {
        // Read on every call, so a changed property applies to clients created afterwards.
        return System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080");
    }
}
