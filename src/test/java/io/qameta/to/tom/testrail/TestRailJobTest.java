/*
 * Tests TestRailProvider against a TestRailStub serving the example project, with an
 * AllureTestOpsStub as the target. It checks test cases, custom fields, issues, scenarios,
 * attachments and shared steps, and how TestRailConfig switches change them. Two further checks
 * build TestRailScenarioConverter and TestRailSharedStepStepsConverter by hand to cover inline
 * attachments and tables without a full run. The values helper turns lists of custom field values
 * or issues into sorted 'field=value' strings, so assertions do not depend on their order.
 */
package io.qameta.to.tom.testrail;

import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.CustomFieldsMapping;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;
import stubs.TestRailStub;

class TestRailJobTest {

    @Test
    void migratesProject() throws Exception {
        final JsonNode data = migrate(c -> { });
        final JsonNode login = data.at("/testCases/0");
        assertEquals("Login with password", login.path("name").asText());
        assertEquals(List.of("migration-100", "smoke"), login.path("tags").findValuesAsText("name"));
        assertEquals("Checks the login form", login.path("description").asText());
        // The precondition keeps a heading line and a blank line ahead of the source text.
        assertEquals("Preconditions:\n\nUser exists", login.path("precondition").asText());
        assertEquals("User is logged in", login.path("expectedResult").asText());
        assertEquals("Active", login.at("/status/name").asText());
        // Suite, Priority, Browser and the section levels all arrive as custom field values, with
        // the section levels numbered Section1 and Section2.
        assertEquals(Set.of("Suite=Master", "Priority=High", "Browser=Firefox", "Section1=Auth", "Section2=Login"),
                values(login.path("cfv"), "customField"));
        // Both issue links use integration id 1, which values prints in place of a field name.
        assertEquals(Set.of("1=JIRA-1", "1=JIRA-2"), values(login.path("issues"), "integrationId"));
        // The attachment appears as a child of the first step, before that step's expected result.
        assertEquals(List.of("Open the page [@5-page.png] => Page opened", "shared Enter credentials"), scenario(data, login));
        final JsonNode scenarioSteps = login.at("/scenario/scenarioSteps");
        // Steps are stored in a map keyed by id, so each child id read from the root is looked up
        // in scenarioSteps.
        final JsonNode first = scenarioSteps.get(login.at("/scenario/root/children/0").asText());
        final JsonNode attachment = data.at("/attachments/0");
        // The first step's first child must reference the uploaded attachment by its target id.
        assertEquals(attachment.path("id"), scenarioSteps.get(first.at("/children/0").asText()).path("attachmentId"));
        assertEquals("5-page.png", attachment.path("name").asText());
        // The attachment belongs to the login case and keeps the content of the source file.
        assertEquals(login.path("id"), attachment.path("testCaseId"));
        assertEquals("iVBORw0KGgoAAAAN", attachment.path("content").asText());
        final JsonNode shared = data.at("/sharedSteps/0");
        // The second root child is the shared step reference, pointing at the migrated shared
        // step's id.
        assertEquals(shared.path("id"), scenarioSteps.get(login.at("/scenario/root/children/1").asText()).path("sharedStepId"));
        assertEquals("Enter credentials", shared.path("name").asText());
        assertEquals(List.of("Type user => Typed", "Type password => Hidden"), scenario(data, shared));

        final JsonNode logout = data.at("/testCases/1");
        assertEquals("Draft", logout.at("/status/name").asText());
        // Logout has no Browser field and only one section level, so fewer values are expected.
        assertEquals(Set.of("Suite=Master", "Priority=Low", "Section1=Auth"), values(logout.path("cfv"), "customField"));
        assertEquals(List.of("Open the menu", "Click Logout"), scenario(data, logout));
        // There are two attachments in all: one from a login step, and one linked to the logout
        // case even though its scenario has no attachment step.
        assertEquals(2, data.path("attachments").size());
        assertEquals("77-card.png", data.at("/attachments/1/name").asText());
        assertEquals(logout.path("id"), data.at("/attachments/1/testCaseId"));
    }

