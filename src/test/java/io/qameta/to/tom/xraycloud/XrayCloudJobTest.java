/*
 * Runs the Xray Cloud migration job against three in-memory stubs and checks the data it leaves in
 * the TestOps stub. The TestOps stub is seeded from a shared file, and the Jira and Xray stubs
 * from the example folder. config() starts each stub and points the matching endpoint of the
 * migration config at it. Each test then calls run with an XrayCloudProvider and reads
 * testops.data() to compare names, tags, texts, attachments, comments, custom field values and
 * scenarios with fixed expectations.
 */
package io.qameta.to.tom.xraycloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.xraycloud.util.XrayCloudTableUtils;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;
import stubs.JiraStub;
import stubs.XrayCloudStub;

import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

class XrayCloudJobTest {

    private static final String DIR = "examples/xray-cloud/";

    @Test
    void migratesProjectTests() throws Exception {
        // Try-with-resources closes all three stubs even when an assertion fails, so no stub
        // outlives its test.
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var jira = new JiraStub(Path.of(DIR + "jira.json")); var xray = new XrayCloudStub(Path.of(DIR + "xray.json"))) {
            run(new XrayCloudProvider(config(testops, jira, xray), new MigrationLogger(false)));
            final JsonNode data = testops.data();
            assertEquals(List.of("Log in with valid credentials", "Open the login page"), texts(data.get("testCases"), "name"));
            final JsonNode tc = data.get("testCases").get(0);
            assertEquals(List.of("migration-PRJ-1", "smoke", "login"), texts(tc.get("tags"), "name"));
            assertEquals("Checks that a **registered** user can log in.", tc.get("description").asText().trim());
            assertEquals("User **ann** exists.\n\nOpen a private browser window", tc.get("precondition").asText().trim());
            // Each status is an object, so texts takes its name; for example a status object named
            // "Active" yields "Active".
            assertEquals(List.of("Active", "Outdated"), texts(data.get("testCases"), "status"));
            assertEquals("PRJ-3 blocks " + jira.url() + "browse/PRJ-3", tc.at("/links/0/name").asText() + " "
                    + tc.at("/links/0/type").asText() + " " + tc.at("/links/0/url").asText());
            assertEquals(List.of("10100-users.csv", "a1-form.txt"), texts(data.get("attachments"), "name"));
            // Attachment content is stored as base64 in the stub, so it is decoded before it is
            // compared with the CSV text.
            assertEquals("login,password\nann,secret\n",
                    new String(Base64.getDecoder().decode(data.at("/attachments/0/content").asText())));
            assertEquals(List.of("Changes by: Bob Stone  \n\nfrom: 2024-03-01T10:00:00.000+0000  \n\n"
                    + "Field: status from: To Do to: In Progress", "Reviewed by *QA*."), texts(data.get("comments"), "body"));
            // The expected Map.of is compared by content, so the sorted TreeMap from cfv matches
            // it whatever its order.
            assertEquals(Map.of("Suite", "Smoke", "Priority", "High", "Reporter", "Ann Lee", "Section 1", "Web",
                    "Section 2", "Login"), cfv(tc));
            assertEquals(List.of("From test: PRJ-2 [Open /login => The login form is shown]",
                    "Enter the user name and password [@a1-form.txt, user: ann] => The fields are filled",
                    "Press Log in => The dashboard opens"), scenario(data, tc));
        }
    }

    @Test
    void migratesOneTestSetWithIssues() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var jira = new JiraStub(Path.of(DIR + "jira.json")); var xray = new XrayCloudStub(Path.of(DIR + "xray.json"))) {
            final MigrationConfig config = config(testops, jira, xray);
            // Limits the run to one test set, so only one test case is expected to be created.
            config.getXrayCloudConfig().setTestSetKey("PRJ-50");
            // With an issue tracker id set, the linked PRJ-3 is expected as an issue of the test
            // case and not as a link, so the links array must be empty.
            config.getAllureConfig().setIssueTrackerId(1L);
            run(new XrayCloudProvider(config, new MigrationLogger(false)));
            assertEquals(List.of("Log in with valid credentials"), texts(testops.data().get("testCases"), "name"));
            assertEquals(List.of("PRJ-3"), texts(testops.data().at("/testCases/0/issues"), "name"));
            assertEquals(0, testops.data().at("/testCases/0/links").size());
        }
    }

    @Test
    void skipsAMissingCalledTestAndKeepsEmptyTableCells() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var jira = new JiraStub(Path.of(DIR + "jira.json")); var xray = new XrayCloudStub(Path.of(DIR + "xray.json"))) {
            ((ArrayNode) xray.data().at("/tests/1/steps")).addObject().put("id", "s5").put("callTestIssueId", "10009");
            final MigrationConfig config = config(testops, jira, xray);
            config.getXrayCloudConfig().setTestKeys(List.of("PRJ-2"));
            run(new XrayCloudProvider(config, new MigrationLogger(false)));
            assertEquals(List.of("Open /login => The login form is shown"),
                    scenario(testops.data(), testops.data().at("/testCases/0")));
        }
        // Runs outside the try block because it needs no stubs: the blank middle cell of the
        // inline table must come back as an empty string and not be dropped, giving three cells.
        assertEquals(List.of("1", "", "3"),
                XrayCloudTableUtils.xrayInlineToTableDto("||a||b||c||\n|1| |3|").getRows().get(0).getCells());
    }

    private static MigrationConfig config(final AllureTestOpsStub testops, final JiraStub jira, final XrayCloudStub xray)
            throws Exception {
        final MigrationConfig config = JobTests.config("xray-cloud");
        // Each start() must run before its url() is read, because the endpoint is taken from the
        // running stub.
        config.getAllureConfig().setEndpoint(testops.start().url());
        config.getJiraConfig().setEndpoint(jira.start().url());
        config.getXrayCloudConfig().setEndpoint(xray.start().url());
        return config;
    }

    private static List<String> texts(final JsonNode list, final String field) {
        return StreamSupport.stream(list.spliterator(), false)
                .map(n -> (n.get(field).isObject() ? n.get(field).get("name") : n.get(field)).asText().trim()).toList();
    }

    private static Map<String, String> cfv(final JsonNode tc) {
        return StreamSupport.stream(tc.get("cfv").spliterator(), false)
                .collect(Collectors.toMap(v -> v.at("/customField/name").asText(), v -> v.get("name").asText(),
                        (a, b) -> a, TreeMap::new));
    }
}
