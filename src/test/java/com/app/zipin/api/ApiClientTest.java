/*
 * Each test takes the shared server from TestServer.start and a new ApiClient on the Robolectric
 * application, then checks the code and JSON body of each ApiResponse. The tests expect code 9
 * from calls that succeed and 10 once the server has forgotten the session. Session state is read
 * through SessionManager to see when the client logs in again. The cart and product-list tests
 * parse totals and paging fields from the body.
 */
package com.app.zipin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.app.zipin.TestServer;
import com.app.zipin.data.SessionManager;
import com.app.zipin.model.ApiRequest;
import com.app.zipin.model.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import shopserver.ShopServer;

/** ApiClient against the shop server stand-in: session, cart and product listings. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Kept so the tests can reach baseUrl and forgetSessions.
     */
    private ShopServer server;
    private Context context;
    private ApiClient client;

    @Before
    public void setUp() {
        // start creates the server only once, so state such as carts and sessions carries over
        // between tests.
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        client = new ApiClient(context);
    }

    @Test
    public void logsInThenCalls() throws Exception {
        // The first call needs no prior login: it returns code 9 and leaves a session id stored in
        // SessionManager.
        ApiResponse settings = client.getMobileSettings();

        assertEquals(9, settings.code);
        String session = new SessionManager(context).getSessionId();
        assertFalse(session.isEmpty());
        JSONObject body = new JSONObject(settings.body);
        assertEquals("1", body.getString("default_city_id"));
        assertEquals(server.baseUrl() + "/pages/about.html", body.getString("about_us"));
        assertEquals(9, client.getCity().code);
        // The second call reuses the stored session rather than logging in again.
        assertEquals(session, new SessionManager(context).getSessionId());
    }

    @Test
    public void anExpiredSessionFailsWithTheServersMessageAndHomeLogsInAgain() throws Exception {
        assertEquals(9, client.getCity().code);
        String old = new SessionManager(context).getSessionId();
        // forgetSessions drops the server's sessions while the app keeps its old id, so the next
        // call is rejected.
        server.forgetSessions();

        ApiResponse cities = client.getCity();
        assertEquals(10, cities.code);
        assertTrue(cities.body.contains("Session expired. Try to relogin"));

        // getHomePage still succeeds, under a new session id, and later calls work again.
        ApiResponse home = client.getHomePage(context, new HashMap<String, String>(), "1", "");
        assertEquals(9, home.code);
        assertEquals("1", new JSONObject(home.body).getJSONArray("categories").getJSONObject(0).getString("id"));
        assertFalse(old.equals(new SessionManager(context).getSessionId()));
        assertEquals(9, client.getCity().code);
    }

    @Test
    public void aWishlistRequestForTheHomePageLoadsIt() throws Exception {
        // The WishlistRequest built with 117 returns the home page body, checked here by the id of
        // its first category.
        ApiResponse home = new WishlistRequest(context, new HashMap<String, Object>(), 117, "", 0).fetch();
        assertEquals("1", new JSONObject(home.body).getJSONArray("categories").getJSONObject(0).getString("id"));
    }

    @Test
    public void addingAndDeletingChangesTheCartTotals() throws Exception {
        // With no cart yet and an empty customer id, adding creates a cart: two of 104 give a
        // subtotal of 60.00 and a total 20.00 higher, the same gap as after the delete.
        JSONObject cart = new JSONObject(client.addProductToCart(line("104", "2"), "", 0, "1").body);
        String cartId = cart.getString("cartId");
        assertTotals(cart, "2", "60.00", "80.00");

        // Deleting one of the two keeps the same cart and halves the subtotal to 30.00.
        cart = new JSONObject(client.deleteProductFromCart(line("104", "1"), cartId, 1, "1").body);
        assertEquals(cartId, cart.getString("cartId"));
        assertTotals(cart, "1", "30.00", "50.00");

        HashMap<String, String> info = new HashMap<>();
        info.put("cartId", cartId);
        info.put("cityId", "1");
        // getCartInfo, queried by cartId and cityId, reads back the same totals.
        assertTotals(new JSONObject(client.getCartInfo(info).body), "1", "30.00", "50.00");
    }

    @Test
    public void productListPagesEverySelector() throws Exception {
        // Category 11 has 7 products: indexes 0 to 4 give 4 of them, 4 to 8 give the last 3, and
        // endIndex is capped at the total of 7.
        JSONObject first = list("category", "11", 0, 4), second = list("category", "11", 4, 8);
        assertEquals("7", first.getString("totalCount"));
        assertEquals("4", first.getString("endIndex"));
        assertEquals("7", second.getString("endIndex"));
        assertEquals(3, second.getJSONArray("products").length());
        assertEquals("105", second.getJSONArray("products").getJSONObject(0).getString("product_id"));
        assertEquals("[{\"id\":\"111\",\"name\":\"Leafy Vegetables\"},{\"id\":\"112\",\"name\":\"Root Vegetables\"}]",
                first.getJSONObject("layered_filters").getJSONArray("categories").toString());

        assertEquals("5", list("banner", "fresh", 0, 10).getString("totalCount"));
        JSONArray offers = list("offers", "yes", 0, 40).getJSONArray("products");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject p = offers.getJSONObject(i);
            // Every offer is either discounted or a combo.
            assertTrue(p.getInt("is_discounted") == 1 || p.getString("combo").equals("1"));
        }
        assertEquals("105", list("popular", "yes", 0, 1).getJSONArray("products").getJSONObject(0).getString("product_id"));
        JSONArray juices = list("search", "juice", 0, 10).getJSONArray("products");
        assertEquals(3, juices.length());

        // The filters combine: the GreenLeaf brand within category 11, sorted by price descending,
        // gives 3 products from 106 down to 103.
        HashMap<String, String> sorted = params("category", "11", 0, 10);
        sorted.put("sortField", "price");
        sorted.put("sortDirection", "desc");
        sorted.put("brands", "GreenLeaf");
        JSONArray greenLeaf = new JSONObject(client.getProductList(sorted, "1").body).getJSONArray("products");
        assertEquals(3, greenLeaf.length());
        assertEquals("106", greenLeaf.getJSONObject(0).getString("product_id"));
        assertEquals("103", greenLeaf.getJSONObject(2).getString("product_id"));
    }

    private static ApiRequest line(String productId, String qty) {
        ApiRequest request = new ApiRequest();
        request.setProductId(productId);
        request.setQuantity(qty);
        return request;
    }

    private static void assertTotals(JSONObject cart, String items, String subTotal, String total) throws Exception {
        assertEquals("1", cart.getString("success"));
        JSONObject info = cart.getJSONObject("cartInfo");
        assertEquals(items, info.getString("itemscount"));
        assertEquals(subTotal, info.getJSONObject("totals").getString("subTotal"));
        assertEquals(total, info.getJSONObject("totals").getString("totalAmount"));
    }

    private static HashMap<String, String> params(String key, String value, int start, int end) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        params.put("startIndex", "" + start);
        params.put("endIndex", "" + end);
        return params;
    }

    /**
     * Fails unless the call returned code 9, then parses the body.
     */
    private JSONObject list(String key, String value, int start, int end) throws Exception {
        ApiResponse response = client.getProductList(params(key, value, start, end), "1");
        assertEquals(9, response.code);
        return new JSONObject(response.body);
    }
}
