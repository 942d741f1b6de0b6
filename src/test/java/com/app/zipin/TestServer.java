package com.app.zipin;

import com.app.zipin.api.RpcClientFactory;

import android.graphics.drawable.DrawableInflater;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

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
        seedFrameworkDrawables();
        return server;
    }

    /**
     * appcompat's TintResources inflates drawables through the system class loader, which in a test JVM
     * holds android-all uninstrumented; a framework drawable named by class (ProgressDialog's spinner)
     * then fails to cast. The inflater's class cache gets the sandbox's class first.
     */
    private static void seedFrameworkDrawables() {
        try {
            Field cache = DrawableInflater.class.getDeclaredField("CONSTRUCTOR_MAP");
            cache.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Constructor<?>> constructors = (Map<String, Constructor<?>>) cache.get(null);
            String name = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";
            constructors.put(name, Class.forName(name).getConstructor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
