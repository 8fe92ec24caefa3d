/*
 * Runs TestRailXmlProvider on the example suite XML with an AllureTestOpsStub as the target and
 * checks both migrated cases: tags, texts, steps, custom fields and issues. The configuration from
 * JobTests.config is pointed at the stub and at the absolute XML path, and must be complete before
 * run.
 */
package io.qameta.to.tom.testrailxml;

import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;

class TestRailXmlJobTest {

    @Test
    void migratesXmlExport() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final MigrationConfig config = JobTests.config("testrail-xml");
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getFilesConfig().setPath(Path.of("examples/testrail-xml/suite.xml").toAbsolutePath().toString());
            run(new TestRailXmlProvider(config, new MigrationLogger(false)));

            final JsonNode cases = testops.data().get("testCases");
            assertEquals(2, cases.size());
            final JsonNode login = cases.get(0);
            assertEquals("Login with valid password", login.path("name").asText());
            // The case id from the XML, with its C prefix, goes into the migration tag.
            assertEquals("migration-C101", login.at("/tags/0/name").asText());
            assertEquals("Checks the login form", login.path("description").asText());
            // The precondition gets a heading line and a blank line before the source text.
            assertEquals("Preconditions:\n\nUser exists", login.path("precondition").asText());
            assertEquals("User is logged in", login.path("expectedResult").asText());
            assertEquals(List.of("Open page => Page opened", "Enter password => Logged in"), scenario(testops.data(), login));
            assertEquals(Set.of("Suite=Master suite", "Type=Functional", "Automation=Automated", "Priority=High",
                    "Section1=Login"), values(login.path("cfv"), "customField"));
            assertEquals(Set.of("1=JIRA-1", "1=JIRA-2"), values(login.path("issues"), "integrationId"));

            final JsonNode logout = cases.get(1);
            assertEquals("Logout from menu", logout.path("name").asText());
            // Here the numbered list stays as text in the precondition, while the same steps are
            // also migrated as scenario steps.
            assertEquals("Preconditions:\n\nUser is logged in\n1. Open menu\n2. Click Logout", logout.path("precondition").asText());
            assertEquals(Set.of("Suite=Master suite", "Priority=Low", "Section1=Login", "Section2=Logout"),
                    values(logout.path("cfv"), "customField"));
            // Only the last step carries an expected result.
            assertEquals(List.of("Open menu", "Click Logout => Logged out"), scenario(testops.data(), logout));
        }
    }

    /**
     * Entries are keyed by the custom field's name, or by the raw value of key when it has no name
     * (for example integrationId 1). The sorted set drops repeated pairs.
     */
    private static Set<String> values(final JsonNode list, final String key) {
        final Set<String> out = new TreeSet<>();
        list.forEach(v -> out.add(v.path(key).path("name").asText(v.path(key).asText()) + "=" + v.path("name").asText()));
        return out;
    }
}
