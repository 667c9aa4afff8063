/*
 * Runs a stand-alone HTTP server that imitates the Sentinel SuperPro web interface by serving
 * files from the working directory. keyinfo.xml is returned as is. A licenseinfo.html request
 * stores the key index and serial from its query in static fields, and the next licenseinfo.xml
 * request returns the file named after them. All requests share that stored pair, so each html
 * call must come before its xml call.
 */
package norveDex.sentinelsuperpro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.commons.io.IOUtils;

// Test HTTP server that serves Sentinel SuperPro files from the working directory.

public class SentinelSuperProTestServer {

    private static String keyindex;
    private static String serial;

    public static void main(String[] args) throws Exception {
        // Uses port 80 unless the first argument parses as an integer; a non-number is reported
        // and the default is kept.
        int port = 80;
        if (args.length > 0) {
            try {
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("Not a number :" + args[0]);
            }
        }
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer server = HttpServer.create( new InetSocketAddress("0.0.0.0", port), 0);

        server.createContext("/").setHandler(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    URI requestURI = exchange.getRequestURI();
                    String path = requestURI.getPath();
                    System.out.println("Requested path : " + path);
                    String query = requestURI.getQuery();
                    System.out.println("Requested query : " + query);
                    switch (path) {
                        case "/keyinfo.xml" :
                            respondWith("keyinfo.xml", exchange);
                            System.out.println("Response complete");
                            break;
                        case "/licenseinfo.html" :
                            // serial shall be kept for the next xml call
                            String[] params = query.split("\\?");
                            keyindex = params[0];
                            serial = params[1];
                            respondWith("licenseinfo.html", exchange);
                            System.out.println("Response complete");
                            break;
                        case "/licenseinfo.xml" :
                            // The xml request is refused until an html request has set both
                            // values.
                            if (keyindex == null || serial == null) {
                                throw new IllegalArgumentException("Call /licenseinfo.html?index?serial first");
                            }
                            // With index 3 and serial ABC, the file served is
                            // licenseinfo-3-ABC.xml.
                            respondWith(
                                    String.format("licenseinfo-%s-%s.xml", keyindex, serial),
                                    exchange);
                            System.out.println("Response complete");
                            break;
                        default :
                            exchange.sendResponseHeaders(404, -1);
                            exchange.close();
                            break;
                    }
                } catch (IOException e) {
                    // When a file is missing or unreadable, the client gets a 500 with the stack
                    // trace as plain text.
                    System.err.println(e.getMessage());
                    exchange.getResponseHeaders().set("Content-Type", "text/plain");
                    exchange.sendResponseHeaders(500, 0);
                    PrintStream printStream = new PrintStream(exchange.getResponseBody());
                    e.printStackTrace(printStream);
                    printStream.flush();
                    exchange.close();
                }
            }
        });
        System.out.println("Starting Sentinel SuperPro test at HTTP port " + port);
        server.start();
    }

    private static void respondWith(String fileName, HttpExchange exchange) throws IOException {
        // Canonical paths resolve dot segments and links, so a name that resolves outside the
        // working directory fails the prefix check and is answered as a missing file.
        File baseDir = new File("").getCanonicalFile();
        File file = new File(baseDir, fileName).getCanonicalFile();
        if (!file.toPath().startsWith(baseDir.toPath())) {
            throw new FileNotFoundException(fileName);
        }
        if (file.exists()) {
            // The exact file length is sent as the content length before the body is copied.
            exchange.sendResponseHeaders(200, file.length());
            try (FileInputStream in = new FileInputStream(file)) {
                IOUtils.copy(in, exchange.getResponseBody());
            }
            exchange.close();
        } else {
            throw new FileNotFoundException(fileName);
        }
    }
}
