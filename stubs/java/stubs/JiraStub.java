// Stand-in for Jira Cloud's REST API (JQL search, issues with changelog and comments, wiki rendering,
// attachment bytes, session) with basic auth, serving the issues and files of a JSON data file.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraStub extends StubServer {

    private static final Pattern JQL = Pattern.compile("project\\s*=\\s*\"?([^\"\\s]+)\"?(?:.*issuetype\\s*=\\s*'([^']*)')?");

    public JiraStub(final Path dataFile) throws Exception {
        super(dataFile);
    }

    @Override
    protected Reply route(final Request r) throws Exception {
        if (!basicAuth(r, data.path("username").asText(), data.path("password").asText())) {
            return status(401);
        }
        final String[] p = r.path().split("/");
        if (r.path().equals("rest/auth/latest/session")) {
            return ok(MAPPER.createObjectNode().put("self", url() + r.path()).put("name", data.path("username").asText())
                    .set("loginInfo", MAPPER.createObjectNode()));
        }
        if (r.path().equals("rest/api/3/search/jql")) {
            final Matcher m = JQL.matcher(r.query().getOrDefault("jql", ""));
            final boolean found = m.find();
            final int start = Integer.parseInt(r.query().getOrDefault("nextPageToken", "0"));
            final int max = Integer.parseInt(r.query().getOrDefault("maxResults", "50"));
            final ArrayNode page = MAPPER.createArrayNode();
            int i = 0;
            boolean more = false;
            for (JsonNode issue : data.withArray("issues")) {
                final JsonNode f = issue.path("fields");
                if (found && f.path("project").path("key").asText().equals(m.group(1))
                        && (m.group(2) == null || f.path("issuetype").path("name").asText().equals(m.group(2)))
                        && i++ >= start) {
                    if (page.size() == max) {
                        more = true;
                        break;
                    }
                    page.addObject().put("id", issue.path("id").asText()).put("key", issue.path("key").asText());
                }
            }
            final ObjectNode res = MAPPER.createObjectNode().put("isLast", !more);
            res.set("issues", page);
            return ok(more ? res.put("nextPageToken", String.valueOf(start + max)) : res);
        }
        if (r.path().startsWith("rest/api/2/issue/") && p.length >= 5 && issue(p[4]) != null) {
            final JsonNode issue = issue(p[4]);
            if (p.length == 5) {
                return ok(((ObjectNode) issue.deepCopy()).without(List.of("changelog", "comments")));
            }
            final ArrayNode list = issue.withArray(p[5].equals("comment") ? "comments" : "changelog");
            final ObjectNode page = MAPPER.createObjectNode().put("startAt", 0).put("maxResults", 100)
                    .put("total", list.size());
            if (p.length == 6 && p[5].equals("comment")) {
                return ok(page.set("comments", list));
            }
            return p.length == 6 && p[5].equals("changelog") ? ok(page.put("isLast", true).set("values", list)) : null;
        }
        if (r.path().equals("rest/api/1.0/render") && r.method().equals("POST")) {
            return bytes(render(r.json().path("unrenderedMarkup").asText()).getBytes(StandardCharsets.UTF_8),
                    "text/html;charset=UTF-8");
        }
        if (r.path().startsWith("secure/attachment/") && p.length == 4 && data.path("files").has(p[2])) {
            return bytes(data.path("files").path(p[2]).asText().getBytes(StandardCharsets.UTF_8),
                    "application/octet-stream");
        }
        return null;
    }

    private JsonNode issue(final String keyOrId) {
        for (JsonNode issue : data.withArray("issues")) {
            if (issue.path("key").asText().equals(keyOrId) || issue.path("id").asText().equals(keyOrId)) {
                return issue;
            }
        }
        return null;
    }

    /** Wiki markup to HTML: headings, bullet lists, paragraphs, *bold*, _italic_, {{monospace}}, [text|url] links. */
    static String render(final String wiki) {
        final StringBuilder html = new StringBuilder();
        for (String block : wiki.trim().split("\\r?\\n\\s*\\r?\\n")) {
            final String[] lines = block.split("\\r?\\n");
            if (block.matches("(?s)h[1-6]\\. .*")) {
                final char n = block.charAt(1);
                html.append("<h").append(n).append('>').append(inline(block.substring(4))).append("</h").append(n).append('>');
            } else if (block.startsWith("* ") || block.startsWith("- ")) {
                html.append("<ul>");
                for (String line : lines) {
                    html.append("<li>").append(inline(line.replaceFirst("^[*-] ", ""))).append("</li>");
                }
                html.append("</ul>");
            } else {
                html.append("<p>").append(inline(String.join("<br/>\n", lines))).append("</p>");
            }
        }
        return html.toString();
    }

    private static String inline(final String text) {
        return text.replace("&", "&amp;").replace("<br/>", "\u0000").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\u0000", "<br/>")
                .replaceAll("\\*([^*\\n]+)\\*", "<b>$1</b>")
                .replaceAll("(?<!\\w)_([^_\\n]+)_(?!\\w)", "<em>$1</em>")
                .replaceAll("\\{\\{(.+?)}}", "<code>$1</code>")
                .replaceAll("\\[([^|\\]]+)\\|([^\\]]+)]", "<a href=\"$2\">$1</a>");
    }

    public static void main(final String[] args) throws Exception {
        new JiraStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }
}
