package io.qameta.to.tom.tm4jcloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;
import stubs.JiraStub;
import stubs.ZephyrScaleCloudStub;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Tm4jCloudJobTest {

    private static JsonNode testCase(final JsonNode data, final String name) {
        for (JsonNode tc : data.path("testCases")) {
            if (tc.path("name").asText().equals(name)) {
                return tc;
            }
        }
        throw new AssertionError(name + " not found");
    }

    /** Scenario as text: body[children] => [expected]. */
    private static String steps(final JsonNode scenario, final JsonNode ids) {
        final List<String> out = new ArrayList<>();
        for (JsonNode id : ids) {
            final JsonNode s = scenario.path("scenarioSteps").path(id.asText());
            String text = s.path("body").asText();
            if (!s.path("children").isEmpty()) {
                text += steps(scenario, s.path("children"));
            }
            if (s.has("expectedResultId")) {
                text += " => " + steps(scenario,
                        scenario.path("scenarioSteps").path(s.path("expectedResultId").asText()).path("children"));
            }
            out.add(text);
        }
        return "[" + String.join("; ", out) + "]";
    }

    private static String steps(final JsonNode tc) {
        return steps(tc.path("scenario"), tc.at("/scenario/root/children"));
    }

    private static String values(final JsonNode tc, final String array, final boolean withField) {
        final List<String> out = new ArrayList<>();
        tc.path(array).forEach(n -> out.add((withField ? n.at("/customField/name").asText() + "=" : "")
                + n.path("name").asText()));
        out.sort(null);
        return String.join(", ", out);
    }

    @Test
    void migratesTestCases() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"));
             var zephyr = new ZephyrScaleCloudStub(Path.of("examples/tm4j-cloud/zephyr.json"));
             var jira = new JiraStub(Path.of("examples/tm4j-cloud/jira.json"))) {
            final MigrationConfig config = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(Path.of("examples/tm4j-cloud/config.json").toFile(), MigrationConfig.class);
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getTm4jCloudConfig().setEndpoint(zephyr.start().url());
            config.getJiraConfig().setEndpoint(jira.start().url());
            final Tm4jCloudProvider p = new Tm4jCloudProvider(config, new MigrationLogger(false));
            p.validate();
            p.beforeMigration();
            p.migrate();
            p.afterMigration();

            final JsonNode checkout = testCase(testops.data(), "Checkout");
            assertEquals("migration-SHOP-T1, regression", values(checkout, "tags", false));
            assertEquals("Pay for the **cart**", checkout.path("description").asText().trim());
            assertEquals("Cart has items", checkout.path("precondition").asText().trim());
            assertEquals("Active", checkout.at("/status/name").asText());
            assertEquals("UI", checkout.at("/testLayer/name").asText());
            assertEquals("Browser=Chrome, Browser=Firefox, Component=Payments, Section1=Web, Section2=Checkout",
                    values(checkout, "cfv", true));
            assertEquals("SHOP-10", values(checkout, "issues", false));
            assertEquals("[Open the cart[items=2] => [Cart is shown]; "
                    + "Add card[Type the card number => [Card is accepted]]; Pay => [Order is paid]]", steps(checkout));
            final JsonNode totals = testCase(testops.data(), "Cart totals");
            assertEquals("[Check the cart totals]", steps(totals));
            assertEquals("Section1=Web", values(totals, "cfv", true));
            assertEquals("API", testCase(testops.data(), "Discount code").at("/testLayer/name").asText());
        }
    }
}
