package com.app.zipin.rpc;

/**
 * A JSON-RPC call that failed: the error message the server sent, or the transport failure.
 */
public class RpcException extends Exception {
    /**
     * An error the server sent: message only, no cause.
     */
    public RpcException(String message) {
        super(message);
    }

    /**
     * A transport failure: the cause keeps its stack.
     */
    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
