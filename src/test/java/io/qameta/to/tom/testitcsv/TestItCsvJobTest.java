/*
 * Runs the TestIT CSV provider end to end against an AllureTestOpsStub seeded from a JSON file,
 * then reads back what the provider wrote to the stub and checks the two migrated test cases field
 * by field. The config comes from JobTests.config and is pointed at the stub's URL and the example
 * CSV; both settings must be in place before run is called.
 */
package io.qameta.to.tom.testitcsv;

import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.AllureTestOpsStub;

class TestItCsvJobTest {

    @Test
    void migratesTestItCsvExport() throws Exception {
        // Try-with-resources closes the stub once the assertions finish, whether they pass or
        // fail.
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final MigrationConfig config = JobTests.config("testit-csv");
            config.getAllureConfig().setEndpoint(testops.start().url());
            // The CSV path is made absolute from the test's working directory before it goes into
            // the config.
            config.getFilesConfig().setPath(Path.of("examples/testit-csv/testit.csv").toAbsolutePath().toString());
            run(new TestItCsvProvider(config, new MigrationLogger(false)));

            final JsonNode cases = testops.data().get("testCases");
            assertEquals(2, cases.size());
            final JsonNode login = cases.get(0);
            assertEquals("Login works", login.path("name").asText());
            // Comparing the raw JSON text checks order and shape at once. The generated migration
            // tag comes first, then the case's own tags, and each object holds only a name.
            assertEquals("[{\"name\":\"migration-1001\"},{\"name\":\"smoke\"},{\"name\":\"auth\"}]", login.path("tags").toString());
            assertEquals("User exists\nBrowser is open", login.path("precondition").asText());
            assertEquals("Logout\nClose browser", login.path("expectedResult").asText());
            assertEquals("Active", login.at("/status/name").asText());
            // The non-ASCII value checks that custom field text reaches the target unchanged.
            assertEquals("Priority=Высокий", login.at("/cfv/0/customField/name").asText() + "=" + login.at("/cfv/0/name").asText());
            assertEquals(List.of("Open login page => Page is opened", "Enter credentials [user=alice] => User is logged in"),
                    scenario(testops.data(), login));

            final JsonNode reset = cases.get(1);
            assertEquals("[{\"name\":\"migration-1002\"}]", reset.path("tags").toString());
            assertEquals("Draft", reset.at("/status/name").asText());
            assertEquals("Has an account", reset.path("precondition").asText());
            // Unlike the first case, the second step is expected with the body "step 2", followed
            // by its parameter in brackets.
            assertEquals(List.of("Click Forgot password => Reset form is shown", "step 2 [email=a@b.c] => Email is sent"),
                    scenario(testops.data(), reset));
        }
    }
}
