/*
 * Stand-in for the SDK's ad server, which can't be had here: JDK only. It keeps every request it
 * is sent (path and JSON body) and lists them at GET /received, one a line. It answers
 * getUserBanner with the banner that its data file holds for the request's member code, and
 * collectAroundLocations with the data file's shops; the other SDK paths get {"status":true},
 * and any other path a 404.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {
    public static final String DATA_FILE = "stubs/adserver/data.properties";
    private static final List<String> PATHS = Arrays.asList(
            "/app/registDeviceToken", "/app/postDeviceInfo", "/app/api/banner/getUserBanner",
            "/app/api/banner/onclick", "/app/api/banner/onremove", "/app/api/banner/markDisplayed",
            "/app/postGeoFenceTransitionTrigger", "/app/collectAroundLocations");
    private static final Pattern MEMBER_CODE = Pattern.compile("\"member_code\":\"([^\"]*)\"");

    private final Properties data = new Properties();
    private final List<String> received = new ArrayList<>();
    private final HttpServer server;

    /** Starts on the loopback address; port 0 takes a free one. */
    public AdServer(int port, String dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the server was sent, oldest first: "path body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String response;
        if (path.equals("/received")) {
            response = String.join("\n", received());
        } else if (!PATHS.contains(path)) {
            status = 404;
            response = "{\"status\":false}";
        } else {
            synchronized (received) {
                received.add(path + " " + body);
            }
            response = "{\"status\":true}";
            if (path.endsWith("/getUserBanner")) {
                Matcher memberCode = MEMBER_CODE.matcher(body);
                String banner = memberCode.find() ? data.getProperty("banner." + memberCode.group(1)) : null;
                response = banner == null ? "{\"status\":false}" : "{\"status\":true,\"banner\":" + banner + "}";
            } else if (path.endsWith("/collectAroundLocations")) {
                response = data.getProperty("locations");
            }
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** mvn -q compile exec:java [-Dexec.args=PORT]: serves until stopped, on port 8765 by default. */
    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, DATA_FILE);
        System.out.println("Ad server stand-in on http://localhost:" + adServer.getPort() + " (requests at /received)");
    }
}
