/*
 * Stands in for Allure TestOps (the REST API this program calls): no real server, in memory; the seed file is the initial state, data():
 * token, account, projects, statuses, workflows, roles, members (users), integrations (issue trackers), testLayers, customFields{id,name,projectIds},
 * customFieldValues{id,name,customField}, comments{id,testCaseId,body}, attachments{id,testCaseId|sharedStepId,name,contentType,content (base64)|text},
 * testCases{id,projectId,name,...,tags,links,status,workflow,testLayer,cfv,issues,relations,members,examples,scenario}, sharedSteps{id,projectId,name,scenario},
 * nextId; scenario = {root{children}, scenarioSteps{"<id>":{id,body,bodyJson,children,expectedResultId | attachmentId | sharedStepId}}}.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

public class AllureTestOpsStub extends StubServer {

    private static final Set<String> INTERNAL = Set.of("scenario", "cfv", "issues", "relations", "members", "examples");
    private static final Pattern ID = Pattern.compile("/(-?\\d+)(?=/|$)");

    public AllureTestOpsStub(final Path seed) throws IOException {
        super(seed);
        for (String k : List.of("projects", "statuses", "workflows", "roles", "integrations", "testLayers", "customFields",
                "customFieldValues", "members", "testCases", "sharedSteps", "attachments", "comments")) {
            if (!data.has(k)) {
                data.putArray(k);
            }
        }
        data.put("nextId", Math.max(data.path("nextId").asLong(1), maxId(data) + 1));
    }

    public static void main(final String[] args) throws IOException {
        new AllureTestOpsStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    /** An error reply thrown from deep inside a handler. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int code;

        Fail(final int code, final String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    protected synchronized Reply route(final Request r) throws Exception {
        if (!("Api-Token " + data.path("token").asText()).equals(r.header("Authorization"))) {
            return status(401);
        }
        final List<Long> ids = new ArrayList<>();
        final Matcher m = ID.matcher(r.path());
        while (m.find()) {
            ids.add(Long.parseLong(m.group(1)));
        }
        try {
            return route(r, r.method() + " " + m.replaceAll("/#"), ids.isEmpty() ? -1 : ids.get(0), r.query());
        } catch (Fail f) {
            return new Reply(f.code, MAPPER.createObjectNode().put("message", f.getMessage()), "application/json");
        }
    }

    private Reply route(final Request r, final String key, final long id, final Map<String, String> q) throws IOException {
        switch (key) {
            case "GET api/uaa/account/me": return ok(data.get("account"));
            case "GET api/rs/testcase/__search": return ok(page(filter("testCases", q).filter(rql(q.get("rql")))
                    .filter(tc -> tc.path("deleted").asBoolean() == Boolean.parseBoolean(q.get("deleted")))
                    .map(this::view).toList(), q));
            case "GET api/rs/testcase": return ok(page(filter("testCases", q)
                    .filter(tc -> !tc.path("deleted").asBoolean()).map(this::view).toList(), q));
            case "POST api/rs/testcase": return ok(view(create("testCases", r.json())
                    .put("automated", false).put("deleted", false)));
            case "GET api/rs/testcase/#": return ok(view(must("testCases", id)));
            case "PATCH api/rs/testcase/#": return ok(view(patch(must("testCases", id), r.json())));
            case "DELETE api/rs/testcase/#":
                if (Boolean.parseBoolean(q.get("force"))) {
                    remove("testCases", id);
                } else {
                    must("testCases", id).put("deleted", true);
                }
                return status(200);
            case "GET api/rs/testcase/#/step": return ok(normalized(must("testCases", id), true));
            case "GET api/rs/sharedstep/#/step": return ok(normalized(must("sharedSteps", id), false));
            case "POST api/rs/testcase/#/scenario": return writeScenario(must("testCases", id), r.json(), "testCaseId");
            case "POST api/rs/sharedstep/#/scenario": return writeScenario(must("sharedSteps", id), r.json(), "sharedStepId");
            case "GET api/rs/testcase/#/scenario": return ok(legacy(scenario(must("testCases", id))));
            case "DELETE api/rs/testcase/#/scenario": must("testCases", id).remove("scenario"); return status(200);
            case "DELETE api/rs/testcase/step/#": return deleteStep("testCases", id);
            case "DELETE api/rs/sharedstep/step/#": return deleteStep("sharedSteps", id);
            case "GET api/rs/testcase/attachment": return ok(page(attachments("testCaseId", q), q));
            case "GET api/rs/sharedstep/attachment": return ok(page(attachments("sharedStepId", q), q));
            case "POST api/rs/testcase/attachment": return upload(r, "testCaseId", "testCases", "test_case");
            case "POST api/rs/sharedstep/attachment": return upload(r, "sharedStepId", "sharedSteps", "shared_step");
            case "GET api/rs/testcase/attachment/#/content": return content(attachment("testCaseId", id));
            case "GET api/rs/sharedstep/attachment/#/content": return content(attachment("sharedStepId", id));
            case "DELETE api/rs/testcase/attachment/#": attachment("testCaseId", id); remove("attachments", id); return status(200);
            case "DELETE api/rs/sharedstep/attachment/#": attachment("sharedStepId", id); remove("attachments", id); return status(200);
            case "GET api/rs/testcase/#/cfv": return ok(must("testCases", id).withArray("cfv"));
            case "POST api/rs/testcase/#/cfv": return ok(replace(must("testCases", id), "cfv", r.json(), this::cfValue));
            case "GET api/rs/testcase/#/issue": return ok(must("testCases", id).withArray("issues"));
            case "POST api/rs/testcase/#/issue": return ok(replace(must("testCases", id), "issues", r.json(), this::issue));
            case "GET api/rs/testcase/#/relation": return ok(must("testCases", id).withArray("relations"));
            case "POST api/rs/testcase/#/relation": return ok(replace(must("testCases", id), "relations", r.json(), this::relation));
            case "GET api/rs/testcase/#/members": return ok(must("testCases", id).withArray("members"));
            case "POST api/rs/testcase/#/members": return ok(replace(must("testCases", id), "members", r.json(),
                    mb -> MAPPER.createObjectNode().put("id", nextId()).setAll((ObjectNode) mb.deepCopy())));
            case "POST api/rs/testcase/#/example": return ok(replace(must("testCases", id), "examples", r.json(),
                    params -> MAPPER.createObjectNode().put("id", nextId()).set("parameters", params)));
            case "GET api/rs/role": return ok(data.get("roles"));
            case "GET api/rs/member": return ok(data.get("members"));
            case "POST api/rs/member": return ok(create("members", r.json()));
            case "GET api/rs/comment": return ok(page(stream(data.get("comments"))
                    .filter(c -> c.path("testCaseId").asText().equals(q.get("testCaseId"))).toList(), q));
            case "POST api/rs/comment":
                must("testCases", r.json().path("testCaseId").asLong());
                return ok(create("comments", r.json()));
            case "DELETE api/rs/comment/#": must("comments", id); remove("comments", id); return status(200);
            case "GET api/rs/status": return listOrPage(stream(data.get("statuses")).toList(), q);
            case "GET api/rs/workflow": return listOrPage(stream(data.get("workflows")).toList(), q);
            case "GET api/rs/workflow/#": return ok(must("workflows", id));
            case "GET api/rs/testlayer": return listOrPage(stream(data.get("testLayers")).toList(), q);
            case "POST api/rs/testlayer": return ok(create("testLayers", r.json()));
            case "GET api/rs/field": return ok(stream(data.get("customFields")).filter(cf -> !q.containsKey("projectId")
                    || stream(cf.path("projectIds")).anyMatch(p -> p.asText().equals(q.get("projectId")))).toList());
            case "GET api/rs/cf/suggest": return ok(page(stream(data.get("customFields")).filter(cf -> cf.path("name").asText()
                    .toLowerCase().contains(q.getOrDefault("query", "").toLowerCase())).toList(), q));
            case "POST api/rs/field", "POST api/rs/cf": return ok(create("customFields", r.json()));
            case "POST api/rs/cfproject/add-to-project":
                for (JsonNode cfId : r.json().path("ids")) {
                    final ObjectNode cf = must("customFields", cfId.asLong());
                    if (stream(cf.withArray("projectIds")).noneMatch(p -> p.asText().equals(q.get("projectId")))) {
                        cf.withArray("projectIds").add(Long.parseLong(q.get("projectId")));
                    }
                }
                return status(200);
            case "GET api/rs/sharedstep": return ok(page(filter("sharedSteps", q)
                    .filter(s -> s.path("name").asText().toLowerCase().contains(q.getOrDefault("search", "").toLowerCase()))
                    .filter(s -> !q.containsKey("archived") || s.path("archived").asText().equals(q.get("archived")))
                    .map(this::view).toList(), q));
            case "POST api/rs/sharedstep": return ok(view(create("sharedSteps", r.json()).put("archived", false)));
            default: return null;
        }
    }

    // ---- generic store helpers

    private long nextId() {
        final long id = data.get("nextId").asLong();
        data.put("nextId", id + 1);
        return id;
    }

    private static long maxId(final JsonNode node) {
        long max = node.path("id").isNumber() ? node.path("id").asLong() : 0;
        for (JsonNode child : node) {
            max = Math.max(max, maxId(child));
        }
        return max;
    }

    private static java.util.stream.Stream<JsonNode> stream(final JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false);
    }

    private ObjectNode find(final String kind, final long id) {
        return (ObjectNode) stream(data.get(kind)).filter(n -> n.path("id").asLong() == id).findFirst().orElse(null);
    }

    private ObjectNode must(final String kind, final long id) {
        final ObjectNode node = find(kind, id);
        if (node == null) {
            throw new Fail(404, kind + " " + id + " not found");
        }
        return node;
    }

    private void remove(final String kind, final long id) {
        final ArrayNode array = (ArrayNode) data.get(kind);
        for (int i = array.size() - 1; i >= 0; i--) {
            if (array.get(i).path("id").asLong() == id) {
                array.remove(i);
            }
        }
    }

    private ObjectNode create(final String kind, final JsonNode body) {
        if (body.has("projectId")) {
            must("projects", body.path("projectId").asLong());
        }
        final long id = nextId();
        final ObjectNode node = MAPPER.createObjectNode().put("id", id);
        node.setAll((ObjectNode) body.deepCopy());
        node.put("id", id);
        INTERNAL.forEach(node::remove);
        ((ArrayNode) data.get(kind)).add(resolve(node));
        return node;
    }

    private java.util.stream.Stream<JsonNode> filter(final String kind, final Map<String, String> q) {
        return stream(data.get(kind)).filter(n -> !q.containsKey("projectId") || n.path("projectId").asText().equals(q.get("projectId")));
    }

    private ObjectNode view(final JsonNode node) {
        final ObjectNode copy = node.deepCopy();
        INTERNAL.forEach(copy::remove);
        return copy;
    }

    private ObjectNode page(final List<? extends JsonNode> all, final Map<String, String> q) {
        final int page = Integer.parseInt(q.getOrDefault("page", "0"));
        final int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "20")));
        final ObjectNode out = MAPPER.createObjectNode();
        final ArrayNode content = out.putArray("content");
        all.stream().skip((long) page * size).limit(size).forEach(content::add);
        return out.put("number", page).put("size", size).put("totalElements", all.size())
                .put("totalPages", (all.size() + size - 1) / size);
    }

    private Reply listOrPage(final List<JsonNode> all, final Map<String, String> q) {
        return q.containsKey("page") || q.containsKey("size") ? ok(page(all, q)) : ok(all);
    }

    // ---- test cases

    private ObjectNode patch(final ObjectNode tc, final JsonNode body) {
        body.properties().forEach(f -> {
            if (!f.getKey().equals("id") && !INTERNAL.contains(f.getKey())) {
                tc.set(f.getKey(), f.getValue());
            }
        });
        return resolve(tc);
    }

    /** statusId / workflowId / testLayerId win over the nested objects; unknown ids are a 400. */
    private ObjectNode resolve(final ObjectNode node) {
        final String[][] refs = {{"statusId", "status", "statuses"}, {"workflowId", "workflow", "workflows"},
            {"testLayerId", "testLayer", "testLayers"}};
        for (String[] ref : refs) {
            if (node.hasNonNull(ref[0])) {
                final ObjectNode target = find(ref[2], node.get(ref[0]).asLong());
                if (target == null) {
                    throw new Fail(400, ref[2] + " " + node.get(ref[0]) + " not found");
                }
                node.set(ref[1], target.deepCopy());
            }
        }
        return node;
    }

    private Predicate<JsonNode> rql(final String rql) {
        return rql == null || rql.isBlank() ? tc -> true : new Rql(rql).or();
    }

    /** RQL subset: tag/id/automated with = or in, and/or; other clauses match everything. */
    private static final class Rql {
        private final List<String> tokens = new ArrayList<>();
        private int i;

        Rql(final String rql) {
            final Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|[\\[\\],]|=|[^\\s\\[\\],=\"]+").matcher(rql);
            while (m.find()) {
                tokens.add(m.group(1) != null ? "\"" + m.group(1).replaceAll("\\\\(.)", "$1") : m.group());
            }
        }

        private boolean is(final String token) {
            if (i < tokens.size() && tokens.get(i).equalsIgnoreCase(token)) {
                i++;
                return true;
            }
            return false;
        }

        private String next() {
            return i < tokens.size() ? tokens.get(i++) : "";
        }

        Predicate<JsonNode> or() {
            Predicate<JsonNode> p = and();
            while (is("or")) {
                p = p.or(and());
            }
            return p;
        }

        private Predicate<JsonNode> and() {
            Predicate<JsonNode> p = clause();
            while (is("and")) {
                p = p.and(clause());
            }
            return p;
        }

        private Predicate<JsonNode> clause() {
            final String field = next().toLowerCase();
            if (field.isEmpty() || field.equals("true")) {
                return tc -> true;
            }
            next();
            final List<String> values = new ArrayList<>();
            if (is("[")) {
                while (i < tokens.size() && !is("]")) {
                    final String v = next();
                    if (!v.equals(",")) {
                        values.add(v.replaceFirst("^\"", ""));
                    }
                }
            } else {
                values.add(next().replaceFirst("^\"", ""));
            }
            return switch (field) {
                case "tag" -> tc -> stream(tc.path("tags")).anyMatch(t -> values.contains(t.path("name").asText()));
                case "id" -> tc -> values.contains(tc.path("id").asText());
                case "automated" -> tc -> values.contains(String.valueOf(tc.path("automated").asBoolean()));
                default -> tc -> true;
            };
        }
    }

    /** POST testcase/{id}/cfv|issue|relation|members|example: replaces the list; a bad entry (4xx) leaves the old one. */
    private ArrayNode replace(final ObjectNode tc, final String field, final JsonNode body, final Function<JsonNode, JsonNode> each) {
        final ArrayNode out = MAPPER.createArrayNode();
        body.forEach(n -> out.add(each.apply(n)));
        tc.set(field, out);
        return out;
    }

    /** Finds or creates the value {name, customField{id|name}} of a known custom field. */
    private ObjectNode cfValue(final JsonNode v) {
        final ObjectNode cf = (ObjectNode) stream(data.get("customFields")).filter(c -> v.at("/customField/id").isNumber()
                ? c.path("id").asLong() == v.at("/customField/id").asLong()
                : c.path("name").asText().equals(v.at("/customField/name").asText())).findFirst()
                .orElseThrow(() -> new Fail(400, "unknown custom field " + v.path("customField")));
        return (ObjectNode) stream(data.get("customFieldValues")).filter(e -> e.at("/customField/id").asLong() == cf.get("id").asLong()
                && e.path("name").asText().equals(v.path("name").asText())).findFirst().orElseGet(() -> {
                    final ObjectNode created = MAPPER.createObjectNode().put("id", nextId()).put("name", v.path("name").asText());
                    created.putObject("customField").put("id", cf.get("id").asLong()).put("name", cf.path("name").asText());
                    ((ArrayNode) data.get("customFieldValues")).add(created);
                    return created;
                }).deepCopy();
    }

    private JsonNode issue(final JsonNode issue) {
        must("integrations", issue.path("integrationId").asLong());
        return MAPPER.createObjectNode().put("id", nextId()).setAll((ObjectNode) issue.deepCopy());
    }

    private JsonNode relation(final JsonNode rel) {
        final ObjectNode target = must("testCases", rel.at("/target/id").asLong());
        final ObjectNode stored = MAPPER.createObjectNode().put("id", nextId());
        stored.putObject("target").put("id", target.get("id").asLong()).put("name", target.path("name").asText());
        return stored.set("type", rel.get("type"));
    }

    // ---- scenarios: stored normalized per owner

    private static ObjectNode scenario(final ObjectNode owner) {
        if (!owner.has("scenario")) {
            owner.set("scenario", emptyScenario());
        }
        return (ObjectNode) owner.get("scenario");
    }

    private static ObjectNode emptyScenario() {
        final ObjectNode sc = MAPPER.createObjectNode();
        sc.putObject("root").putArray("children");
        sc.putObject("scenarioSteps");
        return sc;
    }

    /** POST …/scenario replaces the scenario; a bad step (400) leaves the old one. */
    private Reply writeScenario(final ObjectNode owner, final JsonNode body, final String ownerKey) {
        final ObjectNode sc = emptyScenario();
        for (JsonNode step : body.path("steps")) {
            ((ArrayNode) sc.at("/root/children")).add(addStep(owner, step, (ObjectNode) sc.get("scenarioSteps"), ownerKey));
        }
        owner.set("scenario", sc);
        return status(200);
    }

    /** Stores a v2 step (by "type") or a legacy step ({name, expectedResult, steps, attachments}) and returns its id. */
    private long addStep(final ObjectNode owner, final JsonNode s, final ObjectNode steps, final String ownerKey) {
        final long id = nextId();
        final ObjectNode st = steps.putObject(String.valueOf(id)).put("id", id);
        final String type = s.path("type").asText("");
        if (type.equals("attachment")) {
            final ObjectNode att = find("attachments", s.path("attachmentId").asLong(Long.MIN_VALUE));
            if (att == null || att.path(ownerKey).asLong() != owner.get("id").asLong()) {
                throw new Fail(400, "attachment " + s.path("attachmentId") + " not found on " + ownerKey + " " + owner.get("id"));
            }
            st.put("attachmentId", att.get("id").asLong());
        } else if (type.equals("shared")) {
            if (find("sharedSteps", s.path("sharedStepId").asLong(Long.MIN_VALUE)) == null) {
                throw new Fail(400, "shared step " + s.path("sharedStepId") + " not found");
            }
            st.put("sharedStepId", s.get("sharedStepId").asLong());
        } else if (type.equals("body") || type.equals("expected_body") || type.isEmpty()) {
            if (s.hasNonNull(type.isEmpty() ? "name" : "body")) {
                st.set("body", s.get(type.isEmpty() ? "name" : "body"));
            }
            if (s.hasNonNull("bodyJson")) {
                st.set("bodyJson", s.get("bodyJson"));
            }
            final ArrayNode children = st.putArray("children");
            s.path("steps").forEach(c -> children.add(addStep(owner, c, steps, ownerKey)));
            s.path("attachments").forEach(a -> children.add(addStep(owner,
                    MAPPER.createObjectNode().put("type", "attachment").set("attachmentId", a.get("id")), steps, ownerKey)));
            final List<JsonNode> expected = new ArrayList<>();
            s.path("expectedResultSteps").forEach(expected::add);
            if (type.isEmpty() && s.hasNonNull("expectedResult")) {
                expected.add(MAPPER.createObjectNode().put("type", "expected_body").set("body", s.get("expectedResult")));
            }
            if (!expected.isEmpty()) {
                final long erId = nextId();
                final ArrayNode erChildren = steps.putObject(String.valueOf(erId)).put("id", erId).putArray("children");
                expected.forEach(e -> erChildren.add(addStep(owner, e, steps, ownerKey)));
                st.put("expectedResultId", erId);
            }
        } else {
            throw new Fail(400, "unknown step type " + type);
        }
        return id;
    }

    private Reply deleteStep(final String kind, final long stepId) {
        for (JsonNode owner : data.get(kind)) {
            final JsonNode steps = owner.path("scenario").path("scenarioSteps");
            if (steps.has(String.valueOf(stepId))) {
                removeSubtree((ObjectNode) steps, stepId);
                unlink(owner.at("/scenario/root/children"), stepId);
                steps.forEach(st -> {
                    unlink(st.path("children"), stepId);
                    if (st.path("expectedResultId").asLong() == stepId) {
                        ((ObjectNode) st).remove("expectedResultId");
                    }
                });
                return status(200);
            }
        }
        throw new Fail(404, "step " + stepId + " not found");
    }

    private static void removeSubtree(final ObjectNode steps, final long id) {
        final JsonNode st = steps.remove(String.valueOf(id));
        if (st != null) {
            st.path("children").forEach(c -> removeSubtree(steps, c.asLong()));
            if (st.has("expectedResultId")) {
                removeSubtree(steps, st.get("expectedResultId").asLong());
            }
        }
    }

    private static void unlink(final JsonNode children, final long id) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).asLong() == id) {
                ((ArrayNode) children).remove(i);
            }
        }
    }

    /** GET …/step: root, scenarioSteps, the attachments the steps reference and, for a test case, the shared steps it uses. */
    private ObjectNode normalized(final ObjectNode owner, final boolean testCase) {
        final ObjectNode sc = scenario(owner);
        final ObjectNode out = sc.deepCopy();
        referenced(sc, out.putObject("attachments"));
        if (testCase) {
            final ObjectNode shared = out.putObject("sharedSteps");
            final ObjectNode sharedScenarioSteps = out.putObject("sharedStepScenarioSteps");
            final ObjectNode sharedAtts = out.putObject("sharedStepAttachments");
            for (JsonNode st : sc.get("scenarioSteps")) {
                final ObjectNode ss = st.has("sharedStepId") ? find("sharedSteps", st.get("sharedStepId").asLong()) : null;
                if (ss != null) {
                    final ObjectNode ssc = scenario(ss);
                    shared.putObject(ss.get("id").asText()).put("id", ss.get("id").asLong()).put("body", ss.path("name").asText())
                            .put("name", ss.path("name").asText()).set("children", ssc.at("/root/children").deepCopy());
                    sharedScenarioSteps.setAll((ObjectNode) ssc.get("scenarioSteps").deepCopy());
                    referenced(ssc, sharedAtts);
                }
            }
        }
        return out;
    }

    private void referenced(final ObjectNode sc, final ObjectNode into) {
        for (JsonNode st : sc.get("scenarioSteps")) {
            final ObjectNode att = st.has("attachmentId") ? find("attachments", st.get("attachmentId").asLong()) : null;
            if (att != null) {
                into.set(att.get("id").asText(), meta(att));
            }
        }
    }

    /** Legacy GET testcase/{id}/scenario, derived from the normalized steps (shared steps inlined). */
    private ObjectNode legacy(final ObjectNode sc) {
        final ObjectNode out = MAPPER.createObjectNode();
        final ArrayNode steps = out.putArray("steps");
        sc.at("/root/children").forEach(c -> legacyStep(sc, c.asLong(), steps, null));
        return out;
    }

    private void legacyStep(final ObjectNode sc, final long id, final ArrayNode into, final ObjectNode parent) {
        final JsonNode st = sc.path("scenarioSteps").path(String.valueOf(id));
        if (st.has("attachmentId")) {
            final ObjectNode att = find("attachments", st.get("attachmentId").asLong());
            final ObjectNode target = parent != null ? parent : legacyNode(into, "");
            if (att != null) {
                target.withArray("attachments").add(meta(att));
            }
        } else if (st.has("sharedStepId")) {
            final ObjectNode ss = find("sharedSteps", st.get("sharedStepId").asLong());
            if (ss != null) {
                final ObjectNode ssc = scenario(ss);
                ssc.at("/root/children").forEach(c -> legacyStep(ssc, c.asLong(), into, parent));
            }
        } else if (!st.isMissingNode()) {
            final ObjectNode node = legacyNode(into, st.path("body").asText(""));
            final List<String> expected = new ArrayList<>();
            sc.path("scenarioSteps").path(st.path("expectedResultId").asText()).path("children").forEach(e ->
                    expected.add(sc.path("scenarioSteps").path(e.asText()).path("body").asText("")));
            if (!expected.isEmpty()) {
                node.put("expectedResult", String.join("\n", expected));
            }
            st.path("children").forEach(c -> legacyStep(sc, c.asLong(), node.withArray("steps"), node));
        }
    }

    private static ObjectNode legacyNode(final ArrayNode into, final String name) {
        final ObjectNode node = into.addObject().put("name", name);
        node.putArray("steps");
        node.putArray("attachments");
        return node;
    }

    // ---- attachments

    private static ObjectNode meta(final JsonNode att) {
        final ObjectNode copy = att.deepCopy();
        copy.remove(List.of("content", "text"));
        return copy;
    }

    private List<JsonNode> attachments(final String ownerKey, final Map<String, String> q) {
        return stream(data.get("attachments")).filter(a -> a.has(ownerKey) && a.get(ownerKey).asText().equals(q.get(ownerKey)))
                .map(a -> (JsonNode) meta(a)).toList();
    }

    private ObjectNode attachment(final String ownerKey, final long id) {
        final ObjectNode att = must("attachments", id);
        if (!att.has(ownerKey)) {
            throw new Fail(404, "attachments " + id + " not found");
        }
        return att;
    }

    private static Reply content(final ObjectNode att) {
        final byte[] bytes = att.has("text") ? att.get("text").asText().getBytes(StandardCharsets.UTF_8)
                : Base64.getDecoder().decode(att.path("content").asText());
        return bytes(bytes, att.path("contentType").asText("application/octet-stream"));
    }

    /** multipart/form-data: parts named "file" (filename, Content-Type); the owner id as query or text part. */
    private Reply upload(final Request r, final String ownerKey, final String ownerKind, final String entity) {
        final String boundary = r.header("Content-Type").replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        final Map<String, String> fields = new HashMap<>(r.query());
        final List<ObjectNode> files = new ArrayList<>();
        for (String part : new String(r.body(), StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            final int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) {
                continue;
            }
            final String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            final byte[] body = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))
                    .getBytes(StandardCharsets.ISO_8859_1);
            final Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            final Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            final Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+?)\\s*$").matcher(head);
            if (filename.find()) {
                final ObjectNode att = MAPPER.createObjectNode().put("id", 0).put("name", filename.group(1)).put("entity", entity)
                        .put("contentType", type.find() ? type.group(1) : "application/octet-stream")
                        .put("contentLength", body.length).put("content", Base64.getEncoder().encodeToString(body));
                files.add(att);
            } else if (name.find()) {
                fields.putIfAbsent(name.group(1), new String(body, StandardCharsets.UTF_8).trim());
            }
        }
        final long owner = must(ownerKind, Long.parseLong(fields.getOrDefault(ownerKey, "-1"))).get("id").asLong();
        final ArrayNode out = MAPPER.createArrayNode();
        for (ObjectNode att : files) {
            ((ArrayNode) data.get("attachments")).add(att.put("id", nextId()).put(ownerKey, owner));
            out.add(meta(att));
        }
        return ok(out);
    }
}
