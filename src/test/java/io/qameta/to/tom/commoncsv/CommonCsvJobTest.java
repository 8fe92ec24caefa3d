/*
 * Tests CommonCsvProvider and CsvToTestCaseMapper: a full run of the common-csv example file into
 * a TestOps stub, scenario parsing under the config's step and expected result options, a value
 * that fails to parse, updates by id column, and the rule that the files path must be absolute.
 * The config helper loads the example config, starts the stub and sets the files path, so job
 * tests call it inside the stub's try block. parsed and flatten turn mapped steps into indented
 * lines of name, arrow and expected result, so a step tree can be compared as one list.
 */
package io.qameta.to.tom.commoncsv;

import static io.qameta.to.tom.JobTests.run;
import static io.qameta.to.tom.JobTests.scenario;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import io.qameta.to.tom.JobTests;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.AllureTestOpsStub;

class CommonCsvJobTest {

    private static final MigrationLogger LOG = new MigrationLogger(false);

    private static MigrationConfig config(final AllureTestOpsStub testops, final String path) throws Exception {
        final MigrationConfig config = JobTests.config("common-csv");
        config.getAllureConfig().setEndpoint(testops.start().url());
        config.getFilesConfig().setPath(path);
        return config;
    }

    @Test
    void migratesCsvFile() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            // The path is made absolute because validation rejects a relative one, as the last
            // test shows.
            final String csv = Path.of("examples/common-csv/cases.csv").toAbsolutePath().toString();
            run(new CommonCsvProvider(config(testops, csv), LOG));

            final JsonNode cases = testops.data().get("testCases");
            assertEquals(3, cases.size());
            final JsonNode login = cases.get(0);
            assertEquals("Login works", login.path("name").asText());
            assertEquals("Checks the login form", login.path("description").asText());
            assertEquals("User exists", login.path("precondition").asText());
            assertEquals("User is logged in", login.path("expectedResult").asText());
            assertEquals("[{\"name\":\"smoke\"},{\"name\":\"auth\"}]", login.path("tags").toString());
            assertEquals("https://wiki.example/login", login.at("/links/0/url").asText());
            // Issue name and integration id are joined as name@id, so PROJ-1@1 means issue PROJ-1
            // on integration 1.
            assertEquals("PROJ-1@1", login.at("/issues/0/name").asText() + "@" + login.at("/issues/0/integrationId").asText());
            assertEquals("Feature=Login", login.at("/cfv/0/customField/name").asText() + "=" + login.at("/cfv/0/name").asText());
            assertEquals("alice:Owner", login.at("/members/0/name").asText() + ":" + login.at("/members/0/role/name").asText());
            assertEquals("Active", login.at("/status/name").asText());
            assertEquals("UI", login.at("/testLayer/name").asText());
            // Lines follow JobTests.scenario: body, children in brackets, then => and the expected
            // result; the second step has one child, user=alice.
            assertEquals(List.of("Open login page => page is opened", "Enter credentials [user=alice] => user is logged in"),
                    scenario(testops.data(), login));

