/*
 * Sends HTTP requests through two shared Apache HttpClient instances built once when the class
 * loads: a default one with a 10 s connect and 30 s read timeout, and a short one with 5 s and 10
 * s. Public methods build GET, HEAD or POST requests (a form-encoded, gzip-compressed or encrypted
 * body) and pass them to execute or executeWithTimeouts. Those methods ask for gzip and hand the
 * response to readResponseBody. readResponseBody returns the body for 2xx statuses, inflating gzip
 * content, and otherwise drains the entity and throws HttpStatusException. Most failures reach
 * callers as unchecked exceptions, but sendRedirectHead only logs them and downloadWithHeaders
 * returns null for any status other than 200.
 */
package in.dortarix.godel.core;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import in.dortarix.godel.analytics.Analytics;
import in.dortarix.godel.analytics.AnalyticsEvent;
import in.dortarix.godel.analytics.AnalyticsEvent.EventAction;
import in.dortarix.godel.analytics.AnalyticsEvent.EventCategory;
import in.dortarix.godel.util.FileUtils;
import in.dortarix.godel.util.Hasher;
import in.dortarix.godel.util.Logger;

public class HttpClientHelper {
    private static final String TAG = HttpClientHelper.class.getName();

    /**
     * Both clients are assigned only by initClients; the static initializer runs it, so neither is
     * null once a request method runs.
     */
    private static DefaultHttpClient defaultClient;
    private static DefaultHttpClient shortTimeoutClient;

