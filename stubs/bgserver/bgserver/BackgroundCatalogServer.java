/*
 * Stand-in for the background catalogue server, an outside service the app reads its lock-screen
 * backgrounds from (string resource background_catalog_url). Test-side only: it serves
 * GET /backgrounds.txt, one absolute image URL per line built from the files of a folder, and
 * GET /images/<name>, the bytes of one of those files. Bound to 127.0.0.1.
 * By hand: java bgserver.BackgroundCatalogServer [port (8765)] [folder (stubs/bgserver/images)]
 */
package bgserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class BackgroundCatalogServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File folder;

    /** Port 0 picks a free port; see getPort(). */
    public BackgroundCatalogServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backgrounds.txt", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveList(exchange);
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveImage(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL of the catalogue list. */
    public String getCatalogUrl() {
        return "http://127.0.0.1:" + getPort() + "/backgrounds.txt";
    }

    private File[] images() {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return null;
    }

    private void serveList(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !"/backgrounds.txt".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        StringBuilder list = new StringBuilder();
        for (File file : images()) {
            if (file.isFile() && contentType(file.getName()) != null) {
                list.append("http://127.0.0.1:").append(getPort()).append("/images/")
                        .append(URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20"))
                        .append('\n');
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/images/".length()), "UTF-8");
        File file = new File(folder, name);
        String type = contentType(name);
        if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
                || name.contains("\\") || name.startsWith(".") || type == null || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/bgserver/images");
        BackgroundCatalogServer server = new BackgroundCatalogServer(port, folder);
        server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + server.getCatalogUrl());
    }
}
