// A stand-in for the game's server, not the real one: a small HTTP server on localhost that answers
// each request with a JSON object holding that request's query parameters (digits as numbers).
// Start: java stubs/SessionServer.java [port]   (8090 by default, the port in CGame.jad's Session-URL)
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class SessionServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String reply(String query) throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), "UTF-8");
            json.append(json.length() > 1 ? "," : "").append(quote(key)).append(':');
            json.append(value.matches("[0-9]+") ? value : quote(value));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("session stand-in on http://localhost:" + port + "/");
    }
}