    /**
     * Entries with a null value are skipped, and keys and values go through toString, so {a=1,
     * b=null} yields the single pair a=1. The capacity of 2 is only a starting size; the list
     * grows as needed.
     */
    private static List<NameValuePair> buildNameValuePairs(Map options) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        for (Object key : options.keySet()) {
            if (options.get(key) != null) {
                nameValuePairs.add(new BasicNameValuePair(key.toString(), options.get(key).toString()));
            }
        }
        return nameValuePairs;
    }

    static {
        initClients();
    }

    /**
     * Timeouts are in milliseconds. Calling this again replaces both clients, so later requests
     * use the new instances.
     */
    public static void initClients() {
        Logger.logDebug(TAG, "Default http client");
        HttpParams defaultParams = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(defaultParams, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(defaultParams, 10000);
        HttpConnectionParams.setSoTimeout(defaultParams, 30000);
        defaultClient = createClient(defaultParams);

        HttpParams shorterParams = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(shorterParams, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(shorterParams, 5000);
        HttpConnectionParams.setSoTimeout(shorterParams, 10000);
        shortTimeoutClient = createClient(shorterParams);
    }

    /**
     * The response is discarded. Any exception, including a timeout on the short client, is logged
     * and swallowed, so callers never see a failure.
     */
    public static void sendRedirectHead(String redirect_url) {
        HttpHead head = new HttpHead(redirect_url);
        head.setHeader("Connection", "Keep-Alive");
        try {
            shortTimeoutClient.execute(head);
        } catch (Exception e) {
            Log.e(TAG, "Error while opening a connection for redirection", e);
        }
    }

    /**
     * Encodes params as UTF-8, encrypts the bytes with Hasher and posts them on the default
     * client. The response body is ignored, but a non-2xx status still throws HttpStatusException
     * from readResponseBody.
     */
    public static void postEncryptedBody(String url, String params) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/x-godel-gzip-encrypted");
        try {
            byte[] encrypted = Hasher.getInstance().encrypt(params.getBytes(HTTP.UTF_8));
            post.setEntity(new ByteArrayEntity(encrypted));
        } catch (UnsupportedEncodingException e) {
            // rethrowUnchecked throws the original exception itself; the throw keyword here only
            // lets the compiler see that the block ends.
            throw rethrowUnchecked(e);
        }
        execute(post);

    }

    /**
     * Replaces the whole parameter set of the short client only. Later requests on it use these
     * params instead of the timeouts set in initClients. The null check covers a call made before
     * any client exists.
     */
    public static void setClientParams(HttpParams params) {
        if (shortTimeoutClient != null) {
            shortTimeoutClient.setParams(params);
        }
    }

    public static class HttpStatusException extends RuntimeException {
        private final HttpRequestBase request;
        private final HttpResponse response;
        public HttpStatusException(HttpRequestBase request, HttpResponse response) {
            super(request.getURI() + " returned " + response.getStatusLine().getStatusCode());
            this.request = request;
            this.response = response;
        }
    }

    private static boolean isSuccessStatus(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        // Accepts 200 through 299; 300 (SC_MULTIPLE_CHOICES) and above count as failures.
        return status >= HttpStatus.SC_OK && status < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    private static void releaseEntity(HttpResponse response) {
        try {
            if (response.getEntity() != null) {
                // Draining the entity frees the connection so the pooled connection manager can
                // reuse it. A failure here is only logged.
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while releasing the response entity", e);
        }
    }

    /**
     * Sends the non-null options as a UTF-8 form body on the default client and returns the
     * response bytes.
     */
    public static byte[] postForm(String url, Map options) {
        HttpPost post = new HttpPost(url);
        try {
            post.setEntity(new UrlEncodedFormEntity(buildNameValuePairs(options), HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        return execute(post);
    }

    /**
     * The form is encoded, turned into bytes and gzipped as a whole before sending. The flag picks
     * the client in executeWithTimeouts, which also marks the body as application/gzip.
     */
    public static byte[] postCompressedForm(String url, Map options, boolean isShortTimeoutClient) {
        HttpPost post = new HttpPost(url);
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(buildNameValuePairs(options), HTTP.UTF_8);
            post.setEntity(new ByteArrayEntity(FileUtils.gzip(EntityUtils.toByteArray(entity))));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        return executeWithTimeouts(post, isShortTimeoutClient);
    }

    /**
     * Always uses the default client. An IOException becomes a RuntimeException, while
     * HttpStatusException from readResponseBody passes through unchanged.
     */
    private static byte[] execute(HttpRequestBase request) {
        Logger.logVerbose(TAG, "Executing " + request.getMethod() + " " + request.getURI());
        try {
            request.setHeader("Accept-Encoding", "gzip");
            HttpResponse response = defaultClient.execute(request);
            Logger.logVerbose(TAG, "Got response for " + request.getURI()
                    + ", response code " + response.getStatusLine().getStatusCode());
            return readResponseBody(request, response);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Returns the body only for 2xx responses and throws HttpStatusException otherwise, so it
     * never returns null on a success path with an entity.
     */
    private static byte[] readResponseBody(HttpRequestBase request, HttpResponse response) {
        byte[] data = null;
        try {
            if (isSuccessStatus(response)) {
                Header ce = response.getEntity().getContentEncoding();
                // The comparison is exact and case-sensitive. Any other Content-Encoding value, or
                // none, is read as raw bytes.
                if (ce != null && ce.getValue().equals("gzip")) {
                    int len;
                    Logger.logDebug(TAG, "GZIP Header Present");
                    GZIPInputStream zipInputEntityStream = new GZIPInputStream(response.getEntity().getContent());
                    byte[] buf = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // Reads in 1024-byte chunks until read returns -1, which marks the end of
                        // the gzip stream.
                        while ((len = zipInputEntityStream.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        data = baos.toByteArray();
                    } finally {
                        if (zipInputEntityStream != null) {
                            Logger.logDebug(TAG, "CLOSING GZIP STREAM");
                            zipInputEntityStream.close();
                        }
                    }
                } else {
                    data = EntityUtils.toByteArray(response.getEntity());
                }
            } else {
                releaseEntity(response);
                throw new HttpStatusException(request, response);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        } catch (ClientProtocolException e) {
            throw new RuntimeException(e.getMessage());
        } catch (Throwable throwable) {
            // This last catch also sees HttpStatusException and IOException and rethrows each one
            // unchanged instead of wrapping it.
            throw rethrowUnchecked(throwable);
        }
        return data;
    }

    private static byte[] executeWithTimeouts(HttpRequestBase request, boolean isShortTimeoutClient) {
        Logger.logVerbose(TAG, "Executing " + request.getMethod() + " " + request.getURI());
        try {
            request.setHeader("Accept-Encoding", "gzip");
            request.setHeader("Connection", "Keep-Alive");
            request.setHeader("Content-Type", "application/gzip");
            // Each client keeps the timeouts set in initClients, so concurrent calls with
            // different flags do not affect each other.
            DefaultHttpClient client = isShortTimeoutClient ? shortTimeoutClient : defaultClient;
            // The per-call headers are set before execution, so Content-Type application/gzip
            // replaces any type the request already had.
            HttpResponse response = client.execute(request);
            Logger.logVerbose(TAG, "Got response for " + request.getURI()
                    + ", response code " + response.getStatusLine().getStatusCode());
            return readResponseBody(request, response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each client gets its own registry mapping https to port 443 and http to port 80. The
     * thread-safe connection manager lets one static client serve several threads at once.
     */
    private static DefaultHttpClient createClient(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        registry.register(new Scheme("https", sf, 443));
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Performs a plain GET on the default client. Any non-2xx status throws.
     */
    public static byte[] download(String url) {
        return execute(new HttpGet(url));
    }

    /**
     * Unlike download, only a 200 status yields data; every other status returns null after the
     * entity is drained. Headers are set before the URI, and any header the map names replaces an
     * earlier one of the same name.
     */
    public static byte[] downloadWithHeaders(String url, Map<String, String> headers) {
        HttpGet httpGet = new HttpGet();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpGet.setHeader(header.getKey(), header.getValue());
            Logger.logVerbose(TAG, "Appending query parameters: " + header.getKey() + " - " + header.getValue());
        }
        httpGet.setURI(URI.create(url));
        HttpResponse response;
        try {
            response = defaultClient.execute(httpGet);
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
        byte[] responseData = null;
        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            responseData = readResponseBody(httpGet, response);
        } else if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            releaseEntity(response);
            int fileIndex = url.lastIndexOf("/");
            String fileName = url.substring(fileIndex + 1);
            Analytics.getInstance().trackEvent(new AnalyticsEvent()
                    .withAction(EventAction.INFO)
                    .withCategory(EventCategory.GODEL)
                    .setLabel("file_not_modified")
                    .setValue(fileName));
        } else {
            Logger.logErrorRemote(TAG, "Error While Downloading. Response Code:  " + response.getStatusLine().getStatusCode());
            releaseEntity(response);
        }
        return responseData;
    }

    // Rethrows the given throwable unwrapped, even when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so nothing checks it. T is inferred as
        // RuntimeException at call sites, which lets callers throw checked exceptions without
        // declaring them.
        throw (T) thrown;
    }
}
