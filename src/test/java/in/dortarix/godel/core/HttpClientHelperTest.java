package in.dortarix.godel.core;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** The SDK's gzipped form post, against a loopback server that inflates what it gets. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientHelperTest {

    @Test
    public void aCompressedFormKeepsValuesOutsideLatin1() throws Exception {
        final String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/form", exchange -> {
            received[0] = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), "UTF-8");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            Map<String, String> form = new HashMap<>();
            form.put("city", "हैदराबाद");
            HttpClientHelper.postCompressedForm("http://127.0.0.1:" + server.getAddress().getPort() + "/form", form, true);
            assertEquals("city=" + URLEncoder.encode("हैदराबाद", "UTF-8"), received[0]);
        } finally {
            server.stop(0);
        }
    }
}
