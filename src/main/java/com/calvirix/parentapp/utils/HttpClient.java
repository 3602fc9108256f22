/*
 * Static HTTP helper offering an asynchronous GET through a shared OkHttpClient and blocking GET
 * and POST calls through HttpURLConnection. init must run before get, since it builds the client
 * and a Handler on the main looper that delivers each async result on the UI thread. On SDK 23 and
 * below, both paths replace the default trust store with a TrustManagerFactory built from two
 * certificates bundled as raw resources, and getSSLContext turns that factory into a TLS context.
 * The blocking methods read the whole body into one string, report success for a 2xx status, and
 * must run off the main thread.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.calvirix.parentapp.ParentLinkApplication;
import com.calvirix.parentapp.R;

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
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    static OkHttpClient client;
    static Handler mainHandler;
    static Context ctx;

    /**
     * Receives the success flag and either the body text or an exception message; get always
     * invokes it on the main thread.
     */
    public interface OnRequestDone{
        void done(boolean success, String respString);
    }

    public interface OnProgressChanged {
        void transferred(int progress);
    }

    /**
     * Outcome of a blocking call; response holds the body, an empty string or an exception message
     * depending on the path taken.
     */
    public static class SyncResponse{
        public boolean success;
        public String response;

        public SyncResponse(boolean success, String respString) {
            this.success = success;
            this.response = respString;
        }
    }


    /**
     * Only the first call has effect; later calls keep the earlier client, Context and Handler.
     * Timeouts are 40 seconds, twice the 20 seconds the blocking calls use.
     */
    public static void init(Context ctx) {
        if (client == null){
            HttpClient.ctx = ctx;
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .readTimeout(40, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);

            // If building the custom trust fails at any step, including a null factory or context,
            // the exception is only printed and the client keeps default TLS settings.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                try {
                    TrustManagerFactory trustManager = generateTrustManager(HttpClient.ctx);
                    SSLContext sslContext = getSSLContext(trustManager);

                    X509TrustManager x509TrustManager = null;
                    // OkHttp needs the X509TrustManager alongside the socket factory; the first
                    // one the factory yields is taken.
                    for (TrustManager trustManager1 : trustManager.getTrustManagers()) {
                        if (trustManager1 instanceof X509TrustManager) {
                            x509TrustManager = (X509TrustManager) trustManager1;
                            break;
                        }
                    }

                    builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            client = builder.build();
            mainHandler = new Handler(ctx.getMainLooper());
        }
    }

    /**
     * Requires init first, otherwise client is null. success is true only for status 200; any
     * other code, even 204, gives false together with the body text.
     */
    public static void get(String url, OnRequestDone onRequestDone) {
        Request req = new Request.Builder()
                .header("User-Agent", String.format("okhttp/%s;parentlink-%s",OkHttp.VERSION, "1.2.8"))
                .url(url)
                .build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRequestDone.done(false, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read here on OkHttp's worker thread, so the main-thread callback
                    // receives finished text.
                    String respStr = response.body().string();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRequestDone.done(response.code() == HttpURLConnection.HTTP_OK, respStr);
                        }
                    });
                } catch (IOException e) {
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
     * Sends data as a UTF-8 JSON body and returns true for any 2xx status, e.g. 201. For a 4xx or
     * 5xx status getInputStream throws, so the catch returns the exception message instead of the
     * error body.
     */
    public static SyncResponse postDataSync(String url, String data) {
        try {
            URL _url = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();

            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-type", "application/json");

            // Any HTTPS URL gets the bundled-certificate socket factory on SDK 23 and below,
            // unlike DownloadImageTask, which also requires "vendor" in the URL.
            if (url.startsWith("https") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                ((HttpsURLConnection)connection).setSSLSocketFactory(HttpClient.getSSLContext(HttpClient.generateTrustManager(ParentLinkApplication.getApp())).getSocketFactory());

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);

            writer.flush();
            writer.close();
            os.close();

            // Reading the status sends the request and blocks until the reply headers arrive.
            int responseCode = connection.getResponseCode();
            String serverResponse = "";

            InputStream is = connection.getInputStream();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                // readLine drops line breaks, so a multi-line body arrives joined into one line.
                while ((line = br.readLine()) != null) {
                    serverResponse += line;
                }
                br.close();
            }
            connection.disconnect();
            if (responseCode >= 200 && responseCode <= 299) {
                return new SyncResponse(true, serverResponse);
            } else {
                return new SyncResponse(false, serverResponse);
            }
        } catch (Exception ex) {
            return new SyncResponse(false, ex.getMessage());
        }
    }

    /**
     * Only a 2xx status reads the body; any other status gives false with an empty string, and an
     * exception gives false with its message.
     */
    public static SyncResponse getSync(String url) {
        try {
            URL _url = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();

            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);

            if (url.startsWith("https") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                ((HttpsURLConnection)connection).setSSLSocketFactory(HttpClient.getSSLContext(HttpClient.generateTrustManager(ParentLinkApplication.getApp())).getSocketFactory());

            int responseCode = connection.getResponseCode();
            String serverResponse = "";

            if (responseCode >= 200 && responseCode <= 299) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                while ((line = br.readLine()) != null) {
                    serverResponse += line;
                }
                br.close();
                connection.disconnect();
                return new SyncResponse(true, serverResponse);
            } else {
                return new SyncResponse(false, "");
            }
        } catch (Exception ex) {
            return new SyncResponse(false, ex.getMessage());
        }
    }

    /**
     * Returns null if TLS is unavailable or initialization fails, including a null factory, since
     * the resulting exception is caught.
     */
    public static SSLContext getSSLContext(TrustManagerFactory factory) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, factory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a new factory from R.raw.cert and R.raw.cert_2 on every call, and the blocking
     * methods call it per request on old SDKs. Returns null on any failure.
     */
    static TrustManagerFactory generateTrustManager(Context ctx) {
        try {
            // Load CAs from the raw resources
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cert));
            Certificate ca = null;
            try {
                // A parse failure is only printed and leaves the certificate null.
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (Exception e) {
                System.out.println();
            } finally {
                caInput.close();
            }

            // get Certificate_2
            InputStream caInput_2 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cert_2));
            Certificate ca_2 = null;
            try {
                ca_2 = cf.generateCertificate(caInput_2);
                System.out.println("ca_2=" + ((X509Certificate) ca_2).getSubjectDN());
            } catch (Exception e) {
                System.out.println("");
            } finally {
                caInput_2.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null input creates an empty in-memory store; setCertificateEntry throws
            // on a store that was never loaded.
            keyStore.load(null, null);

            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("ca_2", ca_2);


            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The resulting trust managers accept only chains ending in these two certificates,
            // not the system CAs.
            tmf.init(keyStore);
            return tmf;
        } catch (Exception e) {
            return null;
        }
    }
}