            final JsonNode logout = cases.get(1);
            assertEquals("Draft", logout.at("/status/name").asText());
            assertEquals("API", logout.at("/testLayer/name").asText());
            assertEquals(List.of("Click logout => login page is shown"), scenario(testops.data(), logout));
            // The third case is checked only by its name and its status, which comes out as Draft.
            assertEquals("Blank status works=Draft", cases.at("/2/name").asText() + "=" + cases.at("/2/status/name").asText());
        }
    }

    @Test
    void parsesScenarioByConfiguredMode() {
        // Two lines, each followed by a tab-indented line; config is changed in place, so the four
        // assertions below parse it under cumulative settings.
        final String scenario = "Step 1 open\n\tExpected: opened\nStep 2 check\n\tall fine";
        final CommonCsvConfig config = new CommonCsvConfig().setFieldMapping(Map.of("name", "n", "steps", "s"));
        final Map<String, String> row = Map.of("n", "Case", "s", scenario);

        // By default a tab-indented line becomes a child step of the line above it, shown indented
        // by two spaces, and no step has an expected result.
        assertEquals(List.of("Step 1 open ->", "  Expected: opened ->", "Step 2 check ->", "  all fine ->"), parsed(row, config));
        config.setParseSubStepsAsExpectedResults(true);
        // With sub-steps as expected results each indented line becomes its parent's expected
        // result, its tab removed.
        assertEquals(List.of("Step 1 open -> Expected: opened", "Step 2 check -> all fine"), parsed(row, config));
        config.setExpectedResultRegexp("^Expected:");
        // The regexp now decides: only Expected: opened matches, so it becomes opened after the
        // match is stripped, and all fine falls back to being a child step.
        assertEquals(List.of("Step 1 open -> opened", "Step 2 check ->", "  all fine ->"), parsed(row, config));
        config.setStepRegexp("Step \\d");
        // A step regexp splits the text only where Step and a digit match, so each step keeps its
        // following line inside its name and none gets an expected result.
        assertEquals(List.of("Step 1 open\n\tExpected: opened ->", "Step 2 check\n\tall fine ->"), parsed(row, config));
    }

    @Test
    void valueThatDoesNotFitItsFieldLeavesTheRestOfTheRow() {
        final CommonCsvConfig config = new CommonCsvConfig().setFieldMapping(Map.of("name", "n", "workflowId", "w"));
        // The spaces around 7 are trimmed before it is parsed into 7L.
        assertEquals(7L, CsvToTestCaseMapper.mapCsvToTestCase(Map.of("n", "Case", "w", " 7 "), config, LOG).getWorkflowId());
        // seven cannot be parsed, yet the row still maps: the name is kept and workflowId stays
        // null.
        final TestCaseMigration tc = CsvToTestCaseMapper.mapCsvToTestCase(Map.of("n", "Case", "w", "seven"), config, LOG);
        assertEquals("Case", tc.getName());
        assertNull(tc.getWorkflowId());
    }

    @Test
    void idColumnUpdatesThatTestCaseAndBlankIdCreates(@TempDir final Path dir) throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            // Seeds case 500 in project 1 and case 501 in project 2; new cases from this run go to
            // project 1, as the last assertion shows.
            testops.data().withArray("testCases").addObject().put("id", 500).put("projectId", 1).put("name", "Old");
            testops.data().withArray("testCases").addObject().put("id", 501).put("projectId", 2).put("name", "Other project");
            // Rows: an id of project 1 to rename, a blank id to create a case, and an id that
            // belongs to project 2.
            final Path csv = Files.writeString(dir.resolve("ids.csv"), "allure_id,name\n500,Renamed\n,Fresh\n501,Stolen\n");
            final MigrationConfig config = config(testops, csv.toString());
            // Comma-separated columns; allure_id is mapped to id, so that column chooses the case
            // a row updates.
            config.setCommonCsvConfig(new CommonCsvConfig().setColumnSeparator(',')
                    .setFieldMapping(Map.of("id", "allure_id", "name", "name")));
            run(new CommonCsvProvider(config, LOG));

            final JsonNode cases = testops.data().get("testCases");
            // Three cases means the rows with ids changed cases in place or were skipped, and only
            // the blank id row added one.
            assertEquals(3, cases.size());
            assertEquals("Renamed", cases.get(0).path("name").asText());
            // Case 501 belongs to project 2, so the row Stolen leaves its name unchanged.
            assertEquals("Other project", cases.get(1).path("name").asText());
            assertEquals("Fresh", cases.get(2).path("name").asText());
            assertEquals(1, cases.get(2).path("projectId").asLong());
        }
    }

    @Test
    void relativePathFailsValidationAndWritesNothing() throws Exception {
        try (var testops = new AllureTestOpsStub(Path.of("stubs/testops-seed.json"))) {
            final MigrationConfig config = config(testops, "examples/common-csv/cases.csv");
            // JobTests.run calls validate first and it throws, so beforeMigration and migrate are
            // never reached.
            final Exception e = assertThrows(IllegalArgumentException.class, () -> run(new CommonCsvProvider(config, LOG)));
            assertEquals("Files path should be absolute.", e.getMessage());
            assertEquals(0, testops.data().get("testCases").size());
        }
    }

    private static List<String> parsed(final Map<String, String> row, final CommonCsvConfig config) {
        final List<String> out = new ArrayList<>();
        flatten(CsvToTestCaseMapper.mapCsvToTestCase(row, config, LOG).getSteps(), "", out);
        return out;
    }

    /**
     * Depth-first: each step is written as name, arrow and expected result if any, then its
     * children with two more spaces of indent.
     */
    private static void flatten(final List<StepMigration> steps, final String indent, final List<String> out) {
        for (StepMigration s : steps) {
            out.add(indent + s.getName() + " ->" + (s.getExpected() == null ? "" : " " + s.getExpected()));
            flatten(s.getSteps(), indent + "  ", out);
        }
    }
}
