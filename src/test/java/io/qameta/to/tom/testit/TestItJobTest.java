/*
 * Tests TestItProvider against a TestIt stub fed from the testit example and a TestOps stub. run
 * starts both stubs, loads the testit example config, lets each test change TestItConfig through a
 * consumer, runs the job and returns the created test cases keyed by name. It also stores the
 * TestOps data and the TestIt URL in fields that the helpers and assertions read afterwards, so
 * each test calls run before anything else. The helpers read arrays, attachment contents and
 * scenario steps from that stored data.
 */
package io.qameta.to.tom.testit;

import com.fasterxml.jackson.databind.JsonNode;
import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import org.junit.jupiter.api.Test;
import stubs.AllureTestOpsStub;
import stubs.TestItStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TestItJobTest {

    /**
     * Filled by run with the data of the latest run; content reads attachments from it.
     */
    private JsonNode data;
    private String testItUrl;

    /**
     * The stubs close when run returns, while the returned map and the data field are still read
     * afterwards.
     */
    private Map<String, JsonNode> run(final Consumer<TestItConfig> tweak) throws Exception {
        try (AllureTestOpsStub ops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             TestItStub testIt = new TestItStub(Path.of("examples/testit/testit.json"))) {
            ops.start();
            testIt.start();
            final MigrationConfig config = JobTests.config("testit");
            config.getAllureConfig().setEndpoint(ops.url());
            testItUrl = testIt.url();
            config.getTestItConfig().setEndpoint(testItUrl);
            tweak.accept(config.getTestItConfig());
            JobTests.run(new TestItProvider(config, new MigrationLogger(false)));
            data = ops.data();
            // toMap throws on duplicate keys, so every migrated test case must have a distinct
            // name.
            return all(data.path("testCases")).collect(Collectors.toMap(tc -> tc.path("name").asText(), tc -> tc));
        }
    }

    private static Stream<JsonNode> all(final JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false);
    }

    private static List<String> texts(final JsonNode array, final String field) {
        return all(array).map(n -> n.path(field).asText()).toList();
    }

    /**
     * Finds the attachment with the given id and decodes its Base64 content as UTF-8 text;
     * orElseThrow fails the test when none matches.
     */
    private String content(final JsonNode attachmentId) {
        return all(data.path("attachments")).filter(a -> a.path("id").equals(attachmentId))
                .map(a -> new String(Base64.getDecoder().decode(a.path("content").asText()), StandardCharsets.UTF_8))
                .findFirst().orElseThrow();
    }

    /**
     * Looks a step up in the owner's scenarioSteps map by the text of its id; JsonNode.at returns
     * a missing node rather than throwing when the id is absent.
     */
    private static JsonNode step(final JsonNode owner, final JsonNode id) {
        return owner.at("/scenario/scenarioSteps/" + id.asText());
    }

    private static List<String> bodies(final JsonNode owner, final JsonNode ids) {
        return all(ids).map(id -> step(owner, id).path("body").asText()).toList();
    }

    @Test
    void migratesProject() throws Exception {
        final Map<String, JsonNode> cases = run(c -> { });
        // The keys are sorted because the map from toMap has no defined order.
        assertEquals(List.of("Log in", "Smoke checklist"), cases.keySet().stream().sorted().toList());
        final JsonNode login = cases.get("Log in");
        final JsonNode checklist = cases.get("Smoke checklist");
        assertEquals(List.of("testit-1001", "smoke"), texts(login.path("tags"), "name"));
        assertEquals(List.of("testit-1002", "checklist"), texts(checklist.path("tags"), "name"));
        final String description = login.path("description").asText();
        // The description must be the text followed by an inline image pointing at a numeric
        // TestOps attachment id, with trailing whitespace allowed.
        assertTrue(description.matches("User logs in !\\[]\\(/api/rs/testcase/attachment/\\d+/content\\)\\s*"), description);
        // Pulls that id out of the description to find the uploaded image.
        final String image = description.replaceAll("(?s).*attachment/(\\d+).*", "$1");
        assertEquals(List.of("iVBORw0KGgo="), all(data.path("attachments")).filter(a -> a.path("id").asText().equals(image))
                .map(a -> a.path("content").asText()).toList());
        // Precondition steps become a numbered Markdown list, each item followed by a blank line.
        assertEquals("1. User ann exists\n\n2. Account is active\n\n", login.path("precondition").asText());
        assertEquals("1. Log out\n\n", login.path("expectedResult").asText());
        // The first link points back to the test in TestIt under project 42; the Jira links
        // follow, and the next assertion shows they also become issues.
        assertEquals(List.of(testItUrl + "projects/42/tests/1001", "https://jira.example/browse/JIRA-1",
                "https://jira.example/browse/JIRA-2"), texts(login.path("links"), "url"));
        assertEquals(List.of("JIRA-1", "JIRA-2"), texts(login.path("issues"), "name"));
        assertEquals(List.of(testItUrl + "projects/42/tests/1002", "https://wiki.example/smoke"), texts(checklist.path("links"), "url"));
        // Custom field values are compared as a map, so their order in TestOps does not matter.
        assertEquals(Map.of("Priority", "High", "Component", "Backend", "Section 1", "Shop", "Section 2", "Auth",
                "Section 3", "Login", "Epic", "Shop", "Feature", "Auth", "Story", "Login"), all(login.path("cfv"))
                .collect(Collectors.toMap(v -> v.at("/customField/name").asText(), v -> v.path("name").asText())));
        // Each example row contributes its value field, here chrome and firefox.
        assertEquals(List.of("chrome", "firefox"), login.path("examples").findValuesAsText("value"));
        // The text attachment is found by name and checked by its decoded content.
        assertEquals(List.of("remember the password"), all(data.path("attachments"))
                .filter(a -> a.path("name").asText().equals("att-1-notes.txt")).map(a -> content(a.path("id"))).toList());
        assertEquals("Active", login.at("/status/name").asText());
        assertEquals("Draft", checklist.at("/status/name").asText());

        // Root steps of login in order: a step with children, a shared step, and a step whose
        // child and expected result hold table attachments.
        final List<JsonNode> root = all(login.at("/scenario/root/children")).map(id -> step(login, id)).toList();
        assertEquals("Open the login page", root.get(0).path("body").asText());
        assertEquals(List.of("user=ann", "any browser"), bodies(login, root.get(0).path("children")));
        // The expected result is itself a step whose children hold the expected texts.
        assertEquals(List.of("Login form is shown"), bodies(login, step(login, root.get(0).path("expectedResultId")).path("children")));
        // The second root step only refers to its shared step by id, so its name and bodies are
        // read from sharedSteps.
        final JsonNode shared = all(data.path("sharedSteps")).filter(s -> s.path("id").equals(root.get(1).path("sharedStepId")))
                .findFirst().orElseThrow();
        assertEquals("Enter credentials", shared.path("name").asText());
        assertEquals(List.of("Type the password", "It is masked"), shared.at("/scenario/scenarioSteps").findValuesAsText("body"));
        final JsonNode tableStep = root.get(2);
        assertEquals("Fill the form", tableStep.path("body").asText());
        // A table arrives as a CSV attachment with every cell quoted and each row ended by a
        // newline; in the expected result the table is the second child.
        assertEquals("\"Field\",\"Value\"\n\"user\",\"ann\"\n",
                content(step(login, tableStep.at("/children/0")).path("attachmentId")));
        assertEquals("\"Page\",\"Text\"\n\"home\",\"Hi ann\"\n",
                content(step(login, step(login, tableStep.path("expectedResultId")).at("/children/1")).path("attachmentId")));
    }

    @Test
    void putsPreconditionStepsIntoTableOrScenario() throws Exception {
        // With preconditionStepsAsTable the two precondition steps become the two cells of a
        // single Markdown table row under a dashed header line.
        final JsonNode table = run(c -> c.setTestCaseIds(List.of(1001L)).setPreconditionStepsAsTable(true)).get("Log in");
        assertEquals("|-----------------|-------------------|\n| User ann exists | Account is active |\n\n",
                table.path("precondition").asText());
        // With preconditionStepsInScenario the precondition text is empty, the first precondition
        // becomes the first scenario step with the second as its expected result, and the original
        // steps follow.
        final JsonNode inScenario = run(c -> c.setTestCaseIds(List.of(1001L)).setPreconditionStepsInScenario(true)).get("Log in");
        assertEquals("", inScenario.path("precondition").asText());
        final JsonNode first = step(inScenario, inScenario.at("/scenario/root/children/0"));
        assertEquals("User ann exists", first.path("body").asText());
        assertEquals(List.of("Account is active"), bodies(inScenario, step(inScenario, first.path("expectedResultId")).path("children")));
        assertEquals("Open the login page", step(inScenario, inScenario.at("/scenario/root/children/1")).path("body").asText());
    }

    @Test
    void mapsStatusesWithDraftForUnmapped() throws Exception {
        // setStatusMapping replaces the example's mapping, so Log in, Active in the first test,
        // now gets Draft, while NeedsWork maps to Outdated.
        final Map<String, JsonNode> cases = run(c -> c.setStatusMapping(Map.of("NeedsWork", "Outdated")));
        assertEquals("Draft", cases.get("Log in").at("/status/name").asText());
        assertEquals("Outdated", cases.get("Smoke checklist").at("/status/name").asText());
    }
}
