// Stand-in (not the project's code) for the app's update server, the host named in
// MainActivity.checkForUpdates (http://updates.example/api/getLatestVersion). It answers that GET
// with {"latestVersion": N}, N being the version it is given, and anything else with 404; it
// listens on loopback only, on a free port, and counts the requests it answered.
// The JVM's own http proxy setting (http.proxyHost / http.proxyPort) is pointed at it while it
// runs, so the app's request, its URL unchanged, reaches this machine and nothing outside.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateServer implements AutoCloseable {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public UpdateServer(int latestVersion) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean known = "GET".equals(exchange.getRequestMethod())
                    && "updates.example".equals(exchange.getRequestHeaders().getFirst("Host"))
                    && "/api/getLatestVersion".equals(exchange.getRequestURI().getPath());
            byte[] body = ("{\"latestVersion\":" + latestVersion + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) out.write(body);
            }
            requests.incrementAndGet();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
