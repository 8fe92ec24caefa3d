/*
 * Stand-in for the Azure DevOps / TFS REST API (project, test plans, suites, test cases, work items, attachments) through the
 * new "testplan" and the old "test" API, with basic auth (any user name + PAT), in memory from a JSON data file. Not the real service.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureDevOpsStub extends StubServer {

    private static final Pattern PATH = Pattern.compile("([^/]+)/(?:([^/]+)/)?_apis/(.+)");

    public AzureDevOpsStub(final Path dataFile) throws IOException {
        super(dataFile);
    }

    public static void main(final String[] args) throws IOException {
        new AzureDevOpsStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    @Override
    protected Reply route(final Request r) throws IOException {
        if (!basicAuth(r, data.path("username").asText(), data.path("password").asText())) {
            return status(401);
        }
        final Matcher p = PATH.matcher(r.path());
        final String projectName = data.path("project").path("name").asText();
        if (!p.matches() || !p.group(1).equals(data.path("organization").asText())
                || p.group(2) != null && !p.group(2).equals(projectName)) {
            return null;
        }
        final String rest = p.group(3);
        // Only api-version is read from the query; other parameters, such as fields or $expand on
        // a work item, are ignored, whereas the real service honours them.
        final boolean oldServer = r.query().getOrDefault("api-version", "").matches("[12]\\.0.*");
        Matcher m;
        if (p.group(2) == null && (m = match("projects/(.+)", rest)) != null) {
            return m.group(1).equals(projectName) ? ok(data.get("project")) : null;
        }
        if ((m = match("wit/workitems/(\\d+)", rest)) != null) {
            return workItem(m.group(1), oldServer);
        }
        if ((m = match("wit/attachments/([^/]+)", rest)) != null) {
            final JsonNode a = data.path("attachments").get(m.group(1));
            return a == null ? null : bytes(a.binaryValue(), "application/octet-stream");
        }
        if (p.group(2) == null) {
            return null;
        }
        if (match("(?:test|testplan)/plans", rest) != null) {
            return ok(list(data.path("plans")));
        }
        if ((m = match("(?:test|testplan)/plans/(\\d+)", rest)) != null) {
            return found(byId(data.path("plans"), m.group(1)));
        }
        if ((m = match("(test|testplan)/plans/(\\d+)/suites", rest)) != null) {
            final JsonNode root = data.path("suites").get(m.group(2));
            return root == null ? null : ok(list(MAPPER.createArrayNode().add(suite(root, null, "test".equals(m.group(1))))));
        }
        // The plan id in the path is not checked, so cases come from the suite id alone, whereas
        // the real service only finds a suite within the plan named in the path.
        if ((m = match("test/plans/\\d+/suites/(\\d+)/testcases(?:/(\\d+))?", rest)) != null) {
            final ArrayNode cases = testCases(m.group(1), true);
            return m.group(2) == null ? ok(list(cases)) : found(byId(cases, m.group(2)));
        }
        if ((m = match("testplan/plans/\\d+/suites/(\\d+)/TestCase/(\\d+)", rest)) != null) {
            final JsonNode one = byId(testCases(m.group(1), false), m.group(2));
            return one == null ? null : ok(list(MAPPER.createArrayNode().add(one)));
        }
        return null;
    }

    private static Matcher match(final String regex, final String path) {
        final Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static ObjectNode list(final JsonNode items) {
        final ObjectNode out = MAPPER.createObjectNode();
        out.set("value", items);
        return out.put("count", items.size());
    }

    private static JsonNode byId(final JsonNode items, final String id) {
        for (JsonNode item : items) {
            if (item.path("id").asText().equals(id) || item.path("workItem").path("id").asText().equals(id)
                    || item.path("testCase").path("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static Reply found(final JsonNode item) {
        return item == null ? null : ok(item);
    }

    // the suite tree as the test API ("parent", id as a string) or the testplan API ("parentSuite", "hasChildren") sends it
    private static ObjectNode suite(final JsonNode s, final JsonNode parent, final boolean testApi) {
        final ObjectNode out = MAPPER.createObjectNode().put("id", s.path("id").asInt()).put("name", s.path("name").asText());
        if (parent != null) {
            final ObjectNode ref = out.putObject(testApi ? "parent" : "parentSuite").put("name", parent.path("name").asText());
            ref.set("id", testApi ? MAPPER.valueToTree(parent.path("id").asText()) : parent.path("id"));
        }
        if (!testApi) {
            out.put("hasChildren", !s.path("children").isEmpty());
        }
        final ArrayNode children = out.putArray("children");
        s.path("children").forEach(c -> children.add(suite(c, s, testApi)));
        return out;
    }

    private ArrayNode testCases(final String suiteId, final boolean testApi) {
        final ArrayNode out = MAPPER.createArrayNode();
        for (JsonNode id : data.path("testCases").path(suiteId)) {
            final String title = data.path("workItems").path(id.asText()).path("fields").path("System.Title").asText();
            out.addObject().set(testApi ? "testCase" : "workItem", MAPPER.createObjectNode()
                    .put("name", title).set("id", testApi ? MAPPER.valueToTree(id.asText()) : id));
        }
        return out;
    }

    // TFS 2015 (api 1.0/2.0) sends CreatedBy as "Name <user>" and an html link to web/wi.aspx
    private Reply workItem(final String id, final boolean oldServer) {
        final JsonNode wi = data.path("workItems").get(id);
        if (wi == null) {
            return null;
        }
        final ObjectNode out = ((ObjectNode) wi.deepCopy()).put("id", Integer.parseInt(id));
        final ObjectNode fields = (ObjectNode) out.get("fields");
        final JsonNode by = fields.get("System.CreatedBy");
        if (oldServer && by != null) {
            fields.put("System.CreatedBy", by.path("displayName").asText() + " <" + by.path("uniqueName").asText() + ">");
        }
        final String projectId = data.path("project").path("id").asText();
        out.putObject("_links").putObject("html").put("href", oldServer
                ? url() + "web/wi.aspx?pcguid=" + projectId + "&id=" + id
                : url() + data.path("organization").asText() + "/" + projectId + "/_workitems/edit/" + id);
        return ok(out);
    }
}
