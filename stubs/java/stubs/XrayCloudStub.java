// Stand-in for Xray Cloud's API (authenticate with client id/secret, GraphQL getStatuses/getTest/getTestSet
// with Bearer token, step attachment bytes), serving the tests, preconditions and test sets of a JSON data file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XrayCloudStub extends StubServer {

    private static final Pattern TEST = Pattern.compile("getTest\\(issueId: \"(\\d+)\"\\)");
    private static final Pattern TEST_SET = Pattern.compile(
            "getTestSet\\(issueId: \"(\\d+)\"\\).*tests\\(start: (\\d+), limit: (\\d+)\\)");

    private final Set<String> tokens = new HashSet<>();

    public XrayCloudStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    @Override
    protected Reply route(final Request r) throws Exception {
        if (r.path().equals("api/v1/authenticate") && r.method().equals("POST")) {
            final JsonNode c = r.json();
            if (!c.path("client_id").asText().equals(data.path("clientId").asText())
                    || !c.path("client_secret").asText().equals(data.path("clientSecret").asText())) {
                return new Reply(401, MAPPER.createObjectNode().put("error", "Invalid client credentials"), "application/json");
            }
            final String token = UUID.randomUUID().toString();
            // Tokens stay valid for the life of the server and never expire here, unlike Xray's.
            tokens.add(token);
            return ok(token);
        }
        final String auth = r.header("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            return status(401);
        }
        if (r.path().equals("api/v2/graphql") && r.method().equals("POST")) {
            final String query = r.json().path("query").asText();
            final ObjectNode out = MAPPER.createObjectNode();
            // The query is matched by regular expressions on its exact text, so only this spacing
            // and argument order is recognized, whereas Xray's GraphQL endpoint parses the query
            // itself.
            final Matcher set = TEST_SET.matcher(query);
            final Matcher test = TEST.matcher(query);
            if (query.contains("getStatuses")) {
                out.set("getStatuses", data.withArray("statuses"));
            } else if (set.find()) {
                out.set("getTestSet", testSet(set.group(1), Integer.parseInt(set.group(2)), Integer.parseInt(set.group(3))));
            } else if (test.find()) {
                out.set("getTest", test(test.group(1)));
            } else {
                return ok(MAPPER.createObjectNode().set("errors",
                        MAPPER.createArrayNode().add(MAPPER.createObjectNode().put("message", "Unsupported query"))));
            }
            return ok(MAPPER.createObjectNode().set("data", out));
        }
        final String[] p = r.path().split("/");
        if (r.path().startsWith("api/v2/attachments/") && p.length == 4 && data.path("files").has(p[3])) {
            return bytes(data.path("files").path(p[3]).asText().getBytes(StandardCharsets.UTF_8),
                    "application/octet-stream");
        }
        return null;
    }

    private JsonNode find(final String section, final String issueId) {
        for (JsonNode node : data.withArray(section)) {
            if (node.path("issueId").asText().equals(issueId)) {
                return node;
            }
        }
        return null;
    }

    private JsonNode test(final String issueId) {
        final JsonNode stored = find("tests", issueId);
        if (stored == null) {
            return null;
        }
        final ObjectNode test = stored.deepCopy();
        final ArrayNode preconditions = test.putObject("preconditions").putArray("results");
        stored.path("preconditions").forEach(id -> preconditions.add(find("preconditions", id.asText())));
        final ArrayNode sets = test.putObject("testSets").putArray("results");
        for (JsonNode set : data.withArray("testSets")) {
            set.path("tests").forEach(id -> {
                if (id.asText().equals(issueId)) {
                    sets.addObject().put("issueId", set.path("issueId").asText()).set("jira", set.path("jira"));
                }
            });
        }
        return test;
    }

    private JsonNode testSet(final String issueId, final int start, final int limit) {
        final JsonNode set = find("testSets", issueId);
        if (set == null) {
            return null;
        }
        final ArrayNode ids = (ArrayNode) set.path("tests");
        final ObjectNode tests = MAPPER.createObjectNode().put("total", ids.size()).put("start", start).put("limit", limit);
        final ArrayNode results = tests.putArray("results");
        for (int i = start; i < Math.min(ids.size(), start + limit); i++) {
            final JsonNode test = find("tests", ids.get(i).asText());
            results.addObject().put("issueId", ids.get(i).asText()).set("jira", test == null ? null : test.path("jira"));
        }
        final ObjectNode out = MAPPER.createObjectNode().put("issueId", issueId);
        out.set("tests", tests);
        return out;
    }

    public static void main(final String[] args) throws Exception {
        new XrayCloudStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }
}
