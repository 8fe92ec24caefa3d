/*
 * Reads a TestRail XML suite export from the configured file and turns its nested sections into a
 * flat list of test case migration records. It then creates or updates each test case on the
 * target side, one at a time. Sections are walked depth-first, and the chain of ancestor sections
 * is carried along so each case can receive parent descriptions and numbered folder custom fields.
 * The suite name and description are stored in fields during parsing and read later while
 * converting cases, so parsing must finish setting them before any case is converted. Each case is
 * written field by field, and a failure is logged so the remaining cases still migrate.
 */
package io.qameta.to.tom.testrailxml;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.StructureMapping;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.validate.FilesValidator;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testrailxml.dto.TestRailXmlCase;
import io.qameta.to.tom.testrailxml.dto.TestRailXmlSection;
import io.qameta.to.tom.testrailxml.dto.TestRailXmlStep;
import io.qameta.to.tom.testrailxml.dto.TestRailXmlSuite;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public final class TestRailXmlProvider extends AbstractMigrationProvider {

    /**
     * Unknown or ignored elements, nulls for primitives and numbers for enums are tolerated, so
     * exports carrying extra or loosely typed data still deserialize instead of failing the whole
     * file.
     */
    private final ObjectMapper xmlMapper = XmlMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES)
            .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .disable(DeserializationFeature.FAIL_ON_NUMBERS_FOR_ENUMS)
            .build();
    /**
     * Set by processTestCaseFile before any section is converted, and read by the "suite" custom
     * field and by addDescription. It stays null when the file has no sections, because parsing
     * returns before assigning it.
     */
    private String suiteName;
    private String suiteDescription;

    public TestRailXmlProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new FilesValidator());
    }


    /**
     * Writes one record. If no case can be found or created, it logs and skips the record.
     * Description, precondition and expected result are first reset to empty strings and
     * overwritten only by non-blank formatted source text, so a found case loses old values when
     * the source field is blank.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            this.getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());

            final TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    this.getTestCaseService(),
                    this.getConfig().getAllureConfig(),
                    tcm.getId(),
                    tcm.getName()
            );
            if (testCase == null) {
                this.getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);

            final FormattersChain formatter = new FormattersChain();
            testCase.setName(tcm.getName());
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            // The raw steps text is appended after the precondition with a platform line
            // separator. With an empty precondition and steps "A", the result is a line separator
            // followed by "A".
            if (this.getConfig().getTestrailXmlConfig().isStepsAsPrecondition()) {
                Optional.ofNullable(StringUtils.trimToNull(tcm.getStepsString()))
                        .map(formatter::format)
                        .ifPresent(s -> testCase.setPrecondition(String.format("%s%n%s", testCase.getPrecondition(), s)));
            }
            testCase.setExpectedResult("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult()))
                    .map(formatter::format)
                    .ifPresent(testCase::setExpectedResult);

            this.setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            // The case is saved with its text, workflow and status before issues, custom field
            // values and the scenario are attached to it.
            this.updateTestCase(testCase);

            MigrationUtils.addIssues(
                    this.getRetrofit(),
                    this.getConfig().getAllureConfig(),
                    this.getLogger(),
                    this.getConfig().getTestrailXmlConfig().getRefsSeparator(),
                    tcm, testCase
            );
            MigrationUtils.createCustomFieldsValues(
                    this.getConfig().getAllureConfig(),
                    this.getRetrofit(),
                    this.getLogger(),
                    tcm,
                    testCase
            );

            // The scenario has its own catch, so a scenario failure is logged while the fields,
            // issues and custom values already written for this case remain.
            try {
                final TestRailXmlScenarioConverter converter = new TestRailXmlScenarioConverter();
                ScenarioCreateUtils.createNewScenario(
                        converter::convert,
                        tcm.getSteps(),
                        testCase,
                        this.getTestCaseService(),
                        this.getTestCaseScenarioService()
                );
            } catch (Exception e) {
                this.getLogger().error("Cannot migrate scenario.", e);
            }

        } catch (Exception ex) {
            // Catching here keeps one failing case from stopping the forEach in migrate, so the
            // remaining records are still processed.
            this.getLogger().error(String.format("Migration error for test %s", tcm.getName()), ex);
        }
    }

    @Override
    public void migrate() {

        this.getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);
        final Path path = Paths.get(this.getConfig().getFilesConfig().getPath());
        this.getLogger().info(String.format("%n '%s' file to migrate ===========%n", path.getFileName()));
        // Records are created sequentially in the order processTestCaseFile returns them.
        processTestCaseFile(path).forEach(this::create);
    }

    /**
     * Returns an empty list both when the suite has no sections and when reading or parsing
     * throws. In either case nothing is migrated.
     */
    private List<TestCaseMigration> processTestCaseFile(final Path path) {
        try (InputStream is = Files.newInputStream(path)) {
            final TestRailXmlSuite suite = this.xmlMapper.readValue(is, TestRailXmlSuite.class);
            if (CollectionUtils.isEmpty(suite.getSections())) {
                return Collections.emptyList();
            }
            this.suiteName = suite.getName();
            this.suiteDescription = suite.getDescription();
            final List<TestCaseMigration> toMigrate = new ArrayList<>();
            suite.getSections()
                    .stream()
                    .map(s -> convert(s, List.of()))
                    .filter(CollectionUtils::isNotEmpty)
                    .forEach(toMigrate::addAll);
            return toMigrate;
        } catch (Exception e) {
            this.getLogger().error("Could not parse xml file {}", path, e);
            return Collections.emptyList();
        }
    }

    /**
     * Recursive and depth-first. Each call copies the ancestor chain and appends the current
     * section, so sibling sections never share or alter each other's chain. A section's own cases
     * come before those of its subsections. For section A holding case 1 and subsection B holding
     * case 2, case 1 gets [A] and case 2 gets [A, B], in the order [1, 2].
     */
    private List<TestCaseMigration> convert(final TestRailXmlSection section,
                                            final List<TestRailXmlSection> parentSections) {
        final List<TestRailXmlSection> currentLayerSections = new ArrayList<>(parentSections);
        currentLayerSections.add(section);
        final List<TestCaseMigration> tcms = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(section.getCases())) {
            tcms.addAll(section.getCases().stream().map(c -> convert(c, currentLayerSections)).toList());
        }
        if (CollectionUtils.isNotEmpty(section.getSections())) {
            for (TestRailXmlSection s : section.getSections()) {
                tcms.addAll(convert(s, currentLayerSections));
            }
        }
        return tcms;
    }

    /**
     * Builds the record from the case id and title. The expected result comes from the configured
     * custom field name, and references are copied only when present.
     */
    private TestCaseMigration convert(final TestRailXmlCase tc, final List<TestRailXmlSection> sections) {
        final TestCaseMigration tcm = new TestCaseMigration().setId(tc.getId()).setName(tc.getTitle());
        addDescription(tcm, tc, sections);
        addPrecondition(tcm, tc);
        tc.getCustom().getField(this.getConfig().getTestrailXmlConfig().getExpectedFieldName(), String.class)
                .ifPresent(tcm::setExpectedResult);
        Optional.ofNullable(tc.getReferences()).ifPresent(tcm::setRefs);
        tcm.setCustomFields(getCustomFields(tc, sections));
        addSteps(tcm, tc);
        return tcm;
    }

    private void addSteps(final TestCaseMigration tcm, final TestRailXmlCase tc) {
        // The whole "steps" text is kept separately; create uses it only when steps are configured
        // to go into the precondition. The configured separated-steps field becomes the structured
        // steps used for the scenario.
        tc.getCustom().getField("steps", String.class)
                .ifPresent(tcm::setStepsString);
        tc.getCustom().getStepsSeparated(this.getConfig().getTestrailXmlConfig().getStepsSeparatedFieldName())
                .ifPresent(stepsSeparated -> {
                    tcm.setSteps(convertStepsSeparated(stepsSeparated));
                });
    }

    /**
     * A step is dropped only when both content and expected are blank, so a step with just an
     * expected result is kept with a blank name.
     */
    private List<StepMigration> convertStepsSeparated(final List<TestRailXmlStep> stepSeparated) {
        if (CollectionUtils.isEmpty(stepSeparated)) {
            return Collections.emptyList();
        }
        return stepSeparated.stream()
                .filter(step -> StringUtils.isNotBlank(step.getContent()) || StringUtils.isNotBlank(step.getExpected()))
                .map(step -> new StepMigration().setName(step.getContent()).setExpected(step.getExpected()))
                .toList();
    }

    /**
     * Configuration keys name the source value and map values name the target custom field. The
     * keys "suite", "priority", "type" and "estimate" and the "custom_" prefix are recognized, and
     * any other key is logged and skipped. A target gets an entry only when at least one value was
     * found. If two keys map to the same target, the later put replaces the earlier list. Folder
     * fields from the section chain are added last.
     */
    private Map<String, List<String>> getCustomFields(final TestRailXmlCase tc, final List<TestRailXmlSection> sections) {
        final Map<String, List<String>> customFields = new HashMap<>();
        final Map<String, String> customFieldsMap = this.getConfig().getTestrailXmlConfig().getCustomFields();

        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                final List<String> values = new ArrayList<>();

                if ("suite".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(this.suiteName)) {
                        values.add(this.suiteName);
                    }
                } else if ("priority".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getPriority())) {
                        values.add(tc.getPriority());
                    }
                } else if ("type".equals(entry.getKey())) {
                    if (StringUtils.isNotBlank(tc.getType())) {
                        values.add(tc.getType());
                    }
                } else if ("estimate".equals(entry.getKey())) {
                    // Unlike priority and type, the estimate is added whenever it is non-null,
                    // even if blank.
                    Optional.ofNullable(tc.getEstimate())
                            .ifPresent(values::add);
                } else if (entry.getKey().startsWith("custom_")) {
                    // For example, the key "custom_automation" reads the case's custom field
                    // "automation".
                    final String fieldName = entry.getKey().substring(("custom_").length());
                    final Optional<Object> maybeField = tc.getCustom().getField(fieldName, Object.class);
                    if (maybeField.isEmpty()) {
                        continue;
                    }
                    // For list values, the "value" entries of map elements come first, followed by
                    // the plain string elements. The list [{value: "High"}, "x"] yields ["High",
                    // "x"].
                    if (maybeField.get() instanceof List) {
                        final List<Object> maybeValues = (List<Object>) maybeField.get();
                        values.addAll(maybeValues.stream()
                                .filter(Map.class::isInstance)
                                .map(Map.class::cast)
                                .map(value -> value.get("value"))
                                .map(Object::toString)
                                .toList());
                        values.addAll(maybeValues.stream()
                                .filter(String.class::isInstance)
                                .map(Object::toString)
                                .toList());
                    } else {
                        // A single value can take three shapes: a map with "value", a map whose
                        // "item" is a map with "value", or a plain string. Each matching shape
                        // adds its own entry.
                        maybeField.filter(Map.class::isInstance)
                                .map(Map.class::cast)
                                .map(value -> value.get("value"))
                                .map(Object::toString)
                                .ifPresent(values::add);
                        maybeField.filter(Map.class::isInstance)
                                .map(Map.class::cast)
                                .map(value -> value.get("item"))
                                .filter(Map.class::isInstance)
                                .map(Map.class::cast)
                                .map(value -> value.get("value"))
                                .map(Object::toString)
                                .ifPresent(values::add);
                        maybeField.filter(String.class::isInstance)
                                .map(Object::toString)
                                .ifPresent(values::add);
                    }
                } else {
                    this.getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                }
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        addSectionsCustomFields(customFields, sections);

        return customFields;
    }

    private void addSectionsCustomFields(final Map<String, List<String>> customFields,
                                         final List<TestRailXmlSection> sections) {
        if (CollectionUtils.isEmpty(sections)) {
            return;
        }
        // computeIfAbsent appends to an existing list, so a configured custom field whose target
        // name equals a folder field name also receives that level's section name. With prefix P
        // and sections [A, B], P1 gets A and P2 gets B.
        final List<String> sectionsNames = sections.stream().map(TestRailXmlSection::getName).toList();
        // one folder custom field per nesting level, numbered from 1
        IntStream.range(0, sectionsNames.size()).forEach(i -> customFields.computeIfAbsent(
                String.format("%s%d",
                        this.getConfig().getAllureConfig().getFolderCfPrefix(),
                        i + 1),
                x -> new ArrayList<>()).add(sectionsNames.get(i)));
    }

    /**
     * Builds the precondition from the configured structure in order. Each display name adds a
     * heading preceded by two line separators, and that heading is added even when its field is
     * absent. A non-blank field value is added after '\n'. Entry {display "Setup", field "pre"}
     * with pre "Login" gives two separators, "Setup:", a separator, '\n' and "Login". The
     * precondition is left unset when nothing was appended.
     */
    private void addPrecondition(final TestCaseMigration testCaseMigration, final TestRailXmlCase testCase) {
        final List<StructureMapping> preconditionStructure = this.getConfig().getTestrailXmlConfig().getPreconditionStructure();
        if (CollectionUtils.isEmpty(preconditionStructure)) {
            return;
        }

        final StringBuilder preconditions = new StringBuilder();
        for (StructureMapping sm : preconditionStructure) {
            if (StringUtils.isNotBlank(sm.getDisplayName())) {
                preconditions.append(String.format("%n%n%s:%n", sm.getDisplayName()));
            }
            if (StringUtils.isNotBlank(sm.getCustomFieldName())) {
                testCase.getCustom()
                        .getField(sm.getCustomFieldName(), String.class)
                        .filter(StringUtils::isNotBlank)
                        .ifPresent(prec -> preconditions.append('\n').append(prec));
            }
        }
        if (!preconditions.isEmpty()) {
            testCaseMigration.setPreconditions(preconditions.toString());
        }
    }

    /**
     * When parent descriptions are enabled, the suite description comes first, then each ancestor
     * section's non-blank description from outermost to innermost, each prefixed with the
     * formatted name, and then the case's own description in the case template. Otherwise only the
     * case's own description field is used, unprefixed.
     */
    private void addDescription(final TestCaseMigration tcm,
                                final TestRailXmlCase tc,
                                final List<TestRailXmlSection> sections) {
        final StringBuilder description = new StringBuilder();
        if (this.getConfig().getTestrailXmlConfig().isUseParentDescription()) {
            if (StringUtils.isNotBlank(this.suiteDescription)) {
                description.append(String.format(Constants.FROM_PARENT_DESCRIPTION, this.suiteName)).append(this.suiteDescription).append("\n");
            }
            if (CollectionUtils.isNotEmpty(sections)) {
                sections.stream()
                        .filter(s -> StringUtils.isNotBlank(s.getDescription()))
                        .map(s -> String.format(Constants.FROM_PARENT_DESCRIPTION, s.getName()).concat(s.getDescription()).concat("\n"))
                        .forEach(description::append);
            }
            tc.getCustom().getField(this.getConfig().getTestrailXmlConfig().getDescriptionFieldName(), String.class)
                    .map(desc -> String.format(Constants.FROM_CASE_DESCRIPTION, desc))
                    .ifPresent(description::append);
        } else {
            tc.getCustom().getField(this.getConfig().getTestrailXmlConfig().getDescriptionFieldName(), String.class).ifPresent(description::append);
        }
        // The description is left unset when nothing was gathered; create then writes an empty
        // string for it.
        if (!description.isEmpty()) {
            tcm.setDescription(description.toString());
        }
    }

}
