/*
 * Migrates TestRail test cases into TestOps test cases in two phases. convertTestCase reads a
 * TestRail case (fields, sections, attachments, steps) into a TestCaseMigration, and create writes
 * that object into a found-or-created TestOps case. migrate drives both phases, either over
 * configured case ids or over every case of each selected suite; getSuitesIds must run first
 * because it fills suiteMap, which description building and the suite field read. The configured
 * custom-field map steers much of the mapping: keys name TestRail fields, values name target
 * fields, and values equal to the TESTOPS_* markers send a field to tags, layer or comments
 * instead. Failures are logged per case, per attachment, per scenario and for comments, so one bad
 * item does not stop the run.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.CustomFieldsMapping;
import io.qameta.to.tom.common.dto.StatusMapping;
import io.qameta.to.tom.common.dto.StructureMapping;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.dto.TestOwner;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownCorrectionFormatter;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownAttachmentCorrectionFormatter;
import io.qameta.to.tom.common.formatter.MarkdownCorrectionFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testrail.dto.TestRailAttachment;
import io.qameta.to.tom.testrail.dto.TestRailCase;
import io.qameta.to.tom.testrail.dto.TestRailProject;
import io.qameta.to.tom.testrail.dto.TestRailSection;
import io.qameta.to.tom.testrail.dto.TestRailStep;
import io.qameta.to.tom.testrail.dto.TestRailSuite;
import io.qameta.to.tom.testrail.formatter.TestRailAttachmentFormatter;
import io.qameta.to.tom.testrail.formatter.TestRailLinksFormatter;
import io.qameta.to.tom.testrail.formatter.TestRailTableFormatter;
import io.qameta.to.tom.testrail.util.TestRailAttachmentUtils;
import io.qameta.to.tom.testrail.util.TestrailUtils;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TestRailProvider extends AbstractMigrationProvider {

    /**
     * TestRail field key for the case type; it is read from getTypeId rather than from the case's
     * generic field map in getCustomLayer and getCustomFields.
     */
    private static final String FIELD_TYPE_ID = "type_id";
    /**
     * Field holding all steps as one text block; addSteps copies it into the migration's steps
     * string.
     */
    public static final String FIELD_STEPS = "custom_steps";
    /**
     * Keys with this prefix are read from the case's generic fields in getCustomFields; any other
     * key must match one of the standard fields handled there, or it is only warned about.
     */
    public static final String FIELD_CUSTOM_PREFIX = "custom_";

    private static final String NO_SUITES_TO_MIGRATE = "There are no suites to migrate.";
    private static final String DEBUG_SUITE_ID = "= Suite id: %d%n";
    private static final String TEST_CASES_TO_MIGRATE = "== There are %d test cases to migrate:";

    /**
     * Marker values in the configured custom-field map: an entry whose value equals one of these
     * goes to tags, the test layer or comments, and getCustomFields skips every value starting
     * with TESTOPS.
     */
    private static final String TESTOPS_TAG = "TESTOPS_TAG";
    private static final String TESTOPS_TEST_LAYER = "TESTOPS_TEST_LAYER";
    private static final String TESTOPS_COMMENT = "TESTOPS_COMMENT";

    /**
     * Suites selected for migration, keyed by id; filled by getSuitesIds and read later by
     * addDescription and getSuiteValue, so a case whose suite is missing here gets no suite
     * description or suite field value.
     */
    private final Map<Integer, TestRailSuite> suiteMap = new HashMap<>();

    private final TestRailOperations operations;

    private final TestRailStepsProvider stepsProvider;

    /**
     * Set by initProject during beforeMigration; stays null if the lookup finds nothing, and then
     * suite patterns that use the project placeholder yield no value.
     */
    private TestRailProject project;

    /**
     * Builds the TestRail API wrapper from the TestRail part of the config, plus a steps converter
     * that shares the superclass's Retrofit client.
     */
    public TestRailProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
        this.operations = new TestRailOperations(config.getTestrailConfig(), logger);
        this.stepsProvider = new TestRailStepsProvider(config, logger, getRetrofit());
    }

    @Override
    protected List<Validator> getValidators() {
        // Only the TestRail-specific validator is supplied.
        return Collections.singletonList(new TestRailValidator());
    }

    /**
     * Resolves the project before migration so getSuiteValue can substitute its name, then logs
     * the TestRail config.
     */
    @Override
    public void beforeMigration() {
        initProject();
        getLogger().info("TestRail config %s", getConfig().getTestrailConfig().toString());
    }

    /**
     * A missing project is only warned about, not fatal; migration goes on with project left null.
     */
    private void initProject() {
        final Optional<TestRailProject> maybeProject = operations.getProject();
        if (maybeProject.isPresent()) {
            project = maybeProject.get();
        } else {
            getLogger().warn("There is no project with id %d",
                    getConfig().getTestrailConfig().getProjectId());
        }
    }

    @Override
    public void migrate() {
        // Must come first in either mode because it fills suiteMap; an empty result stops the run
        // even when explicit case ids are configured.
        final List<Integer> suitesIds = getSuitesIds();
        if (CollectionUtils.isEmpty(suitesIds)) {
            getLogger().warn(NO_SUITES_TO_MIGRATE);
            return;
        }
        // With explicit case ids, only those cases are migrated. Ids that cannot be fetched are
        // dropped without a log, and sections are fetched again for each case's own suite, since
        // cases may belong to different suites.
        if (CollectionUtils.isNotEmpty(getConfig().getTestrailConfig().getCaseIds())) {
            getConfig().getTestrailConfig().getCaseIds().stream()
                    .map(Objects::toString)
                    .map(operations::getTestCase)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(tc -> convertTestCase(tc, operations.getSections(tc.getSuiteId())))
                    .forEach(this::create);
        } else {
            // Otherwise every case of every selected suite is migrated; sections are fetched once
            // per suite and shared by all its cases for folder and description lookups.
            for (final Integer suiteId : suitesIds) {
                getLogger().debug(DEBUG_SUITE_ID, suiteId);
                final List<TestRailSection> allSections = operations.getSections(suiteId);
                final List<TestRailCase> testCases = operations.getTestCases(suiteId);
                getLogger().debug(TEST_CASES_TO_MIGRATE, testCases.size());
                testCases.stream()
                        .map(tc -> convertTestCase(tc, allSections))
                        .forEach(this::create);
            }
        }
    }

    /**
     * Writes one converted case into TestOps. The TestOps case is found or created first. Then
     * tags and attachments are added, text fields are formatted and set, and the case is saved
     * with updateTestCase. Only after that are issues, custom field values, scenario, owner and
     * comments attached to the saved case. Any exception is logged with the case id and name and
     * swallowed, so the calling stream goes on to the next case.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            // In custom-fields-only mode nothing else of the case is touched; convertTestCase
            // built the migration object with only custom fields in this mode.
            if (getConfig().getTestrailConfig().isOnlyCfMigration()) {
                getLogger().debug("Migrate only custom fields for TC: %s %s", tcm.getId(), tcm.getName());
                onlyCfMigrate(tcm);
                return;
            }
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            final TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result means the case could neither be found nor created, so the case is
            // skipped.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            // Attachments are uploaded before the scenario is built because the returned map from
            // source attachment to uploaded attachment is passed to the scenario converter.
            final Map<AttachmentMigration, Attachment> attachmentMap = addAttachments(tcm, testCase);
            // The HTML-to-Markdown formatters are added only when the config says the source
            // fields are HTML; the table, attachment, link and Markdown-correction formatters are
            // always added after them.
            final FormattersChain formatter = new FormattersChain();
            if (getConfig().getTestrailConfig().isHtmlFields()) {
                formatter.add(new HtmlToMarkdownFormatter());
                formatter.add(new MarkdownAttachmentCorrectionFormatter());
                formatter.add(new HtmlToMarkdownCorrectionFormatter());
            }
            formatter.add(new TestRailTableFormatter());
            formatter.add(new TestRailAttachmentFormatter(tcm.getAttachments(), testCase, operations,
                    getTestCaseService(), getLogger()));
            formatter.add(new TestRailLinksFormatter(getTestCaseService(), getConfig(), getLogger()));
            formatter.add(new MarkdownCorrectionFormatter());
            testCase.setName(tcm.getName());
            // Each text field is reset to empty before the formatted value is applied, so a found
            // existing case does not keep an old value when the source is blank. trimToNull turns
            // whitespace-only text into null, so such text is never formatted.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);
            // When steps go into the precondition, the formatted steps text is appended after the
            // precondition with a platform line separator. For example, precondition "Logged in"
            // and steps "Open cart" give "Logged in", a line break, then "Open cart"; an empty
            // precondition makes the result start with the separator.
            if (getConfig().getTestrailConfig().isStepsAsPrecondition()) {
                Optional.ofNullable(StringUtils.trimToNull(tcm.getStepsString()))
                        .map(formatter::format)
                        .ifPresent(s -> testCase.setPrecondition(String.format("%s%n%s",
                                testCase.getPrecondition(), s)));
            }
            testCase.setExpectedResult("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult()))
                    .map(formatter::format)
                    .ifPresent(testCase::setExpectedResult);
            // Source dates become epoch milliseconds; absent dates leave the TestOps dates
            // unchanged.
            Optional.ofNullable(tcm.getCreatedOn())
                    .map(Date::getTime)
                    .ifPresent(testCase::setCreatedDate);
            Optional.ofNullable(tcm.getUpdatedOn())
                    .map(Date::getTime)
                    .ifPresent(testCase::setLastModifiedDate);
            addLinks(tcm, testCase);
            // The layer is looked up by name in TestOps; when the lookup returns empty, the case
            // keeps its current layer.
            if (StringUtils.isNotBlank(tcm.getLayer())) {
                MigrationUtils.getLayer(getRetrofit(), getLogger(), tcm.getLayer())
                        .ifPresent(layer -> {
                            testCase.setLayer(layer);
                            testCase.setTestLayerId(layer.getId());
                        });
            }
            // Status and workflow are set on the object before the single update call that saves
            // every field set above.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);
            // Refs become issues only when addLinks did not already turn them into links, so each
            // ref is used one way or the other.
            if (!getConfig().getTestrailConfig().isRefsAsLinks()) {
                MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(),
                        getConfig().getTestrailConfig().getRefsSeparator(), tcm, testCase);
            }
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            // Has its own catch so a scenario failure is logged without skipping the owner and
            // comment steps that follow.
            try {
                addScenario(tcm, testCase, attachmentMap);
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
            MigrationUtils.addOwner(getRetrofit(), getConfig().getAllureConfig(), getLogger(), tcm, testCase);
            try {
                addComments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments,", e);
            }
        } catch (Exception e) {
            getLogger().error(("Cannot migrate test case: " + tcm.getId())
                    .concat(" ").concat(tcm.getName()), e);
        }
    }

    /**
     * Collects links in this order: the link back to the source case, then refs split into links
     * when refsAsLinks is set, then links taken from configured custom fields.
     */
    private void addLinks(final TestCaseMigration tcm, final TestCase testCase) {
        final List<ExternalLink> links = new ArrayList<>();
        Optional.ofNullable(MigrationUtils.convertSelfLink(tcm))
                .ifPresent(links::add);
        // The separator goes to String.split, so it is read as a regular expression. For example,
        // refs "PROJ-1, PROJ-2" with separator "," give links "PROJ-1" and "PROJ-2" after
        // trimming, and empty pieces are dropped.
        if (getConfig().getTestrailConfig().isRefsAsLinks() && StringUtils.isNotBlank(tcm.getRefs())) {
            Arrays.stream(tcm.getRefs().split(getConfig().getTestrailConfig().getRefsSeparator()))
                    .map(StringUtils::trimToNull)
                    .filter(StringUtils::isNotBlank)
                    .map(link -> new ExternalLink()
                            .setName(link)
                            .setUrl(link))
                    .forEach(links::add);
        }
        Optional.ofNullable(tcm.getLinks())
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(links::addAll);
        // An empty list is never set, so the case's links stay as they are when nothing was
        // collected.
        if (CollectionUtils.isNotEmpty(links)) {
            testCase.setLinks(links);
        }
    }

    /**
     * Keeps only source custom fields whose target name is one of the configured target names,
     * then writes their values to an existing case. This path uses findTestCase, not
     * findOrCreateTestCase, so it does not create cases. Folder fields added from sections survive
     * only if their names are also among the configured target names.
     */
    private void onlyCfMigrate(final TestCaseMigration tcm) {
        try {
            final List<String> cfToMigrate = new ArrayList<>(getConfig().getTestrailConfig().getCustomFields().values());
            final Map<String, List<String>> onlyValuesToMigrate = tcm.getCustomFields().entrySet()
                    .stream()
                    .filter(entry -> cfToMigrate.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            tcm.setCustomFields(onlyValuesToMigrate);
            final TestCase testCase = MigrationUtils.findTestCase(getTestCaseService(), getConfig().getAllureConfig(), tcm.getId());
            MigrationUtils.addCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
        } catch (Exception e) {
            getLogger().error(("Cannot migrate custom fields for test case: " + tcm.getId())
                    .concat(" ").concat(tcm.getName()), e);
        }
    }

    /**
     * Chooses the step source. The text steps field is used unless the steps were already put into
     * the precondition or the config prefers separated steps; otherwise the separated step list is
     * used when it is not empty. For example, with stepsAsPrecondition set, the text goes to the
     * precondition and the scenario still comes from separated steps if there are any. Neither
     * branch runs when both sources are empty.
     */
    private void addScenario(final TestCaseMigration tcm, final TestCase testCase,
            final Map<AttachmentMigration, Attachment> attachmentMap) {
        try {
            final TestRailScenarioConverter converter = new TestRailScenarioConverter(operations, testCase,
                    getTestCaseService(), getTestCaseScenarioService(), getConfig(), getLogger(), attachmentMap);
            if (StringUtils.isNotBlank(tcm.getStepsString()) && !getConfig().getTestrailConfig().isStepsAsPrecondition()
                    && !getConfig().getTestrailConfig().isUsePrimarySeparatedSteps()) {
                ScenarioCreateUtils.createNewScenario(converter::convertText, tcm.getStepsString(),
                        testCase, getTestCaseService(), getTestCaseScenarioService());
            } else if (CollectionUtils.isNotEmpty(tcm.getSteps())) {
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(),
                        testCase, getTestCaseService(), getTestCaseScenarioService());
            }
        } catch (Exception e) {
            getLogger().error("Cannot migrate scenario.", e);
        }
    }

    /**
     * Builds the migration object from one TestRail case. Id, name and source URL are always set;
     * in custom-fields-only mode only custom fields are added and the rest is skipped. Attachments
     * are listed through a TestRail API call here, during conversion, and not during create.
     */
    private TestCaseMigration convertTestCase(final TestRailCase testCase, final List<TestRailSection> allSections) {
        getLogger().debug("Collect Case data from TestRail: %s %s", testCase.getId(), testCase.getTitle());
        final TestCaseMigration testCaseMigration = new TestCaseMigration();
        testCaseMigration.setId(Integer.toString(testCase.getId()));
        testCaseMigration.setName(testCase.getTitle());
        testCaseMigration.setUrl(TestrailUtils.getUrl(getConfig().getTestrailConfig().getEndpoint(), testCase.getId()));
        if (getConfig().getTestrailConfig().isOnlyCfMigration()) {
            testCaseMigration.setCustomFields(getCustomFields(testCase, allSections));
            return testCaseMigration;
        }
        addDescription(testCaseMigration, testCase, allSections);
        addPrecondition(testCaseMigration, testCase);
        // The expected result comes from the configured field name and stays unset when the field
        // is missing.
        testCase.getField(getConfig().getTestrailConfig().getExpectedFieldName(), String.class)
                .ifPresent(testCaseMigration::setExpectedResult);
        Optional.ofNullable(testCase.getRefs())
                .ifPresent(testCaseMigration::setRefs);
        // Dates are copied as given; create skips them when null.
        testCaseMigration.setCreatedOn(testCase.getCreatedOnDate());
        testCaseMigration.setUpdatedOn(testCase.getUpdatedOnDate());
        testCaseMigration.setLinks(getCustomLinks(testCase));
        testCaseMigration.setCustomFields(getCustomFields(testCase, allSections));
        getCustomLayer(testCase).ifPresent(testCaseMigration::setLayer);
        // Comments are set only when at least one was found, so for other cases addComments
        // returns early and leaves the existing comments on the TestOps case.
        final List<String> comments = getCustomComment(testCase);
        if (CollectionUtils.isNotEmpty(comments)) {
            testCaseMigration.setComments(comments);
        }
        // Tags are appended to the migration's existing tag list rather than replacing it.
        testCaseMigration.getTags().addAll(getCustomTags(testCase));
        addStatusAndWorkflow(testCaseMigration, testCase);
        addSteps(testCaseMigration, testCase);
        // The creator becomes the owner only when createdByAsOwner is set; the user id is mapped
        // to a username through the custom-field mapping.
        if (getConfig().getTestrailConfig().isCreatedByAsOwner()) {
            addOwner(testCaseMigration, testCase);
        }
        addAttachments(testCaseMigration, testCase);
        return testCaseMigration;
    }

    /**
     * Derives status and workflow from the configured status mappings. Each mapping names a case
     * field; that field's value is converted to an integer and looked up in the mapping's values,
     * and the first non-blank hit wins, bringing its mapping's workflow id. For example, a mapping
     * for field custom_state with values {3: "Active"} and a case whose custom_state is 3 give
     * status Active. With no mapping list the status is Draft and no workflow id is set; with no
     * hit it is Draft with the configured TestOps workflow id.
     */
    private void addStatusAndWorkflow(final TestCaseMigration tcm, final TestRailCase testCase) {
        final List<StatusMapping> mapping = getConfig().getTestrailConfig().getStatusMapping();
        if (mapping == null) {
            tcm.setStatus(new Status().setName(Constants.DRAFT));
            return;
        }
        // getStatusValue looks the field up by name again, so if two mappings share a field name,
        // the values of the first are used while the workflow id still comes from each mapping in
        // turn.
        final List<Pair<Long, String>> maybeStatuses = mapping.stream()
                .map(map -> Pair.of(map, getCustomFieldObject(map.getName(), testCase)))
                .map(p -> Pair.of(p.getKey(), convertToInt(p.getValue())))
                .map(p -> Pair.of(p.getKey(), getStatusValue(p.getKey().getName(), p.getValue(), mapping)))
                .filter(p -> p.getValue().isPresent())
                .map(p -> Pair.of(p.getKey(), p.getValue().get()))
                .filter(p -> StringUtils.isNotBlank(p.getValue()))
                .map(p-> Pair.of(p.getKey().getWorkflowId(), p.getValue()))
                .toList();

        // Reached when no mapping produced a non-blank status name for this case.
        if (CollectionUtils.isEmpty(maybeStatuses)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            tcm.setStatus(new Status().setName(Constants.DRAFT))
                    .setWorkflowId(getConfig().getAllureConfig().getWorkflowId());
            return;
        }
        tcm.setStatus(new Status().setName(maybeStatuses.get(0).getValue()))
                .setWorkflowId(maybeStatuses.get(0).getKey());
    }

    /**
     * Returns the status name mapped to key in the first mapping whose name equals field. It is
     * empty when there is no mapping list, no such mapping, no values, or no entry for the key.
     */
    private static Optional<String> getStatusValue(final String field, final Integer key, final List<StatusMapping> customFieldsMapping) {
        if (CollectionUtils.isEmpty(customFieldsMapping)) {
            return Optional.empty();
        }
        final Optional<StatusMapping> maybeMapping = customFieldsMapping.stream()
                .filter(cf -> field.equals(cf.getName()))
                .findFirst();
        if (maybeMapping.isEmpty()) {
            return Optional.empty();
        }
        final Map<Integer, String> mapping = maybeMapping.map(CustomFieldsMapping::getValues).orElse(null);
        if (MapUtils.isEmpty(mapping) || mapping.get(key) == null) {
            return Optional.empty();
        }
        return Optional.of(mapping.get(key));
    }

    /**
     * Builds the precondition from the configured structure, where each entry may add a heading
     * and a custom field's text. For example, an entry with heading "Setup" and a field holding
     * "Log in" gives two line separators, "Setup:", one line separator, then a newline and "Log
     * in". Only non-blank String values are taken. A heading is added even when its field is
     * empty, so a structure with headings always yields a precondition.
     */
    private void addPrecondition(final TestCaseMigration testCaseMigration, final TestRailCase testCase) {
        final List<StructureMapping> preconditionStructure = getConfig().getTestrailConfig().getPreconditionStructure();
        if (CollectionUtils.isEmpty(preconditionStructure)) {
            return;
        }
        final StringBuilder preconditions = new StringBuilder();
        for (final StructureMapping sm : preconditionStructure) {
            if (StringUtils.isNotBlank(sm.getDisplayName())) {
                preconditions.append(String.format("%n%n%s:%n", sm.getDisplayName()));
            }
            if (StringUtils.isNotBlank(sm.getCustomFieldName())) {
                final Object maybeField = getCustomFieldObject(sm.getCustomFieldName(), testCase);
                if ((maybeField instanceof String field) && StringUtils.isNotBlank(field)) {
                    preconditions.append('\n').append(field);
                }
            }
        }
        // Left unset when nothing was appended, so create keeps the precondition it reset to
        // empty.
        if (!preconditions.isEmpty()) {
            testCaseMigration.setPreconditions(preconditions.toString());
        }
    }

    /**
     * With useParentDescription, the description is the suite description, then section
     * descriptions from the top-level section down to the case's own section, then the case's own
     * description. Each parent part is headed by FROM_PARENT_DESCRIPTION with its name, and the
     * case part is wrapped by FROM_CASE_DESCRIPTION. Without the flag only the case's own
     * description field is used.
     */
    private void addDescription(final TestCaseMigration tcm, final TestRailCase tCase,
            final List<TestRailSection> allSections) {
        final StringBuilder description = new StringBuilder();
        if (getConfig().getTestrailConfig().isUseParentDescription()) {
            // Relies on suiteMap having been filled by getSuitesIds; a suite absent from it adds
            // nothing.
            final Optional<TestRailSuite> maybeSuite = Optional.ofNullable(suiteMap.get(tCase.getSuiteId()));
            if (maybeSuite.isPresent()) {
                final TestRailSuite suite = maybeSuite.get();
                final String suiteDescription = suite.getDescription();
                if (StringUtils.isNotBlank(suiteDescription)) {
                    description.append(String.format(Constants.FROM_PARENT_DESCRIPTION, suite.getName()))
                            .append(suiteDescription)
                            .append("\n");
                }
            }
            final List<String> sectionsDescriptions = new ArrayList<>();
            // Walks from the case's section up through parent ids and stops when a section has no
            // parent id or the lookup returns null. Descriptions are collected leaf first and
            // reversed below, so for Root > Api > Auth the order becomes Root, Api, Auth.
            TestRailSection section = TestrailUtils.getSection(tCase.getSectionId(), allSections);
            while (section != null) {
                if (StringUtils.isNotBlank(section.getDescription())) {
                    sectionsDescriptions.add(String.format(Constants.FROM_PARENT_DESCRIPTION, section.getName())
                            .concat(section.getDescription())
                            .concat("\n"));
                }
                section = section.getParentId() == null ? null : TestrailUtils.getSection(section.getParentId(), allSections);
            }
            if (CollectionUtils.isNotEmpty(sectionsDescriptions)) {
                Collections.reverse(sectionsDescriptions);
                sectionsDescriptions.forEach(description::append);
            }
            tCase.getField(getConfig().getTestrailConfig().getDescriptionFieldName(), String.class)
                    .map(desc -> String.format(Constants.FROM_CASE_DESCRIPTION, desc))
                    .ifPresent(description::append);
        } else {
            tCase.getField(getConfig().getTestrailConfig().getDescriptionFieldName(), String.class)
                    .ifPresent(description::append);
        }
        if (!description.isEmpty()) {
            tcm.setDescription(description.toString());
        }
    }

    /**
     * Lists the case's attachments in TestRail and converts them to migration attachments,
     * dropping any the converter returns as null. Without attachments the migration's list stays
     * unset.
     */
    private void addAttachments(final TestCaseMigration tcm, final TestRailCase testCase) {
        final List<TestRailAttachment> attachments = operations.getTestCaseAttachments(testCase.getId());
        if (CollectionUtils.isNotEmpty(attachments)) {
            tcm.setAttachments(attachments.stream()
                    .map(TestRailAttachmentUtils::convertAttachment)
                    .filter(Objects::nonNull)
                    .toList());
        }
    }

    /**
     * Uploads each source attachment to the TestOps case and maps it to the uploaded attachment
     * for the scenario converter. A null upload result is logged with a hint about the attachment
     * API settings and skipped; an exception is logged and skips only that attachment. Without
     * attachments an immutable empty map is returned.
     */
    private Map<AttachmentMigration, Attachment> addAttachments(final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return Map.of();
        }
        final Map<AttachmentMigration, Attachment> attachmentsMap = new HashMap<>();
        for (final AttachmentMigration attach : tcm.getAttachments()) {
            try {
                final Attachment attachment = TestRailAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
                if (attachment == null) {
                    getLogger().warn("Got no content for attachment [%s] with id [%s]. " +
                                    "For the new attachment api a testRailSessionCookie is required, otherwise set oldAttachmentApi to true.",
                            attach.getFilename(),
                            attach.getId());
                    continue;
                }
                attachmentsMap.put(attach, attachment);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
        return attachmentsMap;
    }

    /**
     * Maps the TestRail creator id through the created-by custom-field mapping; no owner is set
     * when the mapping yields nothing.
     */
    private void addOwner(final TestCaseMigration testCaseMigration, final TestRailCase testCase) {
        final Optional<String> maybeUsername = MigrationUtils.getCustomFieldValue(
                Constants.CREATED_BY, testCase.getCreatedBy(),
                getConfig().getTestrailConfig().getCustomFieldsMapping(),
                getConfig().getTestrailConfig().isRequiredCfMapping(),
                getLogger());
        maybeUsername.ifPresent(s -> testCaseMigration.setOwner(new TestOwner().setUsername(s)));
    }

    /**
     * Removes the case's existing comments before adding the migrated ones, so migrating the same
     * case again does not add them twice. It returns without touching comments when there are none
     * to add.
     */
    private void addComments(final TestCaseMigration tcm, final TestCase testCase) throws Exception {
        if (CollectionUtils.isEmpty(tcm.getComments())) {
            return;
        }
        MigrationUtils.removeComments(getRetrofit(), testCase.getId());
        MigrationUtils.addComments(getRetrofit(), testCase.getId(), tcm.getComments());
    }

    /**
     * Returns the layer name from the first configured field marked TESTOPS_TEST_LAYER, in the
     * map's iteration order, that has a value on the case. type_id is mapped from the case's type
     * id. Other values are converted to an integer and mapped, and a non-numeric string is
     * returned as it stands. A field that has a value but no mapping returns empty at once,
     * without trying later fields.
     */
    private Optional<String> getCustomLayer(final TestRailCase testCase) {
        final Map<String, String> customFieldsMap = getConfig().getTestrailConfig().getCustomFields();
        if (MapUtils.isEmpty(customFieldsMap)
                || !(customFieldsMap.containsValue(TESTOPS_TEST_LAYER))) {
            return Optional.empty();
        }
        for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
            if (!TESTOPS_TEST_LAYER.equals(entry.getValue())) {
                continue;
            }
            if (FIELD_TYPE_ID.equals(entry.getKey())) {
                return MigrationUtils.getCustomFieldValue(entry.getKey(), testCase.getTypeId(),
                        getConfig().getTestrailConfig().getCustomFieldsMapping(),
                        getConfig().getTestrailConfig().isRequiredCfMapping(),
                        getLogger());
            }
            final Object maybeField = getCustomFieldObject(entry.getKey(), testCase);
            if (maybeField == null) {
                continue;
            }
            try {
                // A numeric value is mapped through the custom-field mapping; an empty mapping
                // result ends the search with no layer.
                return Optional.of(maybeField)
                        .map(TestRailProvider::convertToInt)
                        .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                getConfig().getTestrailConfig().isRequiredCfMapping(),
                                getLogger()))
                        .filter(Optional::isPresent)
                        .map(Optional::get);
            } catch (NumberFormatException e) {
                return Optional.of((String) maybeField);
            }
        }
        return Optional.empty();
    }

    /**
     * Collects comments from every configured field marked TESTOPS_COMMENT. Only non-blank String
     * values count, so lists and other types are ignored. A numeric string such as "5" is mapped
     * through the custom-field mapping and added only when a mapping exists; any other text is
     * added unchanged.
     */
    private List<String> getCustomComment(final TestRailCase testCase) {
        final Map<String, String> customFieldsMap = getConfig().getTestrailConfig().getCustomFields();
        if (MapUtils.isEmpty(customFieldsMap)
                || !(customFieldsMap.containsValue(TESTOPS_COMMENT))) {
            return Collections.emptyList();
        }
        final List<String> comments = new ArrayList<>();
        for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
            if (!TESTOPS_COMMENT.equals(entry.getValue())) {
                continue;
            }
            final Object maybeField = getCustomFieldObject(entry.getKey(), testCase);
            if (maybeField instanceof String field && !StringUtils.isBlank(field)) {
                try {
                    Optional.of(maybeField)
                            .map(TestRailProvider::convertToInt)
                            .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                    getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger()))
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .ifPresent(comments::add);
                } catch (NumberFormatException e) {
                    Optional.of(field)
                            .ifPresent(comments::add);
                }
            }
        }
        return comments;
    }

    /**
     * Collects tags from every configured field marked TESTOPS_TAG. A list value is treated as
     * ids, each mapped to a name, with unmapped ids dropped; a scalar numeric value is mapped the
     * same way. Any other value is added as text, split by the custom tag separator when one is
     * set. For example, "smoke; api" with separator ";" gives tags "smoke" and "api".
     */
    private List<String> getCustomTags(final TestRailCase testCase) {
        final Map<String, String> customFieldsMap = getConfig().getTestrailConfig().getCustomFields();
        if (MapUtils.isEmpty(customFieldsMap)
                || !(customFieldsMap.containsValue(TESTOPS_TAG))) {
            return Collections.emptyList();
        }
        final List<String> tags = new ArrayList<>();
        for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
            if (!TESTOPS_TAG.equals(entry.getValue())) {
                continue;
            }
            final Object maybeField = getCustomFieldObject(entry.getKey(), testCase);
            if (maybeField == null) {
                continue;
            }
            if (maybeField instanceof List<?>) {
                final List<?> maybeFieldIds = (List<?>) maybeField;
                tags.addAll(maybeFieldIds.stream()
                        .map(TestRailProvider::convertToInt)
                        .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                getConfig().getTestrailConfig().isRequiredCfMapping(),
                                getLogger()))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList()));
                continue;
            }
            try {
                Optional.of(maybeField)
                        .map(TestRailProvider::convertToInt)
                        .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                getConfig().getTestrailConfig().isRequiredCfMapping(),
                                getLogger()))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .ifPresent(tags::add);
            } catch (NumberFormatException e) {
                // The separator goes through String.split, so it is read as a regular expression.
                final String fieldValue = maybeField.toString();
                if (StringUtils.isNotBlank(getConfig().getTestrailConfig().getCustomTagSeparator())) {
                    tags.addAll(Arrays.stream(fieldValue.split(getConfig().getTestrailConfig().getCustomTagSeparator()))
                            .map(StringUtils::trimToNull)
                            .filter(StringUtils::isNotBlank)
                            .collect(Collectors.toList()));
                } else {
                    tags.add(fieldValue);
                }
            }
        }
        return tags;
    }

    /**
     * Stores both step forms, the text field and the separated steps from the configured field;
     * addScenario decides later which one becomes the scenario.
     */
    private void addSteps(final TestCaseMigration tcm, final TestRailCase tc) {
        tc.getField(FIELD_STEPS, String.class).ifPresent(tcm::setStepsString);
        final Optional<List<TestRailStep>> maybeSteps = tc.getStepsSeparated(getConfig()
                .getTestrailConfig().getStepsSeparatedFieldName());
        maybeSteps.ifPresent(steps -> tcm.setSteps(stepsProvider.convertSteps(steps)));
    }

    /**
     * Fills suiteMap with the configured suites, dropping ids that cannot be fetched, or with
     * every suite when none are configured. It returns the ids in the map's key order, and
     * repeated calls add to the same map.
     */
    private List<Integer> getSuitesIds() {
        if (CollectionUtils.isNotEmpty(getConfig().getTestrailConfig().getSuiteIds())) {
            getConfig().getTestrailConfig().getSuiteIds().stream()
                    .map(operations::getSuite)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(suite -> suiteMap.put(suite.getId(), suite));
        } else {
            operations.getSuites().forEach(suite -> suiteMap.put(suite.getId(), suite));
        }
        return new ArrayList<>(suiteMap.keySet());
    }

    /**
     * Turns each configured link field into links whose name and URL are both the field's text; a
     * list value gives one link per element and a missing field gives none.
     */
    private List<ExternalLink> getCustomLinks(final TestRailCase tCase) {
        final List<String> cfLinksNames = getConfig().getTestrailConfig().getCustomFieldsAsLinks();
        if (CollectionUtils.isEmpty(cfLinksNames)) {
            return List.of();
        }
        final List<ExternalLink> links = new ArrayList<>();
        cfLinksNames.forEach(name -> {
            final Object maybeFieldUrl = getCustomFieldObject(name, tCase);
            if (maybeFieldUrl == null) {
                return;
            }
            if (maybeFieldUrl instanceof List<?>) {
                final List<?> maybeFieldValues = (List<?>) maybeFieldUrl;
                links.addAll(maybeFieldValues.stream()
                        .map(url -> new ExternalLink()
                                .setName(url.toString())
                                .setUrl(url.toString()))
                        .toList());
            } else {
                links.add(new ExternalLink()
                        .setName(maybeFieldUrl.toString())
                        .setUrl(maybeFieldUrl.toString()));
            }
        });
        return links;
    }

    /**
     * Builds target-field values keyed by the configured target name. Standard TestRail fields are
     * handled by key: suite_id through the suite name pattern, estimate as raw text, and the id
     * fields through the custom-field mapping. Keys starting with custom_ are read from the case's
     * fields, and any other key is only warned about. Finally the case's section path is added as
     * folder fields.
     */
    private Map<String, List<String>> getCustomFields(final TestRailCase tCase,
            final List<TestRailSection> allSections) {
        final Map<String, List<String>> customFields = new HashMap<>();
        final Map<String, String> customFieldsMap = getConfig().getTestrailConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                // Marker entries are handled by getCustomTags, getCustomLayer and
                // getCustomComment, not here.
                if (entry.getValue().startsWith("TESTOPS")) {
                    continue;
                }
                final List<String> values = new ArrayList<>();
                // suite_id is not mapped by id; the suite name pattern is expanded instead, and
                // nothing is added when the suite is unknown.
                if ("suite_id".equals(entry.getKey())) {
                    getSuiteValue(tCase.getSuiteId())
                            .ifPresent(values::add);
                } else if ("priority_id".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(entry.getKey(),
                                    tCase.getPriorityId(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if (FIELD_TYPE_ID.equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(entry.getKey(),
                                    tCase.getTypeId(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("milestone_id".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(entry.getKey(),
                                    tCase.getMilestoneId(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("estimate".equals(entry.getKey())) {
                    // The estimate is copied as text without mapping.
                    Optional.ofNullable(tCase.getEstimate())
                            .ifPresent(values::add);
                } else if (Constants.UPDATED_BY.equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(Constants.UPDATED_BY,
                                    tCase.getUpdatedBy(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if (Constants.CREATED_BY.equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(Constants.CREATED_BY,
                                    tCase.getCreatedBy(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if ("is_deleted".equals(entry.getKey())) {
                    MigrationUtils.getCustomFieldValue(entry.getKey(),
                                    tCase.getDeleted(), getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                    getConfig().getTestrailConfig().isRequiredCfMapping(),
                                    getLogger())
                            .ifPresent(values::add);
                } else if (entry.getKey().startsWith(FIELD_CUSTOM_PREFIX)) {
                    final Object maybeField = getCustomFieldObject(entry.getKey(), tCase);
                    if (maybeField == null) {
                        continue;
                    }
                    // A list value holds ids; each is mapped to a name and unmapped ids are
                    // dropped.
                    if (maybeField instanceof List<?>) {
                        final List<?> maybeFieldIds = (List<?>) maybeField;
                        values.addAll(maybeFieldIds.stream()
                                .map(TestRailProvider::convertToInt)
                                .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                        getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                        getConfig().getTestrailConfig().isRequiredCfMapping(),
                                        getLogger()))
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList()));
                    } else {
                        // A scalar is mapped as an id when it converts to an integer; any
                        // exception, such as one from a non-numeric string, falls back to the raw
                        // text.
                        try {
                            Optional.of(maybeField)
                                    .map(TestRailProvider::convertToInt)
                                    .map(id -> MigrationUtils.getCustomFieldValue(entry.getKey(), id,
                                            getConfig().getTestrailConfig().getCustomFieldsMapping(),
                                            getConfig().getTestrailConfig().isRequiredCfMapping(),
                                            getLogger()))
                                    .filter(Optional::isPresent)
                                    .map(Optional::get)
                                    .ifPresent(values::add);
                        } catch (Exception e) {
                            values.add(maybeField.toString());
                        }
                    }
                } else {
                    getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                }
                // Only non-empty value lists are stored, so an absent field adds no key; when two
                // keys share a target name, the later one replaces the earlier.
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Section folder values are added even when no custom fields are configured.
        final List<TestRailSection> sections = TestrailUtils.getSections(tCase, allSections);
        final List<String> sectionsCfNames = getSectionsNames(allSections);
        addSectionsCustomFields(customFields, sections, sectionsCfNames);
        return customFields;
    }

    /**
     * Returns null when the case has no value for key; callers check for null instead of an
     * Optional.
     */
    private Object getCustomFieldObject(final String key,
            final TestRailCase testCase) {
        final Optional<Object> maybeField = testCase.getField(key, Object.class);
        if (maybeField.isEmpty()) {
            getLogger().debug("There is no custom field with the name %s or its value is empty", key);
            return null;
        }
        return maybeField.get();
    }

    /**
     * Each section on the case's path adds its name under the folder field whose index in
     * sectionsCfNames equals the section's depth, so every depth must be below the list's size.
     * Sections with the same depth share one list.
     */
    private void addSectionsCustomFields(final Map<String, List<String>> customFields,
            final List<TestRailSection> sections,
            final List<String> sectionsCfNames) {
        sections.forEach(section -> customFields
                .computeIfAbsent(sectionsCfNames.get(section.getDepth()), x -> new ArrayList<>())
                .add(section.getName()));
    }

    /**
     * Expands the configured suite pattern for a suite in suiteMap. For example, a pattern holding
     * both placeholders, with project Shop and suite Checkout, has each placeholder replaced by
     * those names. When the suite is not in suiteMap, or the pattern uses the project placeholder
     * but no project was loaded, a warning is logged and the result is empty.
     */
    private Optional<String> getSuiteValue(final int suiteId) {
        final Optional<TestRailSuite> maybeSuite = Optional.ofNullable(suiteMap.get(suiteId));
        if (maybeSuite.isEmpty()) {
            getLogger().warn("There is no name for suite id %d", suiteId);
            return Optional.empty();
        }
        final TestRailSuite suite = maybeSuite.get();
        final String suiteNamePattern = getConfig().getTestrailConfig().getSuitePattern();
        if (suiteNamePattern.contains(Constants.PROJECT_NAME_PLACEHOLDER)) {
            if (Objects.isNull(project)) {
                getLogger().warn("There is no name for project id %d", suite.getProjectId());
                return Optional.empty();
            }
            return Optional.of(suiteNamePattern)
                    .map(s -> s.replace(Constants.PROJECT_NAME_PLACEHOLDER, project.getName()))
                    .map(s -> s.replace(Constants.SUITE_NAME_PLACEHOLDER, suite.getName()));
        }
        return Optional.of(suiteNamePattern)
                .map(s -> s.replace(Constants.SUITE_NAME_PLACEHOLDER, suite.getName()));
    }

    /**
     * Strings are parsed and throw NumberFormatException when not numeric, which several callers
     * catch to fall back to raw text; any other value, null included, is cast to Integer.
     */
    private static Integer convertToInt(final Object object) {
        if (object instanceof String) {
            final String value = (String) object;
            return Integer.valueOf(value);
        }
        return (Integer) object;
    }

    /**
     * Builds folder field names from the configured prefix and a 1-based counter up to the deepest
     * section. For example, prefix "Folder" and a maximum depth of 3 give Folder1, Folder2 and
     * Folder3.
     */
    private List<String> getSectionsNames(final List<TestRailSection> sections) {
        final List<String> result = new ArrayList<>();
        final int maxDepth = TestrailUtils.maxSectionDepth(sections);
        for (int index = 1; index <= maxDepth; index++) {
            final String name = String.format("%s%d",
                    getConfig().getAllureConfig().getFolderCfPrefix(),
                    index);
            result.add(name);
        }
        return result;
    }

}
