package com.app.zipin;

import com.app.zipin.api.RpcClientFactory;

import java.io.File;
import java.io.IOException;

import shopserver.ShopServer;

/** Starts the shop server stand-in once, on a free loopback port, and points the app's setting at it. */
public final class TestServer {
    private static ShopServer server;

    private TestServer() {
    }

    public static synchronized ShopServer start() {
        if (server == null) {
            try {
                server = new ShopServer(0, new File("stubs/shop-data.json"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(RpcClientFactory.SERVER_PROPERTY, server.baseUrl());
        return server;
    }
}
