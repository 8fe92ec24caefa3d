package io.qameta.to.tom.testitcsv;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class TestItCsvJobTest {

    @Test
    void migratesTestItCsvExport() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final MigrationConfig config = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(Path.of("examples/testit-csv/config.json").toFile(), MigrationConfig.class);
            config.getAllureConfig().setEndpoint(testops.start().url());
            config.getFilesConfig().setPath(Path.of("examples/testit-csv/testit.csv").toAbsolutePath().toString());
            final TestItCsvProvider p = new TestItCsvProvider(config, new MigrationLogger(false));
            p.validate();
            p.beforeMigration();
            p.migrate();
            p.afterMigration();

            final JsonNode cases = testops.data().get("testCases");
            assertEquals(2, cases.size());
            final JsonNode login = cases.get(0);
            assertEquals("Login works", login.path("name").asText());
            assertEquals("[{\"name\":\"migration-1001\"},{\"name\":\"smoke\"},{\"name\":\"auth\"}]", login.path("tags").toString());
            assertEquals("User exists\nBrowser is open", login.path("precondition").asText());
            assertEquals("Logout\nClose browser", login.path("expectedResult").asText());
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("Priority=Высокий", login.at("/cfv/0/customField/name").asText() + "=" + login.at("/cfv/0/name").asText());
            assertEquals(List.of("Open login page -> Page is opened []", "Enter credentials -> User is logged in [user=alice]"),
                    steps(login));

            final JsonNode reset = cases.get(1);
            assertEquals("[{\"name\":\"migration-1002\"}]", reset.path("tags").toString());
            assertEquals("Draft", reset.at("/status/name").asText());
            assertEquals(List.of("Click Forgot password -> Reset form is shown []", "step 2 -> Email is sent [email=a@b.c]"),
                    steps(reset));
        }
    }

    private static List<String> steps(final JsonNode tc) {
        final JsonNode all = tc.at("/scenario/scenarioSteps");
        final List<String> out = new ArrayList<>();
        tc.at("/scenario/root/children").forEach(id -> {
            final JsonNode step = all.get(id.asText());
            final List<String> data = new ArrayList<>();
            step.path("children").forEach(c -> data.add(all.path(c.asText()).path("body").asText()));
            out.add(step.path("body").asText() + " -> "
                    + all.path(all.path(step.path("expectedResultId").asText()).at("/children/0").asText()).path("body").asText()
                    + " " + data);
        });
        return out;
    }
}
