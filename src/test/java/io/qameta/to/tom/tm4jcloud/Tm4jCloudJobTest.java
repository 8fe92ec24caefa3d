/*
 * Migrates a Zephyr Scale Cloud project with Tm4jCloudProvider using three stubs:
 * ZephyrScaleCloudStub for the tests, JiraStub for the Jira side and AllureTestOpsStub as the
 * target. After the run, it finds three cases by name and checks their tags, texts, status, test
 * layer, custom fields, issues and rendered scenarios.
 */
package io.qameta.to.tom.tm4jcloud;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;
import stubs.JiraStub;
import stubs.ZephyrScaleCloudStub;

import static io.qameta.to.tom.JobTests.find;
import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

class Tm4jCloudJobTest {

    /**
     * Lists each entry's name, prefixed by its custom field name when withField is set, sorted
     * naturally so the migration's write order does not matter. Unlike a set, the list keeps
     * duplicates.
     */
    private static String values(final JsonNode tc, final String array, final boolean withField) {
        final List<String> out = new ArrayList<>();
        tc.path(array).forEach(n -> out.add((withField ? n.at("/customField/name").asText() + "=" : "")
                + n.path("name").asText()));
        out.sort(null);
        return String.join(", ", out);
    }

    @Test
    void migratesTestCases() throws Exception {
        // Stubs close in reverse order: Jira, then Zephyr, then TestOps.
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var zephyr = new ZephyrScaleCloudStub(Path.of("examples/tm4j-cloud/zephyr.json"));
             var jira = new JiraStub(Path.of("examples/tm4j-cloud/jira.json"))) {
            final MigrationConfig config = JobTests.config("tm4j-cloud");
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getTm4jCloudConfig().setEndpoint(zephyr.start().url());
            // The Jira endpoint is set separately from the Zephyr one, and both are set before the
            // provider is built.
            config.getJiraConfig().setEndpoint(jira.start().url());
            run(new Tm4jCloudProvider(config, new MigrationLogger(false)));

            final JsonNode data = testops.data();
            final JsonNode checkout = find(data, "testCases", "name", "Checkout");
            // Tags hold the generated migration tag and the case's own tag.
            assertEquals("migration-SHOP-T1, regression", values(checkout, "tags", false));
            assertEquals("Pay for the **cart**", checkout.path("description").asText().trim());
            assertEquals("Cart has items", checkout.path("precondition").asText().trim());
            assertEquals("Active", checkout.at("/status/name").asText());
            assertEquals("UI", checkout.at("/testLayer/name").asText());
            // Browser appears twice, once per value, and the section levels arrive as Section1 and
            // Section2.
            assertEquals("Browser=Chrome, Browser=Firefox, Component=Payments, Section1=Web, Section2=Checkout",
                    values(checkout, "cfv", true));
            assertEquals("SHOP-10", values(checkout, "issues", false));
            // The middle step holds a nested step with its own expected result, which is rendered
            // inside brackets.
            assertEquals(List.of("Open the cart [items=2] => Cart is shown",
                    "Add card [Type the card number => Card is accepted]", "Pay => Order is paid"), scenario(data, checkout));
            final JsonNode totals = find(data, "testCases", "name", "Cart totals");
            assertEquals(List.of("Check the cart totals"), scenario(data, totals));
            // Cart totals carries only one section level and no other custom field.
            assertEquals("Section1=Web", values(totals, "cfv", true));
            final JsonNode discount = find(data, "testCases", "name", "Discount code");
            assertEquals("API", discount.at("/testLayer/name").asText());
            // Boolean and numeric values arrive as the texts "true" and "3".
            assertEquals("Automated=true, Points=3", values(discount, "cfv", true));
        }
    }
}
