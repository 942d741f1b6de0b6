/*
 * Builds cart lines with line and checks that ApiUtils.toPayloads turns each one into a map with
 * id and qty keys, in list order. An empty list gives an empty array, and toPayload wraps a single
 * line in a one-element array.
 */
package com.app.zipin.data;

import static org.junit.Assert.assertEquals;

import com.app.zipin.model.ApiRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Cart lines become the id/qty maps that addProductToCart and deleteProductFromCart send. */
public class ApiUtilsTest {

    private static ApiRequest line(String id, String qty) {
        ApiRequest request = new ApiRequest();
        request.setProductId(id);
        request.setQuantity(qty);
        return request;
    }

    @Test
    public void payloadsCarryIdAndQuantityInOrder() {
        // The two lines keep their order, 12 first and then 7.
        Object[] payloads = ApiUtils.toPayloads(Arrays.asList(line("12", "2"), line("7", "1")));

        assertEquals(2, payloads.length);
        assertEquals("12", ((Map) payloads[0]).get("id"));
        assertEquals("2", ((Map) payloads[0]).get("qty"));
        assertEquals("7", ((Map) payloads[1]).get("id"));
        assertEquals(0, ApiUtils.toPayloads(Collections.<ApiRequest>emptyList()).length);

        Object[] single = ApiUtils.toPayload(line("5", "3"));
        assertEquals(1, single.length);
        assertEquals("3", ((Map) single[0]).get("qty"));
    }
}
