/*
 * Wraps network access for the module. An OkHttp client built once by init runs the asynchronous
 * GET helpers, which post results back to the main thread through a Handler. getSync and
 * postDataSync instead use HttpURLConnection directly and block the calling thread. On Android 6
 * and below, both paths use a TLS context whose trust managers come from the two certificates
 * packaged as raw resources. init must run before any request, because the request methods read
 * the static client, mainHandler and ctx that it sets; the URL builders combine server addresses,
 * path templates and values from PreferenceUtil before handing off to get or postDataSync.
 */
package messagingmodule.wlius.com.Utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import messagingmodule.wlius.com.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Used to communicate with network API.
 */

public class HttpClient {
    /**
     * Request done with string response
     */
    public interface OnRequestDone {
        /**
         * Runs on the main thread; success is true only for status 200, and on a transport or read
         * failure responseText holds the exception message instead of a body.
         */
        void done(boolean success, String responseText);
    }

    /**
     * Request done with byte[] response
     */
    public interface OnRequestBytesDone {
        /**
         * On failure responseBytes is null and responseMsg holds the exception message; on any
         * completed response responseMsg is null, even when the status is not 200.
         */
        void done(boolean success, byte[] responseBytes, String responseMsg);
    }

    public interface OnProgressChanged {
        void transferred(int percentage);
    }

    /**
     * Context saved by init, later used by getSync and postDataSync to open the certificate
     * resources.
     */
    static Context ctx;


    /**
     * Bound to the main looper in init; every callback of get and getBytes is posted through it so
     * listeners can update the UI.
     */
    static Handler mainHandler;

    /**
     * Null until init runs, so calling get or getBytes earlier throws NullPointerException at
     * client.newCall.
     */
    static OkHttpClient client;

