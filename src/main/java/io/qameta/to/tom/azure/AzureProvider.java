/*
 * Reads test plans, suites and test cases from Azure through an operations client picked by API
 * flavour, turns each case into a TestCaseMigration, then finds or creates the matching target
 * test case and fills in its name, tags, description, links, status, custom fields, scenario and
 * relations. beforeMigration has to run first because it loads the project, and migrate does
 * nothing while the project is unset. The config chooses the scope: explicit test case ids
 * (needing a plan and a suite), suite ids (needing a plan, with child suites pulled in), or whole
 * plans. The suite path of each case becomes folder custom fields. Failures are logged per test
 * case so the rest of the run goes on.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.dto.AzureProject;
import io.qameta.to.tom.azure.dto.AzureRelation;
import io.qameta.to.tom.azure.dto.AzureTestCase;
import io.qameta.to.tom.azure.dto.AzureTestCaseOld;
import io.qameta.to.tom.azure.dto.AzureTestPlan;
import io.qameta.to.tom.azure.dto.AzureTestSuite;
import io.qameta.to.tom.azure.dto.AzureUser;
import io.qameta.to.tom.azure.dto.AzureWorkItem;
import io.qameta.to.tom.azure.util.AzureAttachmentUtils;
import io.qameta.to.tom.azure.util.AzureUtils;
import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.MappingConfig;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownAttachmentCorrectionFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseRelation;
import io.qameta.to.tom.testops.dto.TestCaseRelationType;
import io.qameta.to.tom.testops.dto.TestTag;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;
import io.qameta.to.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Azure source for the generic migration flow: the base class drives validation, beforeMigration
 * and migrate, and this class supplies the Azure reads and the conversion into target test cases.
 */
public class AzureProvider extends AbstractMigrationProvider {

    private static final String NO_PLANS_TO_MIGRATE = "There are no plans to migrate.";
    /**
     * The DEBUG_ formats use %d, so callers must pass integer ids, not strings.
     */
    private static final String DEBUG_PLAN_ID = "Migrate Plan id: %d%n";
    private static final String DEBUG_SUITE_ID = "Migrate Suite id: %d%n";

    /**
     * Set once in the constructor to either the old-API client or the current one. Every Azure
     * read in this class goes through it, so the API flavour only has to be decided here.
     */
    private final AzureOperations operations;

    /**
     * Filled only by getPlanIds and keyed by plan id, so a plan listed twice is kept once. It is
     * never cleared, so another call to getPlanIds adds to what is already there.
     */
    private final Map<Integer, AzureTestPlan> testPlanMap;
    private final AzureStepsProvider stepsProvider;

    /**
     * Stays null until beforeMigration finds the configured project, and migrate treats null as
     * the signal to do nothing.
     */
    private AzureProject project;

