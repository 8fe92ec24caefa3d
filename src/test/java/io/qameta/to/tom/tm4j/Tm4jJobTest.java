/*
 * Tests Tm4jProvider end to end. A Tm4jStub serves the example project, and each test may edit the
 * stub's JSON data before the run to add cases, parameters or attachments. The run helper wires
 * both stubs into the config and returns the AllureTestOpsStub's data. The steps helper renders a
 * migrated scenario as one compact string by walking ids through scenarioSteps and expanding
 * attachments and shared steps recursively, while values turns tags, issues or custom fields into
 * a sorted line. Assertions then compare whole renderings, so step order and nesting are checked
 * at once.
 */
package io.qameta.to.tom.tm4j;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;
import stubs.Tm4jStub;

import static io.qameta.to.tom.JobTests.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Tm4jJobTest {

    /**
     * This mapper parses the JSON literals that tests splice into the stub data.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Checked parse errors are rethrown unchecked so that json can be called inside the
     * data-editing lambdas.
     */
    private static JsonNode json(final String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode run(final Consumer<ObjectNode> change) throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var tm4j = new Tm4jStub(Path.of("examples/tm4j/tm4j.json"))) {
            final MigrationConfig config = JobTests.config("tm4j");
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getTm4jConfig().setEndpoint(tm4j.start().url());
            // Edits go into the stub's data after it starts but before the provider runs, so the
            // migration reads the edited project.
            change.accept(tm4j.data());
            JobTests.run(new Tm4jProvider(config, new MigrationLogger(false)));
            return testops.data();
        }
    }

    /** Scenario as text: body[children] => [expected]; attachments as @name=content; shared steps as {name: steps}. */
    private static String steps(final JsonNode data, final JsonNode scenario, final JsonNode ids) {
        final List<String> out = new ArrayList<>();
        for (JsonNode id : ids) {
            // Each id is resolved in the owner's scenarioSteps map; an unknown id yields a missing
            // node and an empty body.
            final JsonNode s = scenario.path("scenarioSteps").path(id.asText());
            String text = s.path("body").asText();
            if (s.has("attachmentId")) {
                final JsonNode a = find(data, "attachments", "id", s.path("attachmentId").asText());
                // An attachment step is replaced by its name and its Base64 content decoded into
                // text, for example "@77-form.png=form image".
                text = "@" + a.path("name").asText() + "=" + new String(Base64.getDecoder().decode(a.path("content").asText()));
            } else if (s.has("sharedStepId")) {
                final JsonNode ss = find(data, "sharedSteps", "id", s.path("sharedStepId").asText());
                // A shared step recurses through the two-argument overload on the shared step's
                // own scenario and is wrapped as {name: [...]}.
                text = "{" + ss.path("name").asText() + ": " + steps(data, ss) + "}";
            }
            // Children follow the text directly as a bracketed list with no space, for example
            // "Type the password[...]".
            if (!s.path("children").isEmpty()) {
                text += steps(data, scenario, s.path("children"));
            }
            // The expected result is a separate step whose children hold the text, so it is
            // rendered from those children after " => ".
            if (s.has("expectedResultId")) {
                text += " => " + steps(data, scenario,
                        scenario.path("scenarioSteps").path(s.path("expectedResultId").asText()).path("children"));
            }
            out.add(text);
        }
        // Entries are joined with "; " and bracketed, so each nested level shows as a bracketed
        // list inside its parent.
        return "[" + String.join("; ", out) + "]";
    }

    /**
     * Starts from the root's children of either a test case or a shared step.
     */
    private static String steps(final JsonNode data, final JsonNode owner) {
        return steps(data, owner.path("scenario"), owner.at("/scenario/root/children"));
    }

    private static String values(final JsonNode tc, final String array, final String path) {
        final List<String> out = new ArrayList<>();
        // Without a path, only names are listed. With one, each entry reads as the value at path,
        // then '=', then the name.
        tc.path(array).forEach(n -> out.add(path == null ? n.path("name").asText()
                : n.at(path).asText() + "=" + n.path("name").asText()));
        // Natural sort order makes the line independent of the order in which the migration wrote
        // the entries.
        out.sort(null);
        return String.join(", ", out);
    }

    @Test
    void migratesTestCases() throws Exception {
        final JsonNode data = run(d -> { });
        final JsonNode login = find(data, "testCases", "name", "Log in");
        assertEquals("login, migration-DEMO-T1, smoke", values(login, "tags", null));
        // Trim drops whitespace around the text, so only the Markdown content is compared.
        assertEquals("User logs in to the **shop**", login.path("description").asText().trim());
        assertEquals("User *ann* exists", login.path("precondition").asText().trim());
        assertEquals("Active", login.at("/status/name").asText());
        assertEquals("DEMO-10", values(login, "issues", null));
        assertEquals("Platform=Chrome, Priority=High, Section 1=Web, Section 2=Auth",
                values(login, "cfv", "/customField/name"));
        // Step one holds an attachment and its test data as children, step two is a shared step
        // with its own nested attachment, and step three is plain.
        assertEquals("[Open https://shop.example[@77-form.png=form image; user=ann] => [Login form is shown]; "
                + "{Enter credentials: [Type the password[@79-mask.png=mask image; password=secret] => [It is masked]]}; "
                + "Press Log in => [Home page is shown]]", steps(data, login));
        // 78-spec.txt sits in no step, yet it is still uploaded with its content.
        assertEquals("spec text", new String(Base64.getDecoder().decode(
                find(data, "attachments", "name", "78-spec.txt").path("content").asText())));
        assertEquals("[Search for a book]", steps(data, find(data, "testCases", "name", "Search")));
    }

    @Test
    void replacesParametersInStepsAndMigratesBddScripts() throws Exception {
        // DEMO-T5 calls DEMO-T6 as a step, and DEMO-T7 holds a BDD script; parameters are keyed by
        // case key.
        final JsonNode data = run(d -> {
            d.set("testCases", json("""
                    [{"key": "DEMO-T5", "name": "Pay", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "description": "Pay {sum} as {user}", "testData": "card={card}",
                       "expectedResult": "{sum} is paid to {shop}"}, {"index": 1, "testCaseKey": "DEMO-T6"}]}},
                     {"key": "DEMO-T6", "name": "Open shop", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "description": "Open {shop} as {user}"}]}},
                     {"key": "DEMO-T7", "name": "Discount", "testScript": {"type": "BDD",
                      "text": "Given a code\\nWhen it is applied\\nThen the price drops"}}]"""));
            // Parameter "shop" has no default for DEMO-T5, and "user" is listed twice.
            d.set("parameters", json("""
                    {"DEMO-T5": [{"name": "sum", "defaultValue": "$10"}, {"name": "user", "defaultValue": "ann"},
                                 {"name": "card", "defaultValue": "4111"}, {"name": "shop"},
                                 {"name": "user", "defaultValue": "bob"}],
                     "DEMO-T6": [{"name": "shop", "defaultValue": "books"}]}"""));
        });
        // Worked through: {sum} becomes $10, and {user} becomes ann from the first of the two user
        // entries. {card} in the test data becomes 4111, and {shop} stays as written because it
        // has no default. In the called case DEMO-T6 only its own parameters apply, so {shop}
        // becomes books and {user} stays.
        assertEquals("[Pay $10 as ann[card=4111] => [$10 is paid to {shop}]; {Open shop: [Open books as {user}]}]",
                steps(data, find(data, "testCases", "name", "Pay")));
        // The whole BDD script becomes a single step, with two spaces before each line break.
        assertEquals("[Given a code  \nWhen it is applied  \nThen the price drops]",
                steps(data, find(data, "testCases", "name", "Discount")));
    }

    @Test
    void migratesCommonCasesOnceWithTheirTablesAndTextScripts() throws Exception {
        // Order calls Checkout, which calls Card and Code, and Search has a plain-text script, so
        // common cases nest two levels deep.
        final JsonNode data = run(d -> {
            d.set("testCases", json("""
                    [{"key": "DEMO-T5", "name": "Order", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "description": "Read ![](../rest/tests/1.0/attachment/image/78)"},
                      {"index": 1, "testCaseKey": "DEMO-T6"}, {"index": 2, "testCaseKey": "DEMO-T9"}]}},
                     {"key": "DEMO-T6", "name": "Checkout", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "testCaseKey": "DEMO-T7"}, {"index": 1, "testCaseKey": "DEMO-T8"}]}},
                     {"key": "DEMO-T7", "name": "Card", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "description": "Type", "testData": "<p>card</p><table><tr><td>4111</td></tr></table>"}]}},
                     {"key": "DEMO-T8", "name": "Code", "testScript": {"type": "STEP_BY_STEP", "steps": [
                      {"index": 0, "description": "Type", "testData": "<p>code</p><table><tr><td>SALE</td></tr></table>"}]}},
                     {"key": "DEMO-T9", "name": "Search", "testScript": {"type": "PLAIN_TEXT", "text": "Find a book"}}]"""));
            // Attachment 78 is listed for DEMO-T5, matching the image link in its first step.
            d.set("attachments", json("{\"DEMO-T5\": [{\"id\": 78, \"filename\": \"spec.txt\"}]}"));
        });
        final JsonNode order = find(data, "testCases", "name", "Order");
        // The image link becomes an attachment child of the step "Read". Each HTML table in the
        // test data becomes a CSV attachment holding the cell text. The plain-text case becomes a
        // shared step with a single step.
        assertEquals("[Read[@78-spec.txt=spec text]; {Checkout: [Card[Type[card[@data1-1-1_table_0.csv=\"4111\"\n]]]; "
                + "Code[Type[code[@data1-2-1_table_0.csv=\"SALE\"\n]]]]}; {Search: [Find a book]}]", steps(data, order));
        // Collects the names of the target attachments whose testCaseId matches Order's id.
        final List<String> uploaded = new ArrayList<>();
        data.path("attachments").forEach(a -> {
            if (a.path("testCaseId").asLong() == order.path("id").asLong()) {
                uploaded.add(a.path("name").asText());
            }
        });
        // Only the spec file is attached to Order itself; the table CSVs are not among its
        // attachments.
        assertEquals(List.of("78-spec.txt"), uploaded);
    }
}
