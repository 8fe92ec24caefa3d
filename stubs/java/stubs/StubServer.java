/*
 * Base of the in-memory stand-ins in stubs/: a JDK HTTP server that serves a JSON data file with Jackson.
 * It is no real server of any product; each subclass says what it stands in for.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StubServer implements AutoCloseable {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final ObjectNode data;
    private HttpServer server;

    protected StubServer(final Path dataFile) throws IOException {
        this.data = (ObjectNode) MAPPER.readTree(Files.readAllBytes(dataFile));
    }

    /** A request as the subclasses route it: path without the leading slash, decoded query parameters. */
    public record Request(String method, String path, Map<String, String> query, HttpExchange exchange, byte[] body) {
        public String header(final String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonNode json() throws IOException {
            return MAPPER.readTree(body);
        }
    }

    /** A reply: a status, and bytes or an object written as JSON. */
    public record Reply(int status, Object body, String contentType) {
    }

    public static Reply ok(final Object body) {
        return new Reply(200, body, "application/json");
    }

    public static Reply status(final int status) {
        return new Reply(status, null, null);
    }

    public static Reply bytes(final byte[] body, final String contentType) {
        return new Reply(200, body, contentType);
    }

    protected abstract Reply route(Request request) throws Exception;

    public StubServer start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public StubServer start() throws IOException {
        return start(0);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public ObjectNode data() {
        return data;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    protected boolean basicAuth(final Request request, final String username, final String password) {
        final String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(request.header("Authorization"));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = new LinkedHashMap<>();
        final String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = eq < 0 ? pair : pair.substring(0, eq);
                final String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        final String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Reply reply;
        try {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(new Request(exchange.getRequestMethod(), path, query, exchange, body));
        } catch (Exception e) {
            reply = new Reply(500, MAPPER.createObjectNode().put("message", String.valueOf(e)), "application/json");
        }
        if (reply == null) {
            reply = new Reply(404, MAPPER.createObjectNode().put("message", "Not found: " + path), "application/json");
        }
        final byte[] out = reply.body() == null ? new byte[0]
                : reply.body() instanceof byte[] b ? b : MAPPER.writeValueAsBytes(reply.body());
        if (reply.contentType() != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        }
        exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }
}
