// Stand-in for the app maker's content servers (feeds, remote-config values, images): serves the files under stubs/content on this machine.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves GET (and HEAD) /a/b/c.json from root/a/b/c.json. The file is read at each request, so a
 * test may edit the files (in its own copy of the folder) to change the answers. The query string
 * is ignored; a missing file, a directory or a path leaving the root gives 404.
 */
public final class ContentServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private ContentServer(HttpServer server, ExecutorService executor, Path root) {
        this.server = server;
        this.executor = executor;
        this.root = root;
    }

    /** Starts serving root on localhost; port 0 picks any free port. */
    public static ContentServer start(File root, int port) {
        try {
            Path rootPath = root.getCanonicalFile().toPath();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            });
            ContentServer cs = new ContentServer(server, executor, rootPath);
            server.createContext("/", cs::handle);
            server.setExecutor(executor);
            server.start();
            return cs;
        } catch (IOException e) {
            throw new RuntimeException("content server could not start on port " + port, e);
        }
    }

    /** e.g. "http://localhost:8123" (no trailing slash). */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The paths requested so far (without query), oldest first. */
    public List<String> requestedPaths() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = resolve(path);
            if (file == null || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
        } finally {
            exchange.close();
        }
    }

    private Path resolve(String path) {
        if (path == null) return null;
        String rel = path.startsWith("/") ? path.substring(1) : path;
        if (rel.isEmpty()) return null;
        Path file = root.resolve(rel).normalize();
        return file.startsWith(root) ? file : null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // No validators are sent and every answer must be revalidated, so edited files are seen at once.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** args: root directory, optional port (default 0 = any free port). */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: java contentserver.ContentServer <root dir> [port]");
            System.exit(2);
        }
        File root = new File(args[0]);
        if (!root.isDirectory()) {
            System.err.println("not a directory: " + root);
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        ContentServer cs = start(root, port);
        System.out.println(cs.url());
        System.out.flush();
        Thread.currentThread().join();
    }
}
