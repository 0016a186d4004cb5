/*
 * Stand-in for the outside servers the app fetches from (YouTube's feeds, the podcast feeds and audio, the
 * website): a small HTTP server on 127.0.0.1 that serves the files of a folder, stubs/www by default. No answer is
 * made up in code; what it serves is what the folder holds.
 * Run: java stubs/standin/StandInServer.java [port [folder]]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of a local folder over HTTP on the loopback address in place of the app's
 * remote servers: only GET and HEAD are answered, other methods and missing files get 404, and the
 * content type comes from the file extension alone.
 */
public class StandInServer {
    public static final int PORT = 8765;

    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port, root);
        System.out.println("Serving " + root.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!("GET".equals(exchange.getRequestMethod()) || head) || ("/" + path + "/").contains("/../")
                    || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "xml":
                return "application/xml";
            case "html":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json";
            case "txt":
                return "text/plain; charset=utf-8";
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp3":
                return "audio/mpeg";
            default:
                return "application/octet-stream";
        }
    }
}
