// Stand-in for the app's update server (not reachable from here): answers /apps/update with the
// update info that MainActivity.onResult reads and serves the APK file it is given. Start it with
//   java stubs/server/update/UpdateServer.java VERSION FORCED APK_FILE   (e.g. 5 false app.apk)
// It listens on port 80, the port of the update URL that the build sets, and prints each
// request line with its form body.
package update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Offers version {@code version} of {@code apk}; {@code forced} makes the update compulsory. */
    public UpdateServer(int version, boolean forced, Path apk) throws IOException {
        String apkPath = "/apps/" + apk.getFileName();
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/apps/update", exchange -> {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath;
            String json = String.format("{\"name\":\"1\",\"description\":\"%d\",\"version\":\"%s\",\"url\":\"%s\"}",
                    version, forced ? "1" : "0", url);
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(apkPath, exchange -> send(exchange, Files.readAllBytes(apk)));
        server.start();
    }

    private void send(HttpExchange exchange, byte[] body) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + (form.isEmpty() ? "" : " " + form);
        requests.add(line);
        System.out.println("UpdateServer: " + line);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(Integer.parseInt(args[0]), Boolean.parseBoolean(args[1]), Paths.get(args[2]));
    }
}
