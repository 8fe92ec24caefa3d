// Stand-in for the Zephyr Scale Cloud REST API v2 (Bearer token, startAt/maxResults paging): test cases, statuses,
// test scripts, test steps, folders and issue links, from a JSON data file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ZephyrScaleCloudStub extends StubServer {

    public ZephyrScaleCloudStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    @Override
    protected Reply route(final Request r) {
        if (!("Bearer " + data.path("token").asText()).equals(r.header("Authorization"))) {
            return status(401);
        }
        final String[] p = r.path().split("/");
        if (r.path().equals("healthcheck")) {
            return ok(null);
        }
        if (r.path().equals("testcases")) {
            final List<JsonNode> tests = new ArrayList<>();
            data.withArray("testCases").forEach(t -> {
                if (t.path("key").asText().startsWith(r.query().get("projectKey") + "-T")) {
                    tests.add(testCase(t.path("key").asText()));
                }
            });
            return page(tests, r);
        }
        if (p.length == 2 && (p[0].equals("statuses") || p[0].equals("folders"))) {
            for (JsonNode item : data.withArray(p[0])) {
                if (item.path("id").asText().equals(p[1])) {
                    return ok(item);
                }
            }
            return null;
        }
        if (!p[0].equals("testcases") || testCase(p[1]) == null) {
            return null;
        }
        if (p.length == 2) {
            return ok(testCase(p[1]));
        }
        final JsonNode items = data.path(p[2]).path(p[1]);
        if (p[2].equals("testscript") && !items.isMissingNode()) {
            return ok(items);
        }
        if (p[2].equals("teststeps") && !items.isMissingNode()) {
            final List<JsonNode> steps = new ArrayList<>();
            items.forEach(steps::add);
            return page(steps, r);
        }
        if (p[2].equals("links")) {
            return ok(MAPPER.createObjectNode().set("issues", items.isMissingNode() ? MAPPER.createArrayNode() : items));
        }
        return null;
    }

    private JsonNode testCase(final String key) {
        for (JsonNode t : data.withArray("testCases")) {
            if (t.path("key").asText().equals(key)) {
                final ObjectNode test = t.deepCopy();
                final String script = data.path("testscript").has(key) ? "testscript"
                        : data.path("teststeps").has(key) ? "teststeps" : null;
                if (script != null) {
                    test.putObject("testScript").put("self", url() + "testcases/" + key + "/" + script);
                }
                return test;
            }
        }
        return null;
    }

    private Reply page(final List<JsonNode> items, final Request r) {
        // startAt and maxResults are required here: if one is missing, parseInt throws and the
        // base class replies 500, whereas Zephyr Scale Cloud gives both a default.
        final int start = Integer.parseInt(r.query().get("startAt"));
        final int max = Integer.parseInt(r.query().get("maxResults"));
        final ArrayNode values = MAPPER.createArrayNode();
        items.stream().skip(start).limit(max).forEach(values::add);
        final ObjectNode page = MAPPER.createObjectNode().put("startAt", start).put("maxResults", max)
                .put("total", items.size()).put("isLast", start + max >= items.size());
        page.set("values", values);
        return ok(page);
    }

    public static void main(final String[] args) throws Exception {
        new ZephyrScaleCloudStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }
}
