/*
 * Job 4: with a proxy.properties in the working folder the broker reaches its receiver through that proxy,
 * authenticating with the user and the encoded password the file holds.
 */
package project.transport;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import support.Broker;

class ProxyTest {

    /**
     * Static so the AfterAll method can stop the proxy.
     */
    private static HttpServer proxy;

    @AfterAll
    static void stop() {
        Broker.stopAll();
        proxy.stop(0);
    }

    @Test
    void receiverIsReachedThroughTheConfiguredProxy() throws Exception {
        Path work = Broker.workDir();
        Broker.Receiver receiver = Broker.startReceiver(work);
        int port = receiver.port();
        Path received = receiver.folder();
        List<String> forwarded = startProxy();
        // ISO-8859-1 is the encoding that Properties.load(InputStream) reads. The password is
        // written as ENC(...) around its Base64 form, as the broker expects to find it in the
        // file.
        Files.write(work.resolve("proxy.properties"), ("http.proxyHost=127.0.0.1\nhttp.proxyPort=" + proxy.getAddress().getPort()
                + "\nhttp.proxyUser=puser\nhttp.proxyPassword=ENC(" + base64("ppass") + ")\n"
                // loopback is not left out of the proxy
                + "http.nonProxyHosts=\n").getBytes(StandardCharsets.ISO_8859_1));
        // No license ports are configured, so the keepAlive is the only message the test waits
        // for.
        Broker.start(receiver, "");

        assertNotNull(Broker.awaitMessage(received, "keepAlive", m -> true, Duration.ofSeconds(60)));
        // A request sent through an HTTP proxy carries the full URL, so the recorded entry names
        // the receiver's host and port; the entry is recorded only after the forwarded call has
        // returned.
        assertTrue(forwarded.contains("PUT http://127.0.0.1:" + port + "/api/v1/broker/keepAlive"), forwarded.toString());
    }

    /** A proxy that forwards only requests carrying puser's credentials, and lists them. */
    private static List<String> startProxy() throws Exception {
        // The server's handler thread adds to the list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> forwarded = new CopyOnWriteArrayList<>();
        // The Proxy-Authorization value the proxy expects is Basic plus Base64 of user:password,
        // "puser:ppass" here.
        String credentials = "Basic " + base64("puser:ppass");
        // Forwards straight to the target and never through a proxy.
        HttpClient client = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
        // Port 0 lets the system pick a free loopback port; a backlog of 0 leaves the default.
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // The body is read before the credential check, so a request is drained whether it is
            // refused or forwarded.
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A missing or wrong header is answered with 407 and a Basic challenge, which a client
            // that does proxy authentication answers by retrying with credentials. A refused
            // request is not recorded.
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            try {
                // Only the method, the body and Content-Type are carried over to the forwarded
                // request; all other headers are dropped.
                HttpRequest.Builder request = HttpRequest.newBuilder(exchange.getRequestURI())
                        .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null) {
                    request.header("Content-Type", type);
                }
                HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                forwarded.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                // A length of -1 tells HttpServer there is no body; any other value sends exactly
                // that many bytes.
                exchange.sendResponseHeaders(response.statusCode(), response.body().length == 0 ? -1 : response.body().length);
                exchange.getResponseBody().write(response.body());
            } catch (InterruptedException e) {
                // An interrupted forward is answered with 502 Bad Gateway.
                exchange.sendResponseHeaders(502, -1);
            }
            exchange.close();
        });
        proxy.start();
        return forwarded;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
