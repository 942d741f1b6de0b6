package com.app.zipin;

import com.app.zipin.api.ApiClient;
import com.app.zipin.api.RpcClientFactory;
import com.app.zipin.model.ApiRequest;

import android.content.Context;
import android.graphics.drawable.DrawableInflater;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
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

    /** Places a cash-on-delivery order of one product for the customer through ApiClient, as checkout does; its id. */
    public static String placeOrder(Context context, String customerId) throws JSONException {
        ApiClient client = new ApiClient(context);
        ApiRequest line = new ApiRequest();
        line.setProductId("104");
        line.setQuantity("1");
        String cartId = new JSONObject(client.addProductToCart(line, customerId, 0, "1").body).getString("cartId");
        HashMap<String, String> address = new HashMap<>();
        address.put("street", "1 Lake Road");
        address.put("city", "Hyderabad");
        HashMap<String, String> order = new HashMap<>();
        order.put("addressId", new JSONObject(client.createCustomerAddress(address, "1", customerId).body).getString("addressId"));
        order.put("cartId", cartId);
        order.put("customerid", customerId);
        order.put("paymentmethod", "cashondelivery");
        order.put("slotTime", "10:00 - 12:00");
        return new JSONObject(client.createOrder(order, cartId).body).getString("orderId");
    }

    /**
     * appcompat's TintResources inflates drawables through the system class loader, which in a test JVM
     * holds android-all uninstrumented; a framework drawable named by class (ProgressDialog's spinner)
     * then fails to cast. The inflater's class cache gets the sandbox's class first.
     */
    static void seedFrameworkDrawables() {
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
