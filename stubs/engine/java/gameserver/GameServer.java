// Stand-in for the game's server, on 127.0.0.1 at a free port. A POST is answered with the
// configuration JSON file it was given, signed in the Content-Hash header as the lowercase hex
// HMAC-SHA256 of the body keyed with the key it was given. A GET serves the files of the folder it
// was given, honouring a "Range: bytes=N-" header.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer implements AutoCloseable {
    private final HttpServer server;
    private final File filesDir;
    private final File configuration;
    private volatile String key;
    private final Deque<Integer> queuedStatuses = new ArrayDeque<>();
    /** The body of every POST received, in order. */
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());

    public GameServer(File configuration, String key, File filesDir) throws IOException {
        this.configuration = configuration;
        this.key = key;
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server, such as "/config" or "/files/a.bin". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The next POST is answered with this status and an empty body, before any configuration. */
    public void queueStatus(int status) {
        synchronized (queuedStatuses) {
            queuedStatuses.add(status);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod()))
                answerPost(exchange);
            else
                answerGet(exchange);
        } finally {
            exchange.close();
        }
    }

    private void answerPost(HttpExchange exchange) throws IOException {
        posts.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        Integer status;
        synchronized (queuedStatuses) {
            status = queuedStatuses.poll();
        }
        if (status != null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = Files.readAllBytes(configuration.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Content-Hash", sign(body, key));
        send(exchange, 200, body, 0);
    }

    private void answerGet(HttpExchange exchange) throws IOException {
        File file = new File(filesDir, exchange.getRequestURI().getPath());
        if (filesDir == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        send(exchange, from > 0 ? 206 : 200, body, from);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, int from) throws IOException {
        exchange.sendResponseHeaders(status, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Lowercase hex HMAC-SHA256 of the body keyed with the key. */
    public static String sign(byte[] body, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
