/*
 * Migrates one Allure TestOps project into another by running TestOpsProvider between two
 * AllureTestOpsStub instances: the source is seeded from the example project and the target from
 * the common seed. The shared migrate helper starts both stubs and points the config at them. It
 * then lets each test adjust the TestOps settings, runs the job and returns the target's data for
 * the assertions. The remaining tests call AttachmentUtils and MdTableUtils directly on small
 * strings.
 */
package io.qameta.to.tom.testops;

import static io.qameta.to.tom.JobTests.find;
import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.InlineTableDto;
import io.qameta.to.tom.util.MdTableUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;

class TestOpsJobTest {

    @Test
    void migratesProjectIntoAnotherOne() throws Exception {
        // An empty consumer keeps the settings that JobTests.config supplies.
        final JsonNode data = migrate(c -> { });
        final JsonNode pay = find(data, "testCases", "name", "Pay by card");
        // The generated migration tag comes ahead of the source tags in the expected list.
        assertEquals(List.of("migration-1001", "payments", "smoke"), pay.path("tags").findValuesAsText("name"));
        // Four text fields are joined with '|' so that one assertion reports all of them together.
        assertEquals("Card payment|A cart with items|The order is paid|https://wiki.example.org/pay", pay.path("description").asText()
                + "|" + pay.path("precondition").asText() + "|" + pay.path("expectedResult").asText() + "|" + pay.at("/links/0/url").asText());
        assertEquals("Active Default UI", pay.at("/status/name").asText() + " " + pay.at("/workflow/name").asText()
                + " " + pay.at("/testLayer/name").asText());
        assertEquals("Feature=Checkout", pay.at("/cfv/0/customField/name").asText() + "=" + pay.at("/cfv/0/name").asText());
        assertEquals("PAY-7 1", pay.at("/issues/0/name").asText() + " " + pay.at("/issues/0/integrationId").asText());
        // The member is expected with its role name and the role id -1 together.
        assertEquals("alice Owner -1", pay.at("/members/0/name").asText() + " " + pay.at("/members/0/role/name").asText()
                + " " + pay.at("/members/0/role/id").asText());
        assertEquals(List.of("Checked on staging", "Works with 3-D Secure"), data.path("comments").findValuesAsText("body"));
        // Attachments are looked up by name in the target, and their content stays the Base64 text
        // from the source.
        assertEquals("iVBORw0KGgo=", find(data, "attachments", "name", "1302-card.png").path("content").asText());
        assertEquals(List.of("Open the cart => The cart lists the items", "shared Log in as buyer", "Pay by card [@1301-receipt.txt]"),
                scenario(data, pay));
        // Shared steps are migrated as their own entities, each with its own scenario that
        // includes an attachment step.
        final JsonNode login = find(data, "sharedSteps", "name", "Log in as buyer");
        assertEquals(List.of("Enter the buyer's login", "@1303-login.png"), scenario(data, login));
        final JsonNode shot = find(data, "attachments", "name", "1303-login.png");
        // The attachment is tied to the shared step through the target's id for it. The check
        // therefore compares against the migrated shared step, not a source id.
        assertEquals("iVBORw0KGgoAAA== " + login.get("id"), shot.path("content").asText() + " " + shot.path("sharedStepId"));
        final JsonNode refund = find(data, "testCases", "name", "Refund a payment");
        // The relation points at the target id of the migrated "Pay by card" case and keeps its
        // type text.
        assertEquals(pay.get("id") + " related to", refund.at("/relations/0/target/id") + " " + refund.at("/relations/0/type").asText());
        assertEquals("Draft Default", refund.at("/status/name").asText() + " " + refund.at("/workflow/name").asText());
        // no workflow in the source, a shared step that cannot be made, an empty attachment: the rest is migrated
        assertEquals(List.of("Cancel the order", "@1304-cancel.txt"),
                scenario(data, find(data, "testCases", "name", "Cancel an order")));
    }

    @Test
    void migratesOnlyRqlMatchesWithOldScenario() throws Exception {
        // The RQL query narrows the fetch to cases tagged payments, and setOldScenario changes how
        // shared steps are written.
        final JsonNode data = migrate(c -> c.setRqlFetchQuery("tag = \"payments\"").setOldScenario(true));
        assertEquals("1 Pay by card", data.path("testCases").size() + " " + data.at("/testCases/0/name").asText());
        // With the old scenario, the shared step no longer appears as a 'shared' entry. Its step
        // is inlined, and its attachment line is expected as '<empty>'.
        assertEquals(List.of("Open the cart => The cart lists the items", "Enter the buyer's login", "<empty>",
                "Pay by card [@1301-receipt.txt]"), scenario(data, data.at("/testCases/0")));
    }

    @Test
    void findsOnlyTheAttachmentsAStepNames() {
        final Attachment shot = new Attachment().setName("shot.png");
        // Only names present in the map are returned. log.txt is named in the text but has no
        // entry, so it is left out.
        assertEquals(List.of(shot), AttachmentUtils.getAttachmentsFromStep(
                "See [attach:shot.png] and [attach:log.txt]", Map.of("shot.png", shot)));
        final SharedStepAttachment login = new SharedStepAttachment().setName("login.png");
        assertEquals(List.of(login), AttachmentUtils.getAttachmentsFromSharedStep(
                "See [attach:login.png] and [attach:log.txt]", Map.of("login.png", login)));
    }

    @Test
    void readsACompactTableWithoutHeader() {
        // The table sits after a line of plain text and has no header separator row, so find()
        // must locate it in the middle of the string.
        final Matcher table = MdTableUtils.TABLE_PATTERN.matcher("Fill in:\n|Name|Note|\n|Ann|Why?|\n");
        assertTrue(table.find());
        // Both lines come back as data rows, the first one included, and cell text such as 'Why?'
        // is kept as written.
        assertEquals(List.of(List.of("Name", "Note"), List.of("Ann", "Why?")),
                MdTableUtils.tableInlineToTableDto(table.group()).getRows().stream().map(InlineTableDto.Row::getCells).toList());
    }

    private static JsonNode migrate(final Consumer<TestOpsConfig> change) throws Exception {
        // Resources close in reverse order, so the source stub closes before the target.
        try (var target = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var source = new AllureTestOpsStub(Path.of("examples/testops/source-seed.json"))) {
            final MigrationConfig config = JobTests.config("testops");
            config.getAllureConfig().setEndpoint(target.start().url());
            config.getTestopsConfig().setEndpoint(source.start().url());
            // The change runs after the endpoints are set and before the provider is built, so its
            // settings are the ones the job sees.
            change.accept(config.getTestopsConfig());
            run(new TestOpsProvider(config, new MigrationLogger(false)));
            // The target's data is read inside the try block, before both stubs are closed.
            return target.data();
        }
    }
}
