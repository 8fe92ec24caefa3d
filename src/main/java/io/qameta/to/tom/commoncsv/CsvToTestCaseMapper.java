package io.qameta.to.tom.commoncsv;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class CsvToTestCaseMapper {

    private CsvToTestCaseMapper() {
        // Throwing here also stops instantiation through reflection.
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Maps a CSV row to a TestCaseMigration object according to the configuration.
     *
     * @param csvRow the CSV row as a map of column names to values
     * @param config the CommonCsv configuration with field mappings
     * @param logger the logger instance
     * @return a TestCaseMigration object with mapped values
     */
    public static TestCaseMigration mapCsvToTestCase(final Map<String, String> csvRow,
                                                    final CommonCsvConfig config,
                                                    final MigrationLogger logger) {
        final TestCaseMigration testCase = new TestCaseMigration();
        // The whole row is kept, including columns that no mapping uses.
        testCase.setRawFields(csvRow);

        // Process field mappings
        processFieldMappings(csvRow, config, testCase, logger);

        // Process tags separately
        processTags(csvRow, config, testCase);
        processLinks(csvRow, config, testCase);

        // Handle status mapping
        processStatusMapping(config, testCase);

        return testCase;
    }


    @SuppressWarnings("unchecked")
    private static void processFieldMappings(final Map<String, String> csvRow,
                                             final CommonCsvConfig config,
                                             final TestCaseMigration testCase,
                                             final MigrationLogger logger) {
        final Map<String, String> fieldMapping = config.getFieldMapping();
        for (final Map.Entry<String, String> mapping : fieldMapping.entrySet()) {
            final String fieldName = mapping.getKey();
            final String csvColumnName = mapping.getValue();
            final String value = csvRow.get(csvColumnName);

            // Missing columns and blank cells are skipped, so the field keeps its default value.
            if (StringUtils.isNotBlank(value)) {
                // The "steps" key is never set by reflection. Its column is parsed into a step
                // tree instead.
                if ("steps".equals(fieldName)) {
                    // Handle steps field - parse according to configuration
                    final var steps = parseScenarioSteps(value, config, logger);
                    testCase.setSteps(steps);
                } else {
                    // Set the field value directly
                    setFieldValue(testCase, fieldName, value, logger);
                }
            }
        }
    }

    private static void processTags(final Map<String, String> csvRow,
                                    final CommonCsvConfig config,
                                    final TestCaseMigration testCase) {
        final CommonCsvConfig.FieldWithSeparator tags = config.getTags();
        if (tags != null && StringUtils.isNotBlank(tags.column())) {
            final String tagsValue = csvRow.get(tags.column());
            if (StringUtils.isNotBlank(tagsValue)) {
                // StringUtils.split treats every character of the separator as a delimiter and
                // merges adjacent ones. A separator of ", " splits "a, b" on both the comma and
                // the space.
                final List<String> tagValues = Arrays.stream(StringUtils.split(tagsValue, tags.separator()))
                        .map(String::trim)
                        .filter(StringUtils::isNotBlank)
                        .toList();
                if (!tagValues.isEmpty()) {
                    // Tags are appended, so tags already set through a "tags" field mapping are
                    // kept.
                    testCase.getTags().addAll(tagValues);
                }
            }
        }
    }

    private static void processLinks(final Map<String, String> csvRow,
                                    final CommonCsvConfig config,
                                    final TestCaseMigration testCase) {
        final CommonCsvConfig.FieldWithSeparator links = config.getLinks();
        if (links != null && StringUtils.isNotBlank(links.column())) {
            final String linksValue = csvRow.get(links.column());
            if (StringUtils.isNotBlank(linksValue)) {
                final List<ExternalLink> externalLinks = Arrays.stream(StringUtils.split(linksValue, links.separator()))
                        .map(String::trim)
                        .filter(StringUtils::isNotBlank)
                        .map(url -> new ExternalLink().setUrl(url).setName(url))
                        .toList();
                if (!externalLinks.isEmpty()) {
                    // The links list may still be null at this point, so it is created on first
                    // use.
                    if (testCase.getLinks() == null) {
                        testCase.setLinks(new ArrayList<>());
                    }
                    testCase.getLinks().addAll(externalLinks);
                }
            }
        }
    }
    private static void processStatusMapping(final CommonCsvConfig config, final TestCaseMigration testCase) {
        if (MapUtils.isNotEmpty(config.getStatuses()) && testCase.getStatus() != null) {
            // Keys are source status names. Names without a mapping, or with a blank mapped value,
            // stay unchanged.
            final String mappedStatusName = config.getStatuses().get(testCase.getStatus().getName());
            if (StringUtils.isNotBlank(mappedStatusName)) {
                testCase.getStatus().setName(mappedStatusName);
            }
        }
    }

    /**
     * Precedence is stepRegexp, then expectedResultRegexp, then the sub-step flag, then plain tab
     * nesting. Only the first configured option applies.
     */
    private static List<StepMigration> parseScenarioSteps(final String scenario,
                                                   final CommonCsvConfig config,
                                                   final MigrationLogger logger) {
        if (StringUtils.isBlank(scenario)) {
            return new ArrayList<>();
        }

        // If a step regex pattern is configured, use it to parse all steps (without nesting)
        if (StringUtils.isNotBlank(config.getStepRegexp())) {
            return parseScenarioStepsWithRegex(scenario, config.getStepRegexp(), logger);
        }

        if (StringUtils.isNotBlank(config.getExpectedResultRegexp())) {
            return parseScenarioStepsWithTabsAndExpectedResultRegex(scenario, config.getExpectedResultRegexp(), logger);
        }
        if (config.isParseSubStepsAsExpectedResults()) {
            return parseScenarioStepsWithTabsAndSubstepsAsExpectedResults(scenario, logger);
        }

        // Otherwise, parse according to the scenario structure (tabs for nesting)
        return parseScenarioStepsWithTabs(scenario);
    }

    private static List<StepMigration> parseScenarioStepsWithRegex(final String scenario,
                                                            final String stepRegexp,
                                                            final MigrationLogger logger) {
        try {
            final Pattern pattern = Pattern.compile(stepRegexp);
            final List<StepMigration> stepMigrations = new ArrayList<>();

            // Trim the input scenario to ensure regex patterns work correctly
            final String trimmedScenario = scenario.trim();
            if (StringUtils.isNotBlank(trimmedScenario)) {
                // Find all matches of the regex pattern in the scenario
                final var matcher = pattern.matcher(trimmedScenario);
                // Each step runs from one match start to the next. For "1. Open 2. Click" with
                // regex "\d+\.", the matches at 0 and 8 give "1. Open" and "2. Click".
                final List<Integer> matchPositions = new ArrayList<>();

                // Collect all match positions
                while (matcher.find()) {
                    matchPositions.add(matcher.start());
                }
                // Text before the first match is a step of its own
                if (!matchPositions.isEmpty() && matchPositions.get(0) > 0) {
                    // For "Intro 1. A", the match at 6 gets a leading 0 inserted, giving "Intro"
                    // and "1. A".
                    matchPositions.add(0, 0);
                }

                // With no match at all, the whole scenario becomes a single step.
                if (matchPositions.isEmpty()) {
                    stepMigrations.add(new StepMigration()
                            .setName(trimmedScenario)
                            .setAction(trimmedScenario)
                            .setSteps(new ArrayList<>()));
                }

                // Process each segment between match positions
                for (int i = 0; i < matchPositions.size(); i++) {
                    final int startPos = matchPositions.get(i);
                    final int endPos;

                    if (i + 1 < matchPositions.size()) {
                        // If there's another match after this one, end at that match
                        endPos = matchPositions.get(i + 1);
                    } else {
                        // If this is the last match, end at the end of the scenario
                        endPos = trimmedScenario.length();
                    }

                    // Create step from this segment
                    final String stepText = trimmedScenario.substring(startPos, endPos).trim();
                    if (StringUtils.isNotBlank(stepText)) {
                        stepMigrations.add(new StepMigration()
                                .setName(stepText)
                                .setAction(stepText)
                                .setSteps(new ArrayList<>()));
                    }
                }
            }

            return stepMigrations;
        } catch (final Exception e) {
            logger.error("Error parsing scenario with regex pattern: %s", stepRegexp, e);
            return new ArrayList<>();
        }
    }

    private static List<StepMigration> parseScenarioStepsWithTabsAndExpectedResultRegex(String scenario,
                                                                                 String expectedResultRegexp,
                                                                                 MigrationLogger logger) {
        // First parse the scenario with the standard tab-based algorithm
        List<StepMigration> steps = parseScenarioStepsWithTabs(scenario);

        try {
            // Compile the regex pattern
            Pattern pattern = Pattern.compile(expectedResultRegexp);

            // Process the steps to identify expected results
            transformStepsWithExpectedResultRegex(steps, pattern);

            return steps;
        } catch (Exception e) {
            logger.error("Error processing expected result regex: %s", expectedResultRegexp, e);
            return new ArrayList<>();
        }
    }

    /**
     * Transform steps by identifying and moving expected results based on regex pattern.
     * If a step matches the pattern, it becomes an expected result for its parent step.
     */
    private static void transformStepsWithExpectedResultRegex(List<StepMigration> steps, Pattern pattern) {
        if (steps == null) {
            return;
        }

        for (var step : steps) {
            // First process this step's children
            transformStepsWithExpectedResultRegex(step.getSteps(), pattern);

            // Skip if no children to process
            if (step.getSteps() == null) {
                continue;
            }

            // Create a new list to hold remaining children
            List<StepMigration> newChildren = new ArrayList<>();

            // Check each child for a match with the expected result regex
            for (var child : step.getSteps()) {
                // A child whose whole name matches and that has exactly one sub-step is replaced
                // by that sub-step's name as the parent's expected result. Otherwise a match at
                // the start of the name hands the remainder over. With regex "Expected:", the
                // child "Expected: page opens" gives "page opens". If several children match, the
                // last one wins.
                if (pattern.matcher(child.getName()).matches() && CollectionUtils.size(child.getSteps())  == 1) {
                    step.setExpected(child.getSteps().get(0).getName());
                } else {
                    var matcher = pattern.matcher(child.getName());
                    if (matcher.find() && matcher.start() == 0) {
                        String expectedText = child.getName().substring(matcher.end()).trim();
                        if (StringUtils.isNotBlank(expectedText)) {
                            step.setExpected(expectedText);
                            continue;
                        }
                    }
                    newChildren.add(child);
                }
            }

            // Keep only non-matching children
            step.setSteps(newChildren);
        }
    }

    private static List<StepMigration> parseScenarioStepsWithTabsAndSubstepsAsExpectedResults(String scenario, MigrationLogger logger) {
        // First parse the scenario with the standard tab-based algorithm
        List<StepMigration> steps = parseScenarioStepsWithTabs(scenario);
        // Process recursively through the step tree
        transformStepsWithSubstepsAsExpectedResults(steps, logger);
        return steps;
    }

    /**
     * Transform steps by moving single substeps to expected results.
     * If a step has only one substep, the substep becomes the expected result.
     */
    private static void transformStepsWithSubstepsAsExpectedResults(List<StepMigration> steps, MigrationLogger logger) {
        if (steps == null) {
            return;
        }

        for (var step : steps) {
            // First process this step's children recursively
            transformStepsWithSubstepsAsExpectedResults(step.getSteps(), logger);

            // Then check if this step should be transformed
            if (step.getSteps().size() == 1) {
                var child = step.getSteps().get(0);

                // Only a leaf child without its own expected result becomes the expected result
                if (child.getSteps().isEmpty() && child.getExpected() == null) {
                    step.setExpected(child.getName());
                    step.setSteps(new ArrayList<>());
                }
            } else if (step.getSteps().size() > 1) {
                // Steps with several sub-steps keep them nested and get no expected result.
                logger.warn("Cannot determine the expected result for step '%s' because 'parseSubStepsAsExpectedResults' is enabled and the step has multiple sub-steps.", step.getName());
            }
        }
    }

    /**
     * Helper class to keep track of step and its tab count in tab-based parsing.
     */
    private static class StepInfo {
        private final StepMigration step;
        private final int tabCount;

        StepInfo(final StepMigration step, final int tabCount) {
            this.step = step;
            this.tabCount = tabCount;
        }

        public StepMigration getStep() {
            return step;
        }

        public int getTabCount() {
            return tabCount;
        }
    }


    /**
     * Builds a tree from tab indentation. The stack holds the current ancestor chain, and each
     * line pops every entry indented as deep or deeper than itself. For example,
     * "A\n\tB\n\t\tC\n\tD" gives A with children B and D, and C under B. Skipped levels still nest
     * one deep: "A\n\t\t\tB" makes B a direct child of A.
     */
    private static List<StepMigration> parseScenarioStepsWithTabs(final String scenario) {
        final List<StepMigration> rootSteps = new ArrayList<>();
        final Deque<StepInfo> stepStack = new LinkedList<>();

        // Lines are split on "\n" only. A trailing "\r" is removed by the trim below.
        final String[] lines = scenario.split("\n");
        for (final String line : lines) {
            if (StringUtils.isBlank(line.trim())) {
                continue;
            }
            // Count leading tabs
            final int tabCount = countLeadingTabs(line);
            final String stepText = line.trim();
            final StepMigration step = new StepMigration()
                    .setName(stepText)
                    .setAction(stepText)
                    .setSteps(new ArrayList<>());

            final StepInfo stepInfo = new StepInfo(step, tabCount);

            // Pop steps with equal or higher tab count (different branch)
            while (!stepStack.isEmpty() && stepStack.peek().getTabCount() >= tabCount) {
                stepStack.pop();
            }

            if (stepStack.isEmpty()) {
                // Root level step
                rootSteps.add(step);
            } else {
                // Child step
                stepStack.peek().getStep().getSteps().add(step);
            }

            // Push current step to stack for potential children
            stepStack.push(stepInfo);
        }

        return rootSteps;
    }

    /**
     * Counts the number of leading tab characters in a line.
     */
    private static int countLeadingTabs(final String line) {
        int count = 0;
        for (final char c : line.toCharArray()) {
            if (c == '\t') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Sets a field value in the TestCaseMigration object using reflection.
     */
    private static void setFieldValue(final TestCaseMigration testCase,
                                      final String fieldName,
                                      final String value,
                                      final MigrationLogger logger) {
        try {
            // The map key must be the exact Java field name, and only fields declared directly on
            // TestCaseMigration are found.
            final Field field = TestCaseMigration.class.getDeclaredField(fieldName);
            field.setAccessible(true);

            // Convert value based on field type
            final Class<?> fieldType = field.getType();
            final Object convertedValue = convertValue(fieldType, value);
            field.set(testCase, convertedValue);
        } catch (final NoSuchFieldException e) {
            logger.error("Field not found in TestCaseMigration: %s", fieldName);
        } catch (final IllegalAccessException e) {
            logger.error("Cannot access field: %s", fieldName);
        } catch (final IllegalArgumentException e) {
            logger.error("Cannot convert value '%s' for field: %s", value, fieldName);
        }
    }


    /**
     * Converts a string value to the appropriate type.
     */
    private static Object convertValue(final Class<?> fieldType, final String value) {
        if (fieldType == String.class) {
            return value;
        }
        if (fieldType == Status.class) {
            // Only the name is filled in here. processStatusMapping may rename it later.
            return new Status().setName(value);
        }
        if (fieldType == List.class) {
            // Split by comma and trim
            return Arrays.asList(StringUtils.split(value, ',')).stream()
                    .map(String::trim)
                    .filter(StringUtils::isNotBlank)
                    .toList();
        }
        // Only the boxed Long matches, and surrounding spaces are tolerated: "42 " becomes 42L. A
        // NumberFormatException is an IllegalArgumentException, so setFieldValue logs it as a
        // conversion failure.
        if (fieldType == Long.class) {
            return Long.valueOf(value.trim());
        }
        // Other types are kept as the raw string
        return value;
    }
}
