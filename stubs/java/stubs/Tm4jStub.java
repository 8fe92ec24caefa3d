// Stand-in for a Jira Server's TM4J (Zephyr Scale Server) REST API (rest/atm/1.0, rest/tests/1.0) with basic auth,
// serving test cases, parameters, attachments and their bytes from a JSON data file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tm4jStub extends StubServer {

    private static final Pattern PROJECT = Pattern.compile("projectKey = \"([^\"]+)\"");

    public Tm4jStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    @Override
    protected Reply route(final Request r) {
        if (!basicAuth(r, data.path("username").asText(), data.path("password").asText())) {
            return status(401);
        }
        final String[] p = r.path().split("/");
        if (r.path().equals("rest/atm/1.0/testcase/search")) {
            // Only the projectKey clause of the query is read, and it is matched as a key prefix;
            // the rest of the query is ignored, unlike TM4J, which applies the whole query.
            final Matcher m = PROJECT.matcher(r.query().getOrDefault("query", ""));
            final String prefix = (m.find() ? m.group(1) : "") + "-T";
            final int start = Integer.parseInt(r.query().get("startAt"));
            final int max = Integer.parseInt(r.query().get("maxResults"));
            final ArrayNode page = MAPPER.createArrayNode();
            int i = 0;
            for (JsonNode test : data.withArray("testCases")) {
                if (test.path("key").asText().startsWith(prefix) && i++ >= start && page.size() < max) {
                    page.add(test);
                }
            }
            return ok(page);
        }
        if (r.path().startsWith("rest/atm/1.0/testcase/") && p.length >= 5) {
            final JsonNode test = testCase(p[4]);
            if (p.length == 5) {
                return test == null ? null : ok(test);
            }
            return p.length == 6 && p[5].equals("attachments") && test != null ? ok(list("attachments", p[4])) : null;
        }
        if (r.path().startsWith("rest/tests/1.0/testcase/") && p.length == 5 && testCase(p[4]) != null) {
            return ok(MAPPER.createObjectNode().put("key", p[4]).set("parameters", list("parameters", p[4])));
        }
        if (r.path().startsWith("rest/tests/1.0/attachment/image/") && p.length == 6
                && data.path("files").has(p[5])) {
            return bytes(data.path("files").path(p[5]).asText().getBytes(StandardCharsets.UTF_8),
                    "application/octet-stream");
        }
        return null;
    }

    private JsonNode list(final String section, final String key) {
        return data.path(section).has(key) ? data.path(section).path(key) : MAPPER.createArrayNode();
    }

    private JsonNode testCase(final String key) {
        for (JsonNode test : data.withArray("testCases")) {
            if (test.path("key").asText().equals(key)) {
                return test;
            }
        }
        return null;
    }

    public static void main(final String[] args) throws Exception {
        new Tm4jStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }
}