    public AzureProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
        // AzureOperationsOldApi is stored in a field of type AzureOperations, so it is a subtype
        // and the rest of the class does not branch on the API flavour for calls.
        this.operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger) :
                new AzureOperations(config.getAzureConfig(), logger);
        this.testPlanMap = new HashMap<>();
        // The steps provider shares the base class's retrofit instance with the custom field calls
        // in create.
        this.stepsProvider = new AzureStepsProvider(config, logger, getRetrofit());
    }

    @Override
    protected List<Validator> getValidators() {
        // Only the Azure-specific validator runs before the migration.
        return Collections.singletonList(new AzureValidator());
    }

    @Override
    public void beforeMigration() {
        initProject();
    }

    private void initProject() {
        // A missing project only logs a warning and does not throw, so the later migrate call
        // returns quietly.
        final Optional<AzureProject> maybeProject = operations.getProject();
        if (maybeProject.isPresent()) {
            this.project = maybeProject.get();
        } else {
            getLogger().warn("There is no project with name %s", getConfig().getAzureConfig().getProjectName());
        }
    }

    @Override
    public void migrate() {
        if (this.project == null) {
            return;
        }
        // The three branches below are checked in priority order: explicit test case ids win over
        // suite ids, which win over migrating whole plans.
        getLogger().debug("Migrate project %s", this.project.getName());
        if (CollectionUtils.isNotEmpty(getConfig().getAzureConfig().getTestCaseIds())) {
            final Integer planId = getConfig().getAzureConfig().getTestPlanId();
            final Integer suiteId = getConfig().getAzureConfig().getTestSuiteId();
            // Single cases are fetched through a plan and a suite, so both ids are required, and
            // nothing is migrated without them.
            if (planId == null || suiteId == null) {
                getLogger().warn("Please specify testPlanId and testSuiteId for given TestCaseIds!");
                return;
            }

            // The full suite list is fetched only so convertTestCase can build the folder custom
            // fields from the suite path.
            final List<AzureTestSuite> allSuites = operations.getTestSuites(planId);
            // Ids that Azure does not return come back as empty Optionals and are dropped without
            // a log entry. Every remaining case is tagged with the configured suiteId.
            getConfig().getAzureConfig()
                    .getTestCaseIds().stream()
                    .map(tcId -> operations.getTestCase(planId, suiteId, tcId))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(test -> convertTestCase(suiteId, test, allSuites))
                    .forEach(this::create);
        } else if (CollectionUtils.isNotEmpty(getConfig().getAzureConfig().getTestSuiteIds())) {
            final Integer planId = getConfig().getAzureConfig().getTestPlanId();
            if (planId == null) {
                getLogger().warn("Please specify testPlanId for given TestSuiteId!");
                return;
            }
            final List<AzureTestSuite> allSuites = operations.getTestSuites(planId);
            final Map<Integer, List<AzureTestCase>> testCases = new HashMap<>();
            final Map<Integer, AzureTestSuite> suitesIdMap = getAllSuitesIdMap(allSuites);
            // Expands the requested suites with all their descendants, so asking for a parent
            // suite also migrates everything under it.
            final Set<Integer> suitesToMigrate = getSuitesToMigrate(getConfig()
                    .getAzureConfig().getTestSuiteIds(), suitesIdMap);
            getLogger().debug("Will be migrate for suites %s", suitesToMigrate);

            for (final Integer suiteId : suitesToMigrate) {
                getLogger().debug(DEBUG_SUITE_ID, suiteId);
                // Cases are grouped in a HashMap keyed by suite id, so the order in which suites
                // are migrated does not follow the config order.
                testCases.put(suiteId, operations.getTestCases(planId, suiteId));
            }
            // The pairs exist only for counting. For example, one suite with 3 cases and another
            // with 2 gives 5. A case that sits in two suites is counted, and later migrated, once
            // for each suite.
            final int size = testCases.entrySet()
                    .stream()
                    .flatMap(e -> e.getValue().stream().map(t -> Pair.of(e.getKey(), t)))
                    .toList()
                    .size();

            getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, size);

            testCases.entrySet()
                    .stream()
                    .flatMap(e -> e.getValue()
                            .stream()
                            .map(t -> convertTestCase(e.getKey(), t, allSuites))
                    )
                    .forEach(this::create);
        } else {
            // No case or suite ids configured, so every chosen plan is migrated in full.
            List<Integer> plansIds = getPlanIds();
            if (CollectionUtils.isEmpty(plansIds)) {
                getLogger().warn(NO_PLANS_TO_MIGRATE);
                return;
            }
            for (final Integer testPlanId : plansIds) {
                getLogger().debug(DEBUG_PLAN_ID, testPlanId);
                final List<AzureTestSuite> allSuites = operations.getTestSuites(testPlanId);
                final Map<Integer, List<AzureTestCase>> testCases = new HashMap<>();
                // Each suite in the list returned for the plan is queried separately for its
                // cases.
                allSuites.forEach(s -> testCases.put(s.getId(), operations.getTestCases(testPlanId, s.getId())));
                final int size = testCases.entrySet()
                        .stream()
                        .flatMap(e -> e.getValue().stream().map(t -> Pair.of(e.getKey(), t)))
                        .toList()
                        .size();

                getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, size);

                testCases.entrySet()
                        .stream()
                        .flatMap(e -> e.getValue()
                                .stream()
                                .map(t -> convertTestCase(e.getKey(), t, allSuites))
                        )
                        .forEach(this::create);
            }
        }
    }

    /**
     * Walks down from the requested ids and collects every descendant. For example, requesting
     * [5], where 5 has children 6 and 7 and 7 has child 8, gives {5, 6, 7, 8}. An id missing from
     * the map is still kept, but it is not expanded. The Set removes duplicates when requested ids
     * overlap with children.
     */
    private Set<Integer> getSuitesToMigrate(final List<Integer> testSuiteIds,
                                            final Map<Integer, AzureTestSuite> suitesIdMap) {
        final Set<Integer> suitesToMigrate = new HashSet<>(testSuiteIds);
        for (final Integer id : testSuiteIds) {
            AzureTestSuite suite = suitesIdMap.get(id);
            if (suite == null || !suite.isHasChildren()) {
                continue;
            }
            final List<Integer> childrenIds = suite.getChildren()
                    .stream()
                    .map(AzureTestSuite::getId)
                    .toList();
            suitesToMigrate.addAll(getSuitesToMigrate(childrenIds, suitesIdMap));
        }
        return suitesToMigrate;
    }

    /**
     * Flattens the suite tree into an id-to-suite map by recursing into children. Empty or null
     * input gives an immutable empty map. If an id appears twice, the later entry wins.
     */
    private Map<Integer, AzureTestSuite> getAllSuitesIdMap(final List<AzureTestSuite> suites) {
        if (CollectionUtils.isEmpty(suites)) {
            return Map.of();
        }
        final Map<Integer, AzureTestSuite> suitesIdMap = new HashMap<>();
        for (final AzureTestSuite suite : suites) {
            suitesIdMap.put(suite.getId(), suite);
            if (suite.isHasChildren()) {
                suitesIdMap.putAll(getAllSuitesIdMap(suite.getChildren()));
            }
        }
        return suitesIdMap;
    }

    /**
     * Writes one converted case into the target system. The whole method is wrapped so that any
     * failure is logged with the case id and name instead of stopping the stream in migrate.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            final TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(),
                    getConfig().getAllureConfig(),
                    tcm.getId(),
                    tcm.getName());
            // findOrCreateTestCase may return null, and in that case nothing else is written for
            // this case.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // The order matters. Azure attachment references are handled on the raw HTML, the HTML
            // is then turned into Markdown, and only then are attachment references in the
            // Markdown corrected.
            final FormattersChain formatter = new FormattersChain();
            formatter.add(new AzureAttachmentFormatter(testCase, operations, getTestCaseService(), getConfig()));
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new MarkdownAttachmentCorrectionFormatter());
            // The description is reset first so that a blank source description clears any text
            // left from an earlier run instead of keeping it.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            addLinks(tcm, testCase);
            // This is given the status and workflow chosen by addStatusAndWorkflow during
            // conversion.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            // The case is saved before custom fields, the scenario and relations are added,
            // because those calls work from the stored case.
            updateTestCase(testCase);

            // The config flag decides whether custom field values are added next to existing ones
            // or created as the case's values.
            if (getConfig().getAllureConfig().isAddCfToExisting()) {
                MigrationUtils.addCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(),
                        getLogger(), tcm, testCase);
            } else {
                MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(),
                        getLogger(), tcm, testCase);
            }

            // Scenario failures are caught on their own so that relations are still created for a
            // case whose steps could not be converted.
            try {
                final AzureScenarioConverter converter = new AzureScenarioConverter(
                        operations, testCase, getTestCaseScenarioService(), getConfig());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(), getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
            createRelatesTo(tcm, testCase);
        } catch (final Exception e) {
            getLogger().error(("Cannot migrate test case: " + tcm.getId()).concat(" ").concat(tcm.getName()), e);
        }
    }

    /**
     * Each related work item is found or created as a target case, its tag list is replaced with
     * just the migration tag for its id, and it is saved. A failed save is only warned about, and
     * the case is still linked as RELATES_TO.
     */
    private void createRelatesTo(final TestCaseMigration tcm, final TestCase tc) {
        if (CollectionUtils.isEmpty(tcm.getRelatesTo())) {
            return;
        }
        final List<TestCaseRelation> relations = tcm.getRelatesTo().stream()
                .map(r -> {
                    final TestCase tcRelation = MigrationUtils.findOrCreateTestCase(
                            getTestCaseService(),
                            getConfig().getAllureConfig(),
                            r.getId(),
                            r.getName());
                    tcRelation.setTags(List.of(new TestTag()
                            .setName(
                                    MigrationUtils.migrationTag(
                                            getConfig().getAllureConfig().getMigrationTagPrefix(),
                                            r.getId()
                                    )
                            )));
                    try {
                        updateTestCase(tcRelation);
                    } catch (Exception e) {
                        getLogger().warn("Cannot update test case: " + tcRelation.getId(), e);
                    }
                    return tcRelation;
                })
                .map(t -> new TestCaseRelation().setType(TestCaseRelationType.RELATES_TO).setTarget(t))
                .toList();
        MigrationUtils.createTestCaseRelatesTo(getTestCaseService(), tc.getId(), relations);
    }

    /**
     * Only the self link from the migration data is used, and existing links are left untouched
     * when there is none.
     */
    private void addLinks(final TestCaseMigration tcm, final TestCase testCase) {
        final List<ExternalLink> links = new ArrayList<>();
        Optional.ofNullable(MigrationUtils.convertSelfLink(tcm)).ifPresent(links::add);
        if (CollectionUtils.isNotEmpty(links)) {
            testCase.setLinks(links);
        }
    }

    /**
     * Builds the migration data for one Azure case by loading its full work item. An unknown work
     * item id throws MigrationException, which ends that stream element in migrate before create
     * can catch it.
     */
    private TestCaseMigration convertTestCase(final Integer suiteId,
                                              final AzureTestCase testCase,
                                              final List<AzureTestSuite> testSuites) {
        // The current API puts the id under workItem and the old API under testCase, so the first
        // one present is used.
        final Integer wiId = Optional.ofNullable(testCase.getWorkItem()).map(AzureWorkItem::getId)
                .or(() -> Optional.ofNullable(testCase.getTestCase()).map(AzureTestCaseOld::getId))
                .orElse(null);
        if (wiId == null) {
            throw new MigrationException("Cannot get workitem id for " + testCase);
        }
        final Optional<AzureWorkItem> maybeWorkItem = operations.getWorkItem(wiId);

        if (maybeWorkItem.isEmpty()) {
            throw new MigrationException(String.format("Cannot get workitem with id: %d", wiId));
        }
        final AzureWorkItem workItem = maybeWorkItem.get();
        getLogger().debug("Collect TestCase data from Azure: %d %s", workItem.getId(), workItem.getFields().getTitle());

        final TestCaseMigration testCaseMigration = new TestCaseMigration();
        testCaseMigration.setId(Integer.toString(workItem.getId()));
        testCaseMigration.setName(workItem.getFields().getTitle());
        // With the old API the work item's own href may point at a different host than the
        // configured endpoint. In that case the part from "/web/wi.aspx" onward is kept and
        // prefixed with the endpoint without its trailing slash.
        if (AzureUtils.isOldApi(getConfig().getAzureConfig())) {
            final String maybeUrl = workItem.getLinks().getHtml().getHref();
            if (!StringUtils.startsWith(maybeUrl, getConfig().getAzureConfig().getEndpoint())) {
                testCaseMigration.setUrl(UrlUtils.removeEndingSlash(getConfig().getAzureConfig().getEndpoint())
                        + maybeUrl.substring(maybeUrl.indexOf("/web/wi.aspx")));
            } else {
                testCaseMigration.setUrl(maybeUrl);
            }
        } else {
            testCaseMigration.setUrl(workItem.getLinks().getHtml().getHref());
        }
        testCaseMigration.setDescription(workItem.getFields().getDescription());
        testCaseMigration.setCustomFields(
                getCustomFields(suiteId, workItem, testSuites));
        testCaseMigration.getTags().addAll(getCustomTags(workItem));
        addStatusAndWorkflow(testCaseMigration, workItem);
        // If step conversion fails, it is logged and the case is still migrated, just without
        // steps.
        try {
            addSteps(testCaseMigration, workItem);
        } catch (Exception e) {
            getLogger().error(String.format("Cannot get steps from work item %d", workItem.getId()), e);
        }
        addAttachments(testCaseMigration, workItem);
        addRelatesTo(testCaseMigration, workItem);
        return testCaseMigration;
    }

    /**
     * Takes the last path segment of each test-case relation URL as a work item id. It keeps the
     * numeric ids allowed by the case-id filter, loads each one and keeps only those of the
     * configured relation type. The result is set only if it is non-empty.
     */
    private void addRelatesTo(final TestCaseMigration tcm, final AzureWorkItem wi) {
        if (CollectionUtils.isEmpty(wi.getRelations())) {
            return;
        }
        final List<TestCaseMigration> relates = AzureUtils.getTestCasesRelations(getConfig().getAzureConfig(),
                wi.getRelations()).stream()
                .map(AzureRelation::getUrl)
                .map(s -> s.substring(s.lastIndexOf('/') + 1))
                .map(StringUtils::trimToNull)
                .filter(StringUtils::isNotBlank)
                .filter(this::isMigrationFromTestCaseList)
                .map(this::getRelationTestCase)
                .filter(Objects::nonNull)
                .toList();
        if (CollectionUtils.isNotEmpty(relates)) {
            tcm.setRelatesTo(relates);
        }
    }

    /**
     * Returns false for non-numeric ids and true when no case-id list is configured. Otherwise it
     * checks membership: for example "42" against [42, 7] gives true, and "9" gives false.
     */
    private boolean isMigrationFromTestCaseList(final String wiId) {
        if (!StringUtils.isNumeric(wiId)) {
            return false;
        }
        if (CollectionUtils.isEmpty(getConfig().getAzureConfig().getTestCaseIds())) {
            return true;
        }
        final int caseId = NumberUtils.toInt(wiId);
        return getConfig().getAzureConfig().getTestCaseIds().contains(caseId);
    }

    /**
     * Returns only an id and title, which createRelatesTo needs to find or create the target. The
     * work item type is compared to the configured relation type ignoring case, and a mismatch
     * returns null so the caller filters it out.
     */
    private TestCaseMigration getRelationTestCase(final String wiId) {
        if (!StringUtils.isNumeric(wiId)) {
            return null;
        }
        getLogger().info(String.format("Try to get relation for id: %s", wiId));
        final Optional<AzureWorkItem> maybeWorkItem = operations.getWorkItem(NumberUtils.toInt(wiId));
        if (maybeWorkItem.isEmpty()) {
            getLogger().warn(String.format("Cannot get work-item with id: %s", wiId));
            return null;
        }
        final AzureWorkItem workItem = maybeWorkItem.get();
        if (!StringUtils.equalsIgnoreCase(getConfig().getAzureConfig().getRelationType(),
                workItem.getFields().getWorkItemType())) {
            return null;
        }
        final TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(Integer.toString(workItem.getId()));
        tcm.setName(workItem.getFields().getTitle());
        return tcm;
    }

    /**
     * Attachment relations are passed along so the steps provider can resolve attachments that the
     * steps refer to.
     */
    private void addSteps(final TestCaseMigration tcm, final AzureWorkItem wi) throws Exception {
        tcm.setSteps(stepsProvider.convertSteps(wi.getFields().getSteps(),
                AzureAttachmentUtils.getAttachmentRelations(wi.getRelations())));
    }

    /**
     * Attachment relations that convertAttachment cannot turn into an AttachmentMigration come
     * back as null and are dropped.
     */
    private void addAttachments(final TestCaseMigration tcm, final AzureWorkItem wi) {
        if (CollectionUtils.isEmpty(wi.getRelations())) {
            return;
        }
        final List<AttachmentMigration> attachments = AzureAttachmentUtils.getAttachmentRelations(wi.getRelations())
                .stream()
                .map(AzureAttachmentUtils::convertAttachment)
                .filter(Objects::nonNull)
                .toList();
        if (CollectionUtils.isNotEmpty(attachments)) {
            tcm.setAttachments(attachments);
        }
    }

    /**
     * Without a status mapping every case becomes Draft and no workflow id is set. With a mapping,
     * the Azure state is looked up. For example, with {"Ready": "Active"}, state "Ready" gives
     * Active, while a state that is not mapped gives Draft. In both of these cases the configured
     * workflow id is set.
     */
    private void addStatusAndWorkflow(final TestCaseMigration tcm, final AzureWorkItem wi) {
        final Map<String, String> mapping = getConfig().getAzureConfig().getStatusMapping();
        if (MapUtils.isEmpty(mapping)) {
            tcm.setStatus(new Status().setName(Constants.DRAFT));
            return;
        }
        final String maybeStatus = mapping.get(wi.getFields().getState());
        if (StringUtils.isBlank(maybeStatus)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            tcm.setStatus(new Status().setName(Constants.DRAFT));
        } else {
            tcm.setStatus(new Status().setName(maybeStatus));
        }
        tcm.setWorkflowId(getConfig().getAllureConfig().getWorkflowId());
    }

    private Map<String, List<String>> getCustomFields(final Integer suiteId,
                                                      final AzureWorkItem workItem,
                                                      final List<AzureTestSuite> allTestSuites) {
        final Map<String, List<String>> customFields = new HashMap<>();
        final List<MappingConfig> mapping = getConfig().getAzureConfig().getFieldsMapping();
        if (CollectionUtils.isNotEmpty(mapping)) {
            for (MappingConfig mappingConfig : mapping) {
                final List<String> values = new ArrayList<>();
                // The creator field is read as plain text under the old API. Under the current API
                // it is read as a user object, and its unique name is used.
                if ("System.CreatedBy".equals((mappingConfig.getSourceName()))) {
                    if (AzureUtils.isOldApi(getConfig().getAzureConfig())) {
                        workItem.getFields().getField("System.CreatedBy", String.class)
                                .ifPresent(values::add);
                    } else {
                        workItem.getFields().getField("System.CreatedBy", AzureUser.class)
                                .map(AzureUser::getUniqueName)
                                .ifPresent(values::add);
                    }
                } else {
                    // Any other mapped field falls back to the mapping's default value when the
                    // work item lacks it.
                    String value = workItem.getFields()
                            .getField(mappingConfig.getSourceName(), String.class)
                            .orElse(mappingConfig.getDefaultValue());
                    //split value by ';' and create cf values
                    //drop all values after date
                    if (StringUtils.isNotBlank(value)) {
                        // A value starting with a yyyy-MM-dd date is cut down to just that date,
                        // so no semicolons are left to split. Other values are split on ';' with
                        // blank pieces removed, so "a;;b" gives [a, b].
                        value = getDateOrValue(value);
                        values.addAll(Arrays.stream(value.split(";"))
                                .filter(StringUtils::isNotBlank)
                                .toList());
                    }
                }
                // Fields that end up with no values are left out of the map instead of being
                // stored as empty lists.
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(mappingConfig.getTargetName(), values);
                }
            }
        }
        // The suite path for the case's suite is turned into folder custom fields.
        // getCfFoldersNames gets the path length, so there is one field name per level, built with
        // the configured folder prefix.
        final List<AzureTestSuite> sections = AzureUtils.getSuites(suiteId, allTestSuites);
        final List<String> suitesCfNames = MigrationUtils.getCfFoldersNames(sections.size(),
                getConfig().getAllureConfig().getFolderCfPrefix());

        addSectionsCustomFields(customFields, sections, suitesCfNames);
        return customFields;
    }

    private String getDateOrValue(final String value) {
        // The pattern is anchored at the start of the value and compiled again on each call. A
        // date later in the string does not match.
        final Pattern pattern = Pattern.compile("^\\d{4}\\-\\d{2}\\-\\d{2}");
        final Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return matcher.group();
        }
        return value;
    }

    /**
     * Pairs the suite at position i with the field name at position i, so suitesCfNames needs at
     * least as many entries as suites. computeIfAbsent appends, so if a mapped field already uses
     * the same name, the suite name is added to its values.
     */
    private void addSectionsCustomFields(final Map<String, List<String>> customFields,
                                         final List<AzureTestSuite> suites,
                                         final List<String> suitesCfNames) {
        for (int i = 0; i < suites.size(); i++) {
            final String suiteCfName = suitesCfNames.get(i);
            final String suiteName = suites.get(i).getName();
            customFields.computeIfAbsent(suiteCfName, x -> new ArrayList<>()).add(suiteName);
        }
    }

    /**
     * Azure keeps tags as one ';'-separated string, and each piece is trimmed. For example,
     * "smoke; ui" gives [smoke, ui].
     */
    private List<String> getCustomTags(final AzureWorkItem wi) {
        if (StringUtils.isBlank(wi.getFields().getTags())) {
            return Collections.emptyList();
        }
        return Arrays.stream(wi.getFields().getTags().split(";"))
                .map(String::trim)
                .toList();
    }

    /**
     * Loads only the configured plans, dropping those Azure does not return, or every plan when
     * none are configured. All of them are recorded in testPlanMap.
     */
    private List<Integer> getPlanIds() {
        if (CollectionUtils.isNotEmpty(getConfig().getAzureConfig().getTestPlanIds())) {
            getConfig().getAzureConfig().getTestPlanIds()
                    .stream()
                    .map(operations::getTestPlan)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(tp -> this.testPlanMap.put(tp.getId(), tp));
        } else {
            operations.getTestPlans().forEach(plan -> this.testPlanMap.put(plan.getId(), plan));
        }
        // The ids come from the HashMap's key set, so plans are migrated in no guaranteed order.
        return new ArrayList<>(this.testPlanMap.keySet());
    }

}
