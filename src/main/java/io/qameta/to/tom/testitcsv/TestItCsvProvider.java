/*
 * Reads a semicolon-separated CSV file in which a row with a non-blank id starts a new test case,
 * and the following rows without an id add steps, precondition lines and postcondition lines to
 * it. migrate takes the file path from the files config, processTestCaseFile groups and converts
 * the rows, and create applies each TestCaseMigration to a found or created test case. Status and
 * custom field mappings come from the TestItCsv config section. Errors are logged per file or per
 * test case rather than thrown, so one failing test case does not stop the others.
 */
package io.qameta.to.tom.testitcsv;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.validate.FilesValidator;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.testitcsv.dto.TestItCsvEntry;
import io.qameta.to.tom.testitcsv.dto.TestItCsvStep;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.collections4.MapUtils.emptyIfNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.trimToNull;

public class TestItCsvProvider extends AbstractMigrationProvider {

    public TestItCsvProvider(final MigrationConfig config,
                             final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(
                new FilesValidator()
        );
    }

    /**
     * Sets the fields, workflow and status on the test case, saves it, then writes custom field
     * values and the scenario separately. The scenario has its own try, so a scenario failure is
     * logged with its own message.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());

            final TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(),
                    getConfig().getAllureConfig(),
                    tcm.getId(),
                    tcm.getName()
            );

            // If no test case is found or created, this one is skipped with a warning and nothing
            // is written.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            // create tags
            createTags(tcm, testCase);

            // basic fields
            testCase.setName(tcm.getName());

            // Each text field is reset to empty before the optional value is applied. This way, a
            // blank or missing CSV value clears whatever an existing test case already held.
            testCase.setDescription("");
            Optional.ofNullable(trimToNull(tcm.getDescription()))
                    .ifPresent(testCase::setDescription);

            testCase.setPrecondition("");
            Optional.ofNullable(trimToNull(tcm.getPreconditions()))
                    .ifPresent(testCase::setPrecondition);

            testCase.setExpectedResult("");
            Optional.ofNullable(trimToNull(tcm.getExpectedResult()))
                    .ifPresent(testCase::setExpectedResult);


            // The workflow and status must be set before updateTestCase so that they are saved
            // together with the basic fields.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            // custom field values
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);

            try {
                final TestItCsvScenarioConverter converter = new TestItCsvScenarioConverter();
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception ex) {
            getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);
        final Path path = Paths.get(getConfig().getFilesConfig().getPath());

        getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));

        // Test cases are created one at a time, in the order their id rows appear in the file.
        processTestCaseFile(path).forEach(this::create);
    }

    private List<TestCaseMigration> processTestCaseFile(final Path path) {
        final List<TestItCsvEntry> testCases = new ArrayList<>();
        TestItCsvEntry currentTestCase = null;

        final CsvMapper mapper = new CsvMapper();

        // Uses a semicolon as the separator, double quotes for quoting and a backslash as the
        // escape character. The header row supplies the column names that are bound to
        // TestItCsvEntry properties.
        final CsvSchema schema = CsvSchema.builder()
                .setColumnSeparator(';')
                .setQuoteChar('"')
                .setEscapeChar('\\')
                .setUseHeader(true)
                .build();

        try (MappingIterator<TestItCsvEntry> it = mapper.readerFor(TestItCsvEntry.class)
                .with(schema)
                .readValues(path.toFile())) {
            while (it.hasNext()) {
                final TestItCsvEntry row = it.next();

                // A row with an id closes the previous entry and becomes the current one. Example:
                // rows (id=1, step A), (no id, step B), (id=2, step C) give entry 1 with steps A
                // and B, and entry 2 with step C.
                if (isNotBlank(row.getId())) {
                    if (currentTestCase != null) {
                        testCases.add(currentTestCase);
                    }
                    currentTestCase = row;
                }
                // This runs after the id check, so the id row contributes its own step and
                // conditions too. Rows that come before the first id row are dropped.
                if (currentTestCase != null) {
                    // A step is recorded if any one of step text, expected result or test data is
                    // non-blank. The other two may stay blank.
                    if (isNotBlank(row.getSteps()) || isNotBlank(row.getExpectedResult()) || isNotBlank(row.getTestData())) {
                        currentTestCase.getStepList()
                                .add(new TestItCsvStep().setName(row.getSteps())
                                        .setExpectedResult(row.getExpectedResult())
                                        .setData(row.getTestData()));
                    }
                    if (isNotBlank(row.getPreconditions())) {
                        currentTestCase.getPreconditionsLines().add(row.getPreconditions());
                    }
                    if (isNotBlank(row.getPostconditions())) {
                        currentTestCase.getPostconditionLines().add(row.getPostconditions());
                    }
                }
            }
            // The last entry is never closed by a following id row, so it is added here after the
            // loop.
            if (currentTestCase != null) {
                testCases.add(currentTestCase);
            }
        } catch (final Exception e) {
            getLogger().error(String.format("Migration exception in file %s", path.toString()), e);
            // Any read or mapping error discards the whole file, including entries already
            // grouped, and nothing is migrated.
            return List.of();
        }

        return convertEntries(testCases);
    }

    private List<TestCaseMigration> convertEntries(final List<TestItCsvEntry> entries) {
        return entries.stream()
                .map(this::convertTestCase)
                .toList();
    }

    private TestCaseMigration convertTestCase(final TestItCsvEntry tc) {
        final TestCaseMigration tcm = new TestCaseMigration().setId(tc.getId())
                .setName(tc.getName());

        if (CollectionUtils.isNotEmpty(tc.getPreconditionsLines())) {
            // Each non-blank precondition row becomes one line of the joined text.
            String prec = String.join("\n", tc.getPreconditionsLines());
            tcm.setPreconditions(prec);
        }
        if (CollectionUtils.isNotEmpty(tc.getPostconditionLines())) {
            String post = String.join("\n", tc.getPostconditionLines());
            // Postcondition lines are stored as the expected result of the test case, not as a
            // separate field.
            tcm.setExpectedResult(post);
        }

        if (StringUtils.isNotBlank(tc.getTag())) {
            // Tags are comma-separated, trimmed, and empty items are dropped. Example: " smoke,
            // ,api" gives [smoke, api].
            tcm.setTags(Arrays.stream(split(tc.getTag(), ',')).map(StringUtils::trimToNull).filter(Objects::nonNull).toList());
        }

        tcm.setStatus(getStatus(tc));

        tcm.setCustomFields(getCustomFields(tc));

        addSteps(tcm, tc.getStepList());

        return tcm;
    }

    private Status getStatus(final TestItCsvEntry tc) {
        final Map<String, String> statusMapping = getConfig().getTestItCsvConfig().getStatusMapping();
        // emptyIfNull lets a missing mapping behave like an empty one. An unmapped or blank status
        // falls back to the Draft constant.
        String allureStateFromMapping = emptyIfNull(statusMapping).get(tc.getStatus());
        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = Constants.DRAFT;
        }
        return new Status().setName(allureStateFromMapping);
    }

    private void addSteps(final TestCaseMigration tcm, final List<TestItCsvStep> steps) {
        final List<StepMigration> stepMigrations = convertSteps(steps);
        // With no steps, the migration's steps stay unset rather than being set to an empty list.
        if (CollectionUtils.isNotEmpty(stepMigrations)) {
            tcm.setSteps(stepMigrations);
        }
    }

    private List<StepMigration> convertSteps(List<TestItCsvStep> steps) {
        return steps.stream().map(s -> new StepMigration().setName(s.getName())
                .setData(s.getData())
                .setExpected(s.getExpectedResult())).toList();
    }

    /**
     * Each config key names a CSV field that is read through getField, and its value names the
     * target custom field. The trimmed cell becomes a one-element list. Example: a mapping of
     * priority to Priority with a cell of " High " gives Priority → [High]. Blank or absent cells
     * add no entry.
     */
    private Map<String, List<String>> getCustomFields(final TestItCsvEntry tc) {
        final Map<String, List<String>> customFields = new HashMap<>();
        final Map<String, String> customFieldsMap = getConfig().getTestItCsvConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                List<String> values = tc.getField(entry.getKey(), String.class).map(StringUtils::trimToNull)
                        .filter(StringUtils::isNotBlank).map(List::of).orElse(List.of());
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        return customFields;
    }

}