    @Test
    void mapsValuesStepsAndStatusByConfig() throws Exception {
        // This mapping list replaces the default one. Priority becomes the only mapped field, and
        // only its source value 1 has a name.
        final List<CustomFieldsMapping> priorityOnly = List.of(new CustomFieldsMapping().setName("priority_id")
                .setValues(Map.of(1, "Low")));
        // Several switches apply at once: the reduced mapping, no status mapping, separated steps,
        // the old bulk API, and custom_tags read as TestOps tags.
        JsonNode data = migrate(c -> c.setCustomFieldsMapping(priorityOnly).setStatusMapping(null)
                .setUsePrimarySeparatedSteps(true).setOldBulkApi(true).getCustomFields().put("custom_tags", "TESTOPS_TAG"));
        // The custom_tags values 4 and 5 are added as tags after the migration tag and the
        // existing tag.
        assertEquals(List.of("migration-100", "smoke", "4", "5"), data.at("/testCases/0/tags").findValuesAsText("name"));
        // Values the mapping cannot name stay as raw numbers. Priority 3 has no entry in the map,
        // and Browser has no mapping at all, which gives Browser=2.
        assertEquals(Set.of("Suite=Master", "Priority=3", "Browser=2", "Section1=Auth", "Section2=Login"),
                values(data.at("/testCases/0/cfv"), "customField"));
        // Without a status mapping, the case gets Draft instead of Active.
        assertEquals("Draft", data.at("/testCases/0/status/name").asText());
        // With separated steps, the logout case takes its scenario from the separated step list
        // instead of the primary steps.
        assertEquals(List.of("Separated step => Not used"), scenario(data, data.at("/testCases/1")));

        // This is a fresh migration, so the first run's switches no longer apply.
        data = migrate(c -> c.setCustomFieldsMapping(priorityOnly).setRequiredCfMapping(true).setStepsAsPrecondition(true));
        // With required mapping on, Priority and Browser, which the mapping cannot translate, are
        // dropped, while Suite and the sections stay.
        assertEquals(Set.of("Suite=Master", "Section1=Auth", "Section2=Login"), values(data.at("/testCases/0/cfv"), "customField"));
        // The primary steps move into the precondition, one per line under the heading.
        assertEquals("Preconditions:\nOpen the menu\nClick Logout", data.at("/testCases/1/precondition").asText());
        // Because the primary steps went into the precondition, the scenario is filled from the
        // separated steps even without usePrimarySeparatedSteps.
        assertEquals(List.of("Separated step => Not used"), scenario(data, data.at("/testCases/1")));
    }

    @Test
    void keepsStepAttachmentsAndTablesInPlace() throws Exception {
        final MigrationConfig config = JobTests.config("testrail");
        final MigrationLogger logger = new MigrationLogger(false);
        // Keys are the source attachment ids found in the text, and values are the already
        // uploaded target attachments, so 1 resolves to id 11 and 2 to id 12.
        final Map<AttachmentMigration, Attachment> uploaded = Map.of(
                new AttachmentMigration().setId("1"), new Attachment().setId(11L).setName("1.png"),
                new AttachmentMigration().setId("2"), new Attachment().setId(12L).setName("2.png"));
        // An image before any text gets the body "Untitled step". An image after text joins that
        // text's step. Each becomes an attachment child.
        assertEquals(List.of(
                        new BodyStep().setBody("Untitled step").setSteps(List.of(new AttachmentStep().setAttachmentId(11L))),
                        new BodyStep().setBody("Open the page").setSteps(List.of(new AttachmentStep().setAttachmentId(12L)))),
                new TestRailScenarioConverter(null, new TestCase().setId(1L), null, null, config, logger, uploaded)
                        .convertText("![](index.php?/attachments/get/1)\nOpen the page ![](index.php?/attachments/get/2)"));

        // no TestOps behind the converter: the table's upload fails
        final String table = "Fill in\n||| :Name\n|| Bob";
        // After the failed upload, the whole text, table included, stays as one unchanged body
        // step.
        assertEquals(List.of(new BodyStep().setBody(table)),
                new TestRailSharedStepStepsConverter(null, new SharedStep().setId(1L), null, config, logger)
                        .convert(List.of(new StepMigration().setName(table))));
    }

    /**
     * Starts a TestOps target and a TestRail source, sets both endpoints, applies the
     * TestRailConfig change, runs the provider and returns the target's data.
     */
    private static JsonNode migrate(final Consumer<TestRailConfig> change) throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var testrail = new TestRailStub(Path.of("examples/testrail/testrail.json"))) {
            final MigrationConfig config = JobTests.config("testrail");
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getTestrailConfig().setEndpoint(testrail.start().url());
            change.accept(config.getTestrailConfig());
            run(new TestRailProvider(config, new MigrationLogger(false)));
            return testops.data();
        }
    }

    /**
     * Being a TreeSet, the result is sorted and holds each pair once, so a duplicated entry in the
     * list would pass unnoticed.
     */
    private static Set<String> values(final JsonNode list, final String key) {
        final Set<String> out = new TreeSet<>();
        // When key holds an object, its name is used. For a plain value such as integrationId 1,
        // the name is missing and asText falls back to the value text, giving "1=JIRA-1".
        list.forEach(v -> out.add(v.path(key).path("name").asText(v.path(key).asText()) + "=" + v.path("name").asText()));
        return out;
    }
}