    /**
     * Invoke when first run this app before using to create a http client
     */
    public static void init(Context ctx) {
        // The null check makes repeated calls harmless: the first context, client and handler are
        // kept.
        if (client == null) {
            HttpClient.ctx = ctx;
            X509TrustManager tm = null;
            // Connect timeout is 40 seconds; retryOnConnectionFailure lets OkHttp retry on its own
            // after connection problems.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);


            // below sentences are used if Android OS is equal or less than 6
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // Any exception in this block, including a null factory or SSL context, is only
                // printed, and the builder keeps its default TLS setup.
                try {
                    TrustManagerFactory factory = generateTrustManager(HttpClient.ctx);
                    final SSLContext sc = getSSLContext(factory);
                    // OkHttp's sslSocketFactory overload needs an X509TrustManager alongside the
                    // socket factory, so the first one the factory offers is taken.
                    for (TrustManager trustManger : factory.getTrustManagers()) {
                        if (trustManger instanceof X509TrustManager) {
                            tm = (X509TrustManager) trustManger;
                            break;
                        }
                    }
                    builder.sslSocketFactory(sc.getSocketFactory(), tm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            client = builder.build();
            // Using the context's main looper means callbacks reach the UI thread no matter which
            // thread called init.
            mainHandler = new Handler(ctx.getMainLooper());
        }
    }

    /**
     * Used to format a request url's schema for security connection.
     */
    public static String formatUrlScheme(String serverAddress) {
        if (!serverAddress.startsWith("http")) {
            return "https://" + serverAddress;
        } else {
            return serverAddress;
        }
    }

    /**
     * Used to launch a http get request. This request is async request
     */
    public static void get(String url, OnRequestDone onRequestDone) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue runs the call on OkHttp's worker threads; each outcome is handed back to the
        // main thread through mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // The body is read here on the worker thread because reading can block; a read
                    // error goes to the catch branch and is reported as a failure.
                    final String resultStr = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any status other than 200, including other 2xx codes, reports
                            // failure, but the body text is still passed so the caller can read
                            // the server's reply.
                            boolean success = response.code() == HttpURLConnection.HTTP_OK;
                            onRequestDone.done(success, resultStr);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(false, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Used to launch a http get request. The get request is async request.
     * The response format is byte array.
     */
    public static void getBytes(String url, OnRequestBytesDone onRequestDone) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, null, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // Same flow as get, but the body is read fully into a byte array before
                    // posting to the main thread.
                    final byte[] resultBytes = response.body().bytes();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = response.code() == HttpURLConnection.HTTP_OK;
                            onRequestDone.done(success, resultBytes, null);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(false, null, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Request a license from the license server
     */
    public static void getLicense(String groupId, String driverId, String pin, OnRequestDone onRequestDone) {
        String licenseServerAddress = PreferenceUtil.getLicenseServerAddress();
        // Only the license server address comes from preferences, with a built-in default there;
        // groupId, driverId and pin are inserted into the query as given, without encoding.
        String url = String.format("%s/api/License?groupId=%s&driverId=%s&pin=%s",
                licenseServerAddress, groupId, driverId, pin);
        get(url, onRequestDone);
    }

    /**
     * Request a new auth token from FleetNet
     */
    public static void getAuthTokenFromFleetNet(String serverAddress, String groupId,
                                                String password, OnRequestDone onRequestDone) {
        String fullServerAddress = formatUrlScheme(serverAddress);
        // Only the password passes through Uri.encode; groupId goes in as given and
        // companyInfo=true is fixed.
        String url = String.format("%s/FleetWebClient/Api/Login?groupId=%s&password=%s&companyInfo=true",
                fullServerAddress, groupId, Uri.encode(password));
        get(url, onRequestDone);
    }

    /**
     * Request settings from FleetNet
     */
    public static void getSettings(String serverAddress, String groupId, String driverId, String coDriverId, OnRequestDone onRequestDone) {
        String fullServerAddress = formatUrlScheme(serverAddress);
        // The group id becomes a path segment and driverId the first query parameter.
        String url = String.format(
                "%s/FleetWebClient/Api/HOS/%s/Login?driverId=%s", fullServerAddress, groupId, driverId);
        // coDriverId is added as a second query parameter only when it is non-null and non-empty.
        if (!Utils.isNullOrEmpty(coDriverId)) {
            // get settings with co-driver
            url += "&coDriverId=" + coDriverId;
        }
        get(url, onRequestDone);
    }

    /**
     * Request latest version of this app
     */
    public static void getTheLatestVersion(OnRequestDone onRequestDone) {
        get("https://auth.licensing.example/Api/License/GetDrivarLogLatestVersion", onRequestDone);
    }

    /**
     * Check if the log output file can be upload
     */
    public static SyncResponse checkOutputFile(String requestData) {
        // Builds the endpoint from the stored server address and the stored auth token used as a
        // path segment; the call blocks, so it must run off the main thread.
        String fullServerAddress = formatUrlScheme(PreferenceUtil.getServerAddress());
        String url = String.format(
                "%s/FleetWebClient/Api/HOS/%s/CheckOutputFile",
                fullServerAddress, PreferenceUtil.getAuthToken());
        return postDataSync(url, requestData);
    }

    /**
     * Used to send a gzipped json post request to network.
     * It's similar to post request, but it's a sync request
     */
    public static SyncResponse postDataSync(String url, String data) {
        // Everything sits in one try block: a malformed URL, a timeout, an I/O error or a failed
        // cast all become SyncResponse(false, message) with responseCode left at 0.
        try {
            URL theUrl = new URL(url);
            URLConnection conn = theUrl.openConnection();
            // Read and connect timeouts are both 20 seconds.
            conn.setReadTimeout(20000 /*milliseconds*/);
            conn.setConnectTimeout(20000 /* milliseconds */);
            int responseCode;
            // Both branches reach the same HttpURLConnection method, since HttpsURLConnection
            // extends it.
            if (url.startsWith("https")) {
                ((HttpsURLConnection) conn).setRequestMethod("POST");
            } else {
                ((HttpURLConnection) conn).setRequestMethod("POST");
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json");
            // The gzip header matches the GZIPOutputStream body written below, so the server must
            // accept gzip-compressed request bodies.
            conn.setRequestProperty("Content-Encoding", "gzip");
            // below sentences are used if Android OS is equal or less than 6

            if (url.startsWith("https")) {
                // Same certificate-based TLS setup as init for Android 6 and below, applied to
                // this one connection before it connects.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    TrustManagerFactory factory = generateTrustManager(ctx);
                    final SSLContext sc = getSSLContext(factory);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                }
            }

            OutputStream os = conn.getOutputStream();
            // Closing the GZIPOutputStream writes the gzip trailer, so the body is complete only
            // once this block exits; the response code is read after it for that reason.
            try (os; GZIPOutputStream gzipOS = new GZIPOutputStream(os);
                 BufferedWriter writer = new BufferedWriter(
                         new OutputStreamWriter(gzipOS, StandardCharsets.UTF_8))) {
                writer.write(data);
                writer.flush();
            }
            if (url.startsWith("https")) {
                // getResponseCode sends the request if needed and waits for the status line.
                responseCode = ((HttpsURLConnection) conn).getResponseCode();
            } else {
                responseCode = ((HttpURLConnection) conn).getResponseCode();
            }
            // Any 2xx counts as success here, unlike the async get, which needs exactly 200.
            if (responseCode >= 200 &&
                    responseCode <= 299) {
                String jsonText = "";
                if (conn.getInputStream() != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, so line breaks in the body are
                        // dropped; JSON content survives this.
                        jsonText += line;
                    }
                    br.close();
                }
                ((HttpURLConnection) conn).disconnect();
                return new SyncResponse(true, jsonText);
            } else if (responseCode >= 300 &&
                    responseCode <= 310) {
                // resubmit the request to new location
                String redirectUrl = conn.getHeaderField("Location");
                // For 300–310 the same data is posted again to the Location header through a
                // recursive call, which returns that call's result.
                return postDataSync(redirectUrl, data);
            }
            // Other statuses give a failure with empty text and the status kept; for example 401
            // yields success false, response "" and responseCode 401.
            SyncResponse response = new SyncResponse(false, "");
            response.responseCode = responseCode;
            return response;
        } catch (Exception ex) {
            return new SyncResponse(false, ex.getMessage());
        }
    }

    /**
     * Used to send a get request to network.
     * It's similar to get request, but it's a sync request
     */
    public static SyncResponse getSync(String url) {
        // Same try-all pattern as postDataSync: any exception becomes a failure holding the
        // exception message.
        try {
            URL theUrl = new URL(url);
            URLConnection conn = theUrl.openConnection();

            // below sentences are used if Android OS is equal or less than 6
            if (url.startsWith("https")) {
                // Certificate-based TLS for Android 6 and below is set before any request
                // property, while the connection is still unconnected.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    TrustManagerFactory factory = generateTrustManager(ctx);
                    final SSLContext sc = getSSLContext(factory);
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                }
            }

            conn.setReadTimeout(20000 /*milliseconds*/);
            conn.setConnectTimeout(20000 /* milliseconds */);
            int responseCode;
            if (url.startsWith("https")) {
                ((HttpsURLConnection) conn).setRequestMethod("GET");
            } else {
                ((HttpURLConnection) conn).setRequestMethod("GET");
            }
            conn.setDoInput(true);
            if (url.startsWith("https")) {
                responseCode = ((HttpsURLConnection) conn).getResponseCode();
            } else {
                responseCode = ((HttpURLConnection) conn).getResponseCode();
            }
            // Only 2xx succeeds; there is no redirect branch, so a 3xx comes back as a failure
            // carrying its code.
            if (responseCode >= 200 &&
                    responseCode <= 299) {
                String jsonText = "";
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    jsonText += line;
                }
                br.close();
                ((HttpURLConnection) conn).disconnect();
                return new SyncResponse(true, jsonText);
            }
            SyncResponse response = new SyncResponse(false, "");
            response.responseCode = responseCode;
            return  response;
        } catch (Exception ex) {
            return new SyncResponse(false, ex.getMessage());
        }
    }

    /**
     * Result of the blocking calls; responseCode is set only for non-success statuses and stays 0
     * on success or on an exception.
     */
    public static class SyncResponse {
        public SyncResponse(boolean success, String response) {
            this.success = success;
            this.response = response;
        }
        public boolean success;
        public int responseCode;
        public String response;
    }

    /**
     * Used to generate SSLContext
     */
    static SSLContext getSSLContext(TrustManagerFactory factory) {
        try {
            // No key managers are supplied, so no client certificate is sent; the trust managers
            // come from the given factory. Any exception returns null, and callers then fail on
            // getSocketFactory.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,
                    factory.getTrustManagers(),
                    null);
            return sslContext;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Used to generate TrustManagerFactory
     */
    static TrustManagerFactory generateTrustManager(Context context) {
        // Loads the certificates from raw resources cert and cert_2 into an empty in-memory
        // keystore and builds a default-algorithm trust manager factory over it. Returns null if
        // any step throws.
        TrustManagerFactory trustManagerFactory;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // From res/raw
            InputStream caInput = new BufferedInputStream(
                    context.getResources().openRawResource(R.raw.cert));
            Certificate ca = null;
            // A parse failure here is swallowed, printing only an empty line and leaving ca null;
            // the second certificate is handled the same way.
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (Exception ex) {
                System.out.println();
            } finally {
                caInput.close();
            }

            InputStream ca_inputStream = new BufferedInputStream(
                    context.getResources().openRawResource(R.raw.cert_2));
            Certificate ca_2 = null;
            try {
                ca_2 = cf.generateCertificate(ca_inputStream);
                System.out.println("ca_2=" + ((X509Certificate) ca_2).getSubjectDN());
            } catch (Exception ex) {
                System.out.println();
            } finally {
                ca_inputStream.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty keystore, which is needed before entries can
            // be added.
            keyStore.load(null, null);
            // The aliases "ca" and "ca_2" are only labels inside this in-memory keystore.
            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("ca_2", ca_2);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
            trustManagerFactory.init(keyStore);

            return trustManagerFactory;
        } catch (Exception ex) {
            return null;
        }
    }
}
