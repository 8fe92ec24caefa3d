/*
 * Migrates test cases from a TM4J cloud project into the target test management system. migrate
 * fetches the candidate test cases through Tm4jCloudOperations and converts each one into a
 * TestCaseMigration. That conversion gathers status, labels, script or steps, folder path,
 * configured custom fields and Jira issue links. create then finds or creates the target test
 * case, fills in its fields, saves it, attaches issues and custom field values, and builds its
 * scenario with Tm4jCloudScenarioConverter. Errors for one test case are logged inside create, so
 * the loop in migrate goes on with the next case.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.jira.JiraOperations;
import io.qameta.to.tom.jira.JiraValidator;
import io.qameta.to.tom.jira.dto.JiraIssue;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudIssueLink;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestStep;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;
import io.qameta.to.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class Tm4jCloudProvider extends AbstractMigrationProvider {

    /**
     * Compared with the end of a test case's script self link to tell a free-text script from a
     * list of steps; a link that ends with neither yields no steps.
     */
    private static final String TEST_SCRIPT_TESTSTEPS = "teststeps";
    private static final String TEST_SCRIPT_TESTSCRIPT = "testscript";

    public Tm4jCloudProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        // The Jira validator is added first and only when an issue tracker id is configured; the
        // TM4J validator is always added.
        List<Validator> validators = new ArrayList<>();
        if (Objects.nonNull(getConfig().getAllureConfig().getIssueTrackerId())) {
            validators.add(new JiraValidator());
        }
        validators.add(new Tm4jCloudValidator());
        return validators;
    }

    /**
     * Every exception from lookup, update, issues or custom fields is caught and logged here, so
     * one failing case never aborts the migrate loop.
     */
    private void create(final TestCaseMigration tcm) {
        // create test case
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());

            final TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(),
                    getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            // A null result means the case could be neither found nor created, so nothing else is
            // written for it.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            createTags(tcm, testCase);

            testCase.setName(tcm.getName());

            // Description and preconditions are converted from HTML to Markdown; a null source
            // value leaves the target field as it was.
            final FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            Optional.ofNullable(tcm.getDescription()).map(formatter::format).ifPresent(testCase::setDescription);
            Optional.ofNullable(tcm.getPreconditions()).map(formatter::format).ifPresent(testCase::setPrecondition);

            // The layer name comes from a custom field mapped to "TestLayer"; if no layer with
            // that name is resolved, no layer is set.
            if (StringUtils.isNotBlank(tcm.getLayer())) {
                MigrationUtils.getLayer(getRetrofit(), getLogger(), tcm.getLayer()).ifPresent(layer -> {
                    testCase.setLayer(layer);
                    testCase.setTestLayerId(layer.getId());
                });
            }

            // Workflow and status are set before updateTestCase so they are saved in the same
            // update; issues and custom field values are attached only after the case is saved.
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            addIssues(tcm, testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(),
                    tcm, testCase);

            // A separate try block means a scenario failure is logged on its own, and the fields
            // already saved stay in place.
            try {
                final Tm4jCloudScenarioConverter converter = new Tm4jCloudScenarioConverter(testCase,
                        getTestCaseService(), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase, getTestCaseService(),
                        getTestCaseScenarioService());
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }

        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
        final List<Tm4jCloudTestCase> testCases = operations.getTestCasesSuggest();
        // Both a null and an empty list end the migration here with an info message.
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().info(Constants.NO_TEST_CASES_TO_MIGRATE);
            return;
        }
        getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, testCases.size());

        // Cases are handled one after another; each conversion makes its own remote lookups for
        // status, folders, scripts and links.
        for (Tm4jCloudTestCase testCase : testCases) {
            create(convertTestCase(testCase));
        }

    }

    /**
     * Joins the Jira keys of the links with the configured separator into refs, replacing any
     * earlier value, and passes the same separator on; for example, links PROJ-1 and PROJ-2 with
     * separator "," give refs "PROJ-1,PROJ-2".
     */
    private void addIssues(final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getLinks())) {
            return;
        }

        final String refs = tcm.getLinks().stream()
                .map(ExternalLink::getName)
                .collect(Collectors.joining(getConfig().getTm4jCloudConfig().getRefsSeparator()));
        tcm.setRefs(refs);

        MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(),
                getConfig().getTm4jCloudConfig().getRefsSeparator(), tcm, testCase);
    }

    /**
     * The TM4J key becomes the migration id and the objective becomes the description; the steps
     * below may add to that description or set steps.
     */
    private TestCaseMigration convertTestCase(final Tm4jCloudTestCase tm4jTestCase) {
        final TestCaseMigration testCaseMigration = new TestCaseMigration();
        testCaseMigration.setId(tm4jTestCase.getKey());
        testCaseMigration.setName(tm4jTestCase.getName());
        testCaseMigration.setDescription(tm4jTestCase.getObjective());
        testCaseMigration.setPreconditions(tm4jTestCase.getPrecondition());

        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());

        if (tm4jTestCase.getStatus() != null) {
            // The status id is resolved to its name and color; if the lookup finds nothing, no
            // status is set.
            Optional<Tm4jCloudStatus> maybeStatus = operations.getStatus(tm4jTestCase.getStatus().getId());
            maybeStatus.map(
                            s -> new Status()
                                    .setColor(s.getColor())
                                    .setName(s.getName())
                    )
                    .ifPresent(testCaseMigration::setStatus);
        }

        if (CollectionUtils.isNotEmpty(tm4jTestCase.getLabels())) {
            testCaseMigration.setTags(tm4jTestCase.getLabels());
        }

        if (tm4jTestCase.getTestScript() != null) {
            // Runs before the folder and custom-field steps, so a script appended to the
            // description here is already in place when the case is created.
            convertTm4jScenario(tm4jTestCase, testCaseMigration);
        }

        // The map must exist before the folder and custom-field conversions write into it. Folder
        // entries are added with putIfAbsent, but custom fields use put afterwards, so a custom
        // field mapped to the same name replaces a folder entry.
        testCaseMigration.setCustomFields(new HashMap<>());
        if (tm4jTestCase.getFolder() != null) {
            convertTm4jFolders(tm4jTestCase, testCaseMigration);
        }

        if (MapUtils.isNotEmpty(tm4jTestCase.getCustomFields())) {
            convertTm4jCustomFields(tm4jTestCase, testCaseMigration);
        }

        // Always called; it returns without setting links when TM4J reports none.
        convertTm4jIssueLinks(tm4jTestCase, testCaseMigration);
        return testCaseMigration;
    }

    /**
     * Config keys are TM4J field names and values are target field names. For example, mapping
     * {"Component": "Module"} with a TM4J value ["A","B"] stores Module=[A,B], and a scalar 3
     * becomes ["3"].
     */
    private void convertTm4jCustomFields(final Tm4jCloudTestCase tm4jTestCase, final TestCaseMigration tcm) {
        final Map<String, String> customFieldsMap = getConfig().getTm4jCloudConfig().getCustomFields();
        if (MapUtils.isEmpty(customFieldsMap)) {
            return;
        }

        for (Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
            final List<String> values = new ArrayList<>();
            final Object maybeField = tm4jTestCase.getCustomFields().get(entry.getKey());
            // A field that is absent or null in TM4J is skipped for this mapping only.
            if (maybeField == null) {
                getLogger().debug("There is no custom field with the name %s or its value is empty", entry.getKey());
                continue;
            }

            // List values are added as strings without checking their element type; any other
            // value is stored as its String.valueOf form.
            if (maybeField instanceof List) {
                values.addAll((Collection<String>) maybeField);
            } else {
                values.add(String.valueOf(maybeField));
            }

            if (CollectionUtils.isNotEmpty(values)) {
                // A mapping to "TestLayer" sends the first value to the layer instead of the
                // custom fields map.
                if ("TestLayer".equals(entry.getValue())) {
                    values.stream().findFirst().ifPresent(tcm::setLayer);
                } else {
                    tcm.getCustomFields().put(entry.getValue(), values);
                }
            }
        }
    }

    private void convertTm4jIssueLinks(final Tm4jCloudTestCase tm4jTestCase, final TestCaseMigration tcm) {
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
        // Each link is resolved through Jira, and links whose issue cannot be found are dropped.
        final List<Tm4jCloudIssueLink> tm4jLinks = operations.getIssueLinks(tm4jTestCase.getKey());
        if (CollectionUtils.isEmpty(tm4jLinks)) {
            return;
        }

        final List<ExternalLink> links = tm4jLinks.stream()
                .map(this::getJiraLink)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());

        tcm.setLinks(links);
    }

    /**
     * Opens a new Jira client per link. The link takes the issue key as its name and the TM4J link
     * type, and builds its URL from the Jira endpoint, with any trailing slash removed, plus the
     * key.
     */
    private Optional<ExternalLink> getJiraLink(final Tm4jCloudIssueLink tm4jCloudIssueLink) {
        final JiraOperations operations = new JiraOperations(getConfig().getJiraConfig(), getLogger());
        final Optional<JiraIssue> maybeIssue = operations.findIssueById(tm4jCloudIssueLink.getIssueId());
        if (maybeIssue.isEmpty()) {
            return Optional.empty();
        }
        final JiraIssue issue = maybeIssue.get();
        return Optional.of(new ExternalLink()
                .setName(issue.getKey())
                .setType(tm4jCloudIssueLink.getType())
                .setUrl(String.format(Constants.JIRA_ISSUE_LINK,
                        UrlUtils.removeEndingSlash(getConfig().getJiraConfig().getEndpoint()), issue.getKey()))
        );
    }

    /**
     * Walks from the case's folder up through parent ids, collecting names from leaf to root, then
     * reverses them so the root comes first. For example, the path Root > A > B with prefix F
     * gives F1=A and F2=B plus Suite=Root when firstFolderAsSuite is set, and F1=Root, F2=A, F3=B
     * otherwise.
     */
    private void convertTm4jFolders(final Tm4jCloudTestCase tm4jTestCase, final TestCaseMigration tcm) {
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
        final List<String> reverseFolders = new ArrayList<>();

        Long id = tm4jTestCase.getFolder().getId();
        while (true) {
            final Optional<Tm4jCloudFolder> maybeFolder = operations.getFolder(id);
            // A folder that cannot be fetched ends the walk, keeping only the names collected so
            // far.
            if (maybeFolder.isEmpty()) {
                break;
            }
            final Tm4jCloudFolder folder = maybeFolder.get();
            // Only the folder without a parent id is treated as the root; all others are added to
            // the path.
            if (folder.getParentId() != null) {
                reverseFolders.add(folder.getName());
                id = folder.getParentId();
            } else {
                if (getConfig().getTm4jCloudConfig().isFirstFolderAsSuite()) {
                    tcm.getCustomFields().putIfAbsent("Suite", Collections.singletonList(folder.getName()));
                } else {
                    reverseFolders.add(folder.getName());
                }
                break;
            }
        }
        Collections.reverse(reverseFolders);

        IntStream.range(0, reverseFolders.size())
                .forEach(i -> tcm.getCustomFields().putIfAbsent(getConfig().getAllureConfig().getFolderCfPrefix()
                                .concat(String.format("%d", i + 1)),
                        Collections.singletonList(reverseFolders.get(i))));
    }

    /**
     * The self link suffix picks the source. A "testscript" case either appends its script to the
     * description or becomes a single step holding the whole text, depending on
     * testscriptToDescription. A "teststeps" case has each of its steps converted.
     */
    private void convertTm4jScenario(final Tm4jCloudTestCase tm4jTestCase, final TestCaseMigration testCaseMigration) {
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
        final String link = tm4jTestCase.getTestScript().getSelf();

        if (link.endsWith(TEST_SCRIPT_TESTSCRIPT)) {
            final Optional<Tm4jCloudTestScript> testScript = operations.getTestScript(tm4jTestCase.getKey());
            if (getConfig().getTm4jCloudConfig().isTestscriptToDescription()) {
                if (testScript.isPresent()) {
                    final Tm4jCloudTestScript script = testScript.get();

                    // Types other than plain and bdd leave the text empty, but a non-blank
                    // description still gets "<br>" appended. For example, description "Goal" and
                    // bdd text "Given a\nWhen b" give "Goal<br>Given a<br>When b".
                    String text = "";
                    if ("plain".equals(script.getType())) {
                        text = script.getText();
                    } else if ("bdd".equals(script.getType())) {
                        text = script.getText().replaceAll("\n", "<br>");
                    }

                    testCaseMigration.setDescription(StringUtils.isBlank(testCaseMigration.getDescription())
                            ? text
                            : testCaseMigration.getDescription().concat("<br>").concat(text));
                }
            } else {
                testScript.map(Tm4jCloudTestScript::getText)
                        .ifPresent(t -> testCaseMigration.setSteps(
                                List.of(new StepMigration().setName(t))
                        ));
            }

        } else if (link.endsWith(TEST_SCRIPT_TESTSTEPS)) {
            testCaseMigration.setSteps(ConvertUtils.convertList(operations.getTestSteps(tm4jTestCase.getKey()),
                    this::convert));
        }
    }

    /**
     * An inline step maps its description, test data and expected result. A step that calls
     * another test case is expanded through convertCallToTestStep, and a step with neither gives
     * null.
     */
    private StepMigration convert(final Tm4jCloudTestStep testStep) {
        if (Objects.nonNull(testStep.getInline())) {
            return new StepMigration()
                    .setName(testStep.getInline().getDescription())
                    .setData(testStep.getInline().getTestData())
                    .setExpected(testStep.getInline().getExpectedResult());
        } else if (Objects.nonNull(testStep.getTestCase())) {
            return convertCallToTestStep(testStep.getTestCase().getTestCaseKey());
        }
        return null;
    }

    /**
     * Builds a step named after the called case and nests that case's own script or steps under
     * it. Nested steps go back through convert, so calls inside the called case are expanded too.
     * Here a script always becomes one nested step, whatever testscriptToDescription says.
     */
    private StepMigration convertCallToTestStep(final String testCaseKey) {
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(getConfig().getTm4jCloudConfig(), getLogger());
        final Optional<Tm4jCloudTestCase> maybeCase = operations.getTestCase(testCaseKey);
        // When the called case cannot be fetched, the step yields null rather than a placeholder.
        if (maybeCase.isEmpty()) {
            return null;
        }

        final Tm4jCloudTestCase testCase = maybeCase.get();
        final StepMigration sm = new StepMigration().setName(testCase.getName());
        if (testCase.getTestScript() == null) {
            return sm;
        }
        final String link = testCase.getTestScript().getSelf();

        if (link.endsWith(TEST_SCRIPT_TESTSCRIPT)) {
            final Optional<Tm4jCloudTestScript> testScript = operations.getTestScript(testCaseKey);
            testScript.ifPresent(tm4jCloudTestScript -> sm.setSteps(
                    List.of(new StepMigration().setName(tm4jCloudTestScript.getText()))
            ));
        } else if (link.endsWith(TEST_SCRIPT_TESTSTEPS)) {
            sm.setSteps(ConvertUtils.convertList(operations.getTestSteps(testCaseKey), this::convert));
        }
        return sm;
    }
}
