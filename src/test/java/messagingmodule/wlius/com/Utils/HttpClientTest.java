/*
 * Starts a local JDK HTTP server on a free port that answers the login path with the decoded
 * password parameter. It checks that the client's login sends a password containing '&', ' ' and
 * '#' so that it arrives unchanged.
 */
package messagingmodule.wlius.com.Utils;

import static org.junit.Assert.assertEquals;

import com.calvirix.parentapp.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Test
    public void loginSendsThePasswordAsTyped() throws Exception {
        // FleetNet's login, answering with the password it was sent.
        HttpServer fleetNet = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The raw query is split on literal '&' before decoding, so a password sent unencoded
        // would be cut at its '&' or lost at the '#'.
        fleetNet.createContext("/FleetWebClient/Api/Login", exchange -> {
            String password = "";
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // 9 is the length of "password=", so substring(9) keeps just the value.
                if (pair.startsWith("password=")) password = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
            }
            byte[] body = password.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fleetNet.start();
        HttpClient.init(RuntimeEnvironment.getApplication());
        AtomicReference<String> answer = new AtomicReference<>();
        // Port 0 above lets the system pick any free port, and it is read back here to build the
        // base URL.
        HttpClient.getAuthTokenFromFleetNet("http://127.0.0.1:" + fleetNet.getAddress().getPort(), "G1", "a&b #c",
                (success, body) -> answer.set(body));
        TestSupport.await(() -> answer.get() != null);
        fleetNet.stop(0);
        assertEquals("a&b #c", answer.get());
    }
}
