// Stand-in for Test IT's REST API v2 (PrivateToken auth): one project with its sections, attributes, work items
// (search with Skip/Take filtered by the body) and attachment bytes, served from a JSON data file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.stream.StreamSupport;

public class TestItStub extends StubServer {

    public TestItStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    @Override
    protected Reply route(final Request r) throws Exception {
        if (!("PrivateToken " + data.path("token").asText()).equals(r.header("Authorization"))) {
            return status(401);
        }
        final String[] p = r.path().split("/");
        if (p.length < 4 || !p[0].equals("api") || !p[1].equals("v2")) {
            return null;
        }
        if (p[2].equals("attachments") && p.length == 4) {
            final String file = data.path("files").path(p[3]).asText(null);
            return file == null ? null : bytes(file.startsWith("base64:") ? Base64.getDecoder().decode(file.substring(7))
                    : file.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        }
        if (p[2].equals("workItems") && p.length == 4) {
            return items().filter(w -> w.path("id").asText().equals(p[3]) || w.path("globalId").asText().equals(p[3]))
                    .findFirst().map(StubServer::ok).orElse(null);
        }
        if (!p[2].equals("projects") || !data.at("/project/id").asText().equals(p[3])) {
            return null;
        }
        if (p.length == 4 && r.method().equals("GET")) {
            return ok(data.get("project"));
        }
        if (p.length == 5 && p[4].equals("sections") && r.method().equals("GET")) {
            return ok(page(data.withArray("sections"), r.query()));
        }
        if (p.length == 5 && p[4].equals("attributes") && r.method().equals("GET")) {
            return ok(data.withArray("attributes"));
        }
        if (p.length == 6 && p[4].equals("workItems") && p[5].equals("search") && r.method().equals("POST")) {
            final JsonNode body = r.json().has("filter") ? r.json().get("filter") : r.json();
            final ArrayNode found = MAPPER.createArrayNode();
            items().filter(w -> body.properties().stream().allMatch(f -> f.getValue().equals(w.get(f.getKey()))))
                    .forEach(w -> found.addObject().put("id", w.path("id").asText()).put("globalId", w.path("globalId").asLong())
                            .put("name", w.path("name").asText()).put("entityTypeName", w.path("entityTypeName").asText())
                            .put("isAutomated", w.path("isAutomated").asBoolean()).put("isDeleted", w.path("isDeleted").asBoolean()));
            return ok(page(found, r.query()));
        }
        return null;
    }

    private java.util.stream.Stream<JsonNode> items() {
        return StreamSupport.stream(data.withArray("workItems").spliterator(), false);
    }

    private static ArrayNode page(final ArrayNode all, final Map<String, String> q) {
        final int skip = Integer.parseInt(q.getOrDefault("Skip", "0"));
        final int take = Integer.parseInt(q.getOrDefault("Take", "100"));
        final ArrayNode out = MAPPER.createArrayNode();
        StreamSupport.stream(all.spliterator(), false).skip(skip).limit(take).forEach(out::add);
        return out;
    }

    public static void main(final String[] args) throws Exception {
        new TestItStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }
}
