// Stand-in for TestRail's API v2 (index.php?/api/v2/...): projects, suites, sections, cases, shared steps and
// attachments from a JSON data file, Basic auth, bulk pages (limit/offset) or plain arrays (no limit: oldBulkApi).
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Predicate;

public class TestRailStub extends StubServer {

    public TestRailStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    public static void main(final String[] args) throws Exception {
        new TestRailStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    @Override
    protected Reply route(final Request request) {
        final String route = request.query().entrySet().stream().filter(e -> e.getValue().isEmpty())
                .map(e -> e.getKey()).filter(k -> k.startsWith("/api/v2/")).findFirst().orElse(null);
        if (!"index.php".equals(request.path()) || route == null) {
            return null;
        }
        if (!basicAuth(request, data.path("username").asText(), data.path("password").asText())) {
            return status(401);
        }
        final String[] parts = route.substring("/api/v2/".length()).split("/");
        final String id = parts.length > 1 ? parts[1] : "";
        final String suite = request.query().get("suite_id");
        switch (parts[0]) {
            case "get_project": return one("projects", o -> o.path("id").asText().equals(id));
            case "get_suite": return one("suites", o -> o.path("id").asText().equals(id));
            case "get_suites": return ok(filter("suites", o -> o.path("project_id").asText().equals(id)));
            case "get_case": return one("cases", o -> o.path("id").asText().equals(id));
            case "get_shared_step": return one("sharedSteps", o -> o.path("id").asText().equals(id));
            case "get_sections": return list(request, "sections", filter("sections",
                    o -> inProject(o, id) && o.path("suite_id").asText().equals(suite)));
            case "get_cases": return list(request, "cases", filter("cases", o -> inProject(o, id)
                    && o.path("suite_id").asText().equals(suite)
                    && o.path("is_deleted").asInt() == Integer.parseInt(request.query().getOrDefault("is_deleted", "0"))));
            case "get_attachments_for_case": {
                final ArrayNode found = filter("attachments", o -> o.path("case_id").asText().equals(id));
                found.forEach(a -> ((ObjectNode) a).remove("content"));
                return list(request, "attachments", found);
            }
            case "get_attachment": {
                final JsonNode a = filter("attachments", o -> o.path("id").asText().equals(id)).path(0);
                return a.isMissingNode() ? status(400)
                        : bytes(Base64.getDecoder().decode(a.path("content").asText()), "application/octet-stream");
            }
            default: return null;
        }
    }

    private boolean inProject(final JsonNode o, final String projectId) {
        return !filter("suites", s -> s.path("id").equals(o.path("suite_id"))
                && s.path("project_id").asText().equals(projectId)).isEmpty();
    }

    private ArrayNode filter(final String kind, final Predicate<JsonNode> test) {
        final ArrayNode out = MAPPER.createArrayNode();
        data.path(kind).forEach(o -> {
            if (test.test(o)) {
                out.add(o.deepCopy());
            }
        });
        return out;
    }

    private Reply one(final String kind, final Predicate<JsonNode> test) {
        final JsonNode found = filter(kind, test).path(0);
        return found.isMissingNode() ? status(400) : ok(found);
    }

    private Reply list(final Request request, final String kind, final ArrayNode all) {
        if (!request.query().containsKey("limit")) {
            return ok(all);
        }
        // No upper bound is put on limit here, whereas TestRail caps a bulk page at 250 rows.
        final int limit = Integer.parseInt(request.query().get("limit"));
        final int offset = Integer.parseInt(request.query().getOrDefault("offset", "0"));
        final ArrayNode page = MAPPER.createArrayNode();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            page.add(all.get(i));
        }
        final ObjectNode reply = MAPPER.createObjectNode().put("offset", offset).put("limit", limit).put("size", page.size());
        // Both links are always null here, whereas TestRail's bulk replies carry a next link while
        // more rows remain, so a client that follows next stops after the first page.
        reply.putObject("_links").putNull("next").putNull("prev");
        reply.set(kind, page);
        return ok(reply);
    }
}
