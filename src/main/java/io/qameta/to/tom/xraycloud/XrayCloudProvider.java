/*
 * Migrates Xray Cloud tests stored as Jira issues into test cases of the target service. migrate
 * picks the source issues, convertTestCase turns each one into a TestCaseMigration from Jira
 * fields plus Xray data, and create writes that object to a found-or-created target test case.
 * Helpers build their own XrayCloudOperations from the same config instead of sharing one
 * instance. In create, failures in attachments, comments or scenario are logged and the other
 * steps still run; any other failure is logged and ends the work for that one test case.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.CleanEmptyLinksFormatter;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.jira.dto.AbstractJiraIssue;
import io.qameta.to.tom.jira.dto.JiraAttachment;
import io.qameta.to.tom.jira.dto.JiraChangelogItem;
import io.qameta.to.tom.jira.dto.JiraChangelogValue;
import io.qameta.to.tom.jira.dto.JiraIssue;
import io.qameta.to.tom.jira.dto.JiraIssueComment;
import io.qameta.to.tom.jira.dto.JiraIssueFields;
import io.qameta.to.tom.jira.dto.JiraLink;
import io.qameta.to.tom.jira.dto.JiraPriority;
import io.qameta.to.tom.jira.dto.JiraStatus;
import io.qameta.to.tom.jira.dto.JiraUser;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;
import io.qameta.to.tom.util.UrlUtils;
import io.qameta.to.tom.xraycloud.dto.XrayCloudFolder;
import io.qameta.to.tom.xraycloud.dto.XrayCloudJiraIssue;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTest;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTestAttachments;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTestPreconditions;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTestStep;
import io.qameta.to.tom.xraycloud.formatter.XrayCloudMarkupToHtmlFormatter;
import io.qameta.to.tom.xraycloud.util.XrayCloudAttachmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class XrayCloudProvider extends AbstractMigrationProvider {

    public XrayCloudProvider(final MigrationConfig config,
                             final MigrationLogger logger) {
        super(config, logger);
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new XrayCloudValidator());
    }

    /**
     * Resolves the configured set key to its Jira issue to get the numeric id Xray needs, asks
     * Xray for the set's members, then fetches each member's full Jira issue by key. Members whose
     * lookup is empty are dropped without a warning. A missing set throws MigrationException,
     * which migrate does not catch.
     */
    private List<JiraIssue> getTestCasesFromSet(final XrayCloudOperations operations) {
        final String setKey = getConfig().getXrayCloudConfig()
                .getTestSetKey();
        final JiraIssue testSet = operations.getTestCase(getConfig().getXrayCloudConfig()
                        .getTestSetKey())
                .orElseThrow(() -> new MigrationException(
                        String.format("There is no set with key %s", setKey)));

        return operations.getXrayCloudTestSet(testSet.getId())
                .stream()
                .map(tc -> tc.getJira().getKey())
                .map(operations::getTestCase)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Saves the name, texts, links or issues and status through updateTestCase first. The
     * attachment, comment, custom-field and scenario steps then work against the test case's id.
     */
    public void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());
            final TestCase testCase = MigrationUtils.findOrCreateTestCase(
                    getTestCaseService(),
                    getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            // Null means the test case could neither be found nor created, so nothing else can be
            // attached to it.
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }
            createTags(tcm, testCase);
            testCase.setName(tcm.getName());
            // The chain runs in order: Xray markup to HTML, then empty links removed, then HTML to
            // Markdown. The same chain is passed to addComments so comment bodies are converted
            // the same way.
            final FormattersChain formatter = new FormattersChain();
            final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                    getConfig().getJiraConfig(), getLogger());
            formatter.add(new XrayCloudMarkupToHtmlFormatter(operations));
            formatter.add(new CleanEmptyLinksFormatter());
            formatter.add(new HtmlToMarkdownFormatter());

            // Resetting to an empty string first means a source with a null or blank description
            // clears any text left by an earlier run. trimToNull makes blank input skip the
            // formatter.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);
            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);

            // With an issue tracker configured, link names (Jira keys) are joined into refs and
            // handed to addIssues. For example, links ABC-1 and ABC-2 with separator "," give
            // "ABC-1,ABC-2". Null links give an empty string. Without a tracker the links are set
            // directly on the test case.
            if (getConfig().getAllureConfig().getIssueTrackerId() != null) {
                final String refs = Optional.ofNullable(tcm.getLinks()).orElse(new ArrayList<>())
                        .stream()
                        .map(ExternalLink::getName)
                        .collect(Collectors.joining(getConfig().getXrayCloudConfig().getRefsSeparator()));
                tcm.setRefs(refs);
                MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(),
                        getLogger(),
                        getConfig().getXrayCloudConfig().getRefsSeparator(), tcm, testCase);
            } else {
                Optional.ofNullable(tcm.getLinks())
                        .ifPresent(testCase::setLinks);
            }

            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);
            updateTestCase(testCase);

            // Each optional part has its own try so that a failure in one still lets the later
            // parts run.
            try {
                addAttachments(tcm, testCase);
            } catch (Exception e) {
                getLogger().error("Cannot migrate attachments.", e);
            }

            try {
                addComments(tcm, testCase, formatter);
            } catch (Exception e) {
                getLogger().error("Cannot migrate comments.", e);
            }
            // This call has no try of its own. If it throws, control jumps to the outer catch and
            // the scenario is not created.
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            try {
                // The converter is passed as a function, so ScenarioCreateUtils controls how each
                // StepMigration, including nested ones, is turned into scenario steps.
                final XrayCloudScenarioConverter converter = new XrayCloudScenarioConverter(testCase,
                        operations, getTestCaseService(),
                        getRetrofit().create(TestCaseScenarioService.class), getLogger());
                ScenarioCreateUtils.createNewScenario(converter::convert, tcm.getSteps(), testCase,
                        getTestCaseService(),
                        getRetrofit().create(TestCaseScenarioService.class));
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

    /**
     * Comments are added only when the source has some. Existing comments are removed first so
     * that running again replaces them instead of duplicating them.
     */
    private void addComments(final TestCaseMigration tcm,
                             final TestCase testCase,
                             final FormattersChain formatter) throws Exception {
        if (CollectionUtils.isEmpty(tcm.getComments())) {
            return;
        }
        MigrationUtils.removeComments(getRetrofit(), testCase.getId());
        MigrationUtils.addComments(getRetrofit(), testCase.getId(), tcm.getComments(), formatter);
    }

    /**
     * Each attachment is fetched and uploaded in its own try, so one failing file is logged by
     * name and the rest are still processed.
     */
    private void addAttachments(final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(), getLogger());
        for (AttachmentMigration attachment : tcm.getAttachments()) {
            try {
                XrayCloudAttachmentUtils.getXrayCloudJiraAttachment(operations, testCase, getTestCaseService(), attachment);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attachment.getFilename()), ex);
            }
        }
    }

    /**
     * Sources are checked in a fixed order. A non-blank test set key wins over explicit test keys,
     * which win over the suggestion search. Explicit keys that return nothing are skipped
     * silently, while suggested keys that fail to load are logged.
     */
    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);
        final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(), getLogger());
        if (StringUtils.isNotBlank(getConfig().getXrayCloudConfig().getTestSetKey())) {
            getTestCasesFromSet(operations)
                    .stream()
                    .map(this::convertTestCase)
                    .forEach(this::create);
            return;
        } else if (CollectionUtils.isNotEmpty(getConfig().getXrayCloudConfig().getTestKeys())) {
            getConfig().getXrayCloudConfig().getTestKeys()
                    .stream()
                    .map(operations::getTestCase)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::convertTestCase)
                    .forEach(this::create);
            return;
        }
        // Suggestion results are used only for their keys; each one is fetched again by key to get
        // the full issue that convertTestCase reads.
        final List<JiraIssue> testCases = operations.getTestCasesSuggest();
        if (CollectionUtils.isEmpty(testCases)) {
            getLogger().info(Constants.NO_TEST_CASES_TO_MIGRATE);
            return;
        }
        getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, testCases.size());
        for (final JiraIssue testCaseSuggest : testCases) {
            Optional<JiraIssue> maybeTestCase = operations.getTestCase(testCaseSuggest.getKey());
            if (maybeTestCase.isEmpty()) {
                getLogger().warn(Constants.NO_TEST_CASE_WITH_KEY, testCaseSuggest.getKey());
                continue;
            }
            JiraIssue testCase = maybeTestCase.get();
            create(convertTestCase(testCase));
        }
    }

    /**
     * Jira data is read first: key as id, summary as name, description, outward links, labels as
     * tags, attachments, changelog and comments, and status. Then the Xray test is fetched. If
     * Xray returns nothing, preconditions, steps and custom fields stay unset, but the test case
     * is still migrated.
     */
    private TestCaseMigration convertTestCase(final JiraIssue tc) {
        final TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(tc.getKey());
        final String summary = tc.getFields().getSummary();
        tcm.setName(summary);
        Optional.ofNullable(tc.getFields().getDescription())
                .ifPresent(tcm::setDescription);
        final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(), getLogger());

        // Only links with an outward issue are kept, because convertLink reads that issue's key.
        // An empty result leaves links null, which create treats the same as no links.
        final List<ExternalLink> links = tc.getLinks()
                .orElseGet(ArrayList::new)
                .stream()
                .filter(link -> link.getOutwardIssue() != null)
                .map(this::convertLink)
                .toList();
        if (CollectionUtils.isNotEmpty(links)) {
            tcm.setLinks(links);
        }
        final List<String> tags = tc.getLabels()
                .orElseGet(ArrayList::new);
        if (CollectionUtils.isNotEmpty(tags)) {
            tcm.setTags(tags);
        }
        getAttachments(tc, tcm);
        getComments(tc, tcm);
        tcm.setStatus(getStatus(tc));

        final XrayCloudTest test = operations.getXrayCloudTest(tc.getId());
        if (Objects.isNull(test)) {
            getLogger().warn("Cannot get the information from xray server for the test %s", tc.getKey());
            return tcm;
        }
        tcm.setPreconditions(getPreconditions(test));
        tcm.setSteps(getScenario(test));
        getCustomFieldsValues(tc, test, tcm);

        return tcm;
    }

    /**
     * The Jira status name is looked up in the configured mapping. For example, with mapping {"In
     * Progress": "Active"}, status "In Progress" gives Active. Status "Done", no mapping, no
     * status or a blank mapped value all fall back to the Draft constant.
     */
    private Status getStatus(final JiraIssue tc) {
        final Map<String, String> statusMapping = getConfig()
                .getXrayCloudConfig()
                .getStatusMapping();

        String allureStateFromMapping = Optional.of(tc)
                .map(AbstractJiraIssue::getFields)
                .map(JiraIssueFields::getStatus)
                .map(JiraStatus::getName)
                .map(status -> MapUtils.emptyIfNull(statusMapping).get(status))
                .orElse("");

        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = Constants.DRAFT;
        }
        return new Status()
                .setName(allureStateFromMapping);
    }

    /**
     * Each config entry maps a source key to a target field name. Only "priority" and "reporter"
     * are read; any other key is warned about and skipped. For example, {"priority": "Priority"}
     * with Jira priority High puts "Priority" -> ["High"]. An empty value list adds no entry.
     */
    private void getCustomFieldsValues(final JiraIssue tc,
                                       final XrayCloudTest test,
                                       final TestCaseMigration tcm) {
        final Map<String, String> customFieldsMap = getConfig()
                .getXrayCloudConfig()
                .getCustomFields();

        final Map<String, List<String>> customFields = new HashMap<>();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                final List<String> values = new ArrayList<>();
                if ("priority".equals(entry.getKey())) {
                    Optional.ofNullable(tc.getFields().getPriority()).map(JiraPriority::getName).ifPresent(values::add);
                } else if ("reporter".equals(entry.getKey())) {
                    tc.getField("reporter", JiraUser.class)
                            .map(JiraUser::getDisplayName)
                            .ifPresent(values::add);
                } else {
                    getLogger().warn("Custom field %s cannot be processed", entry.getKey());
                    continue;
                }
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Folder and suite entries are added after the mapped fields, so a target name that
        // clashes with them gets overwritten.
        addFolderStructure(customFields, test);

        // When test sets are treated as suites, "Suite" collects the summary of every set
        // containing this test, so one test can belong to several suites.
        if (getConfig().getXrayCloudConfig().isTestSetAsSuite() && CollectionUtils.isNotEmpty(test.getTestSets().getResults())) {
            final List<String> suites = test.getTestSets()
                    .getResults()
                    .stream()
                    .map(XrayCloudTest::getJira)
                    .map(XrayCloudJiraIssue::getSummary)
                    .collect(Collectors.toList());
            customFields.put("Suite", suites);
        }
        // The map is left unset when nothing was collected, matching how the other optional fields
        // are handled.
        if (MapUtils.isNotEmpty(customFields)) {
            tcm.setCustomFields(customFields);
        }
    }

    /**
     * The Xray folder path is split on "/" and blank segments are skipped, so the index counts
     * only the kept names. For example, "/Login/Smoke" gives segments "", "Login", "Smoke": Login
     * gets index 1 and Smoke gets index 2. Each key is built from FOLDER_FORMAT with the
     * configured prefix.
     */
    private void addFolderStructure(final Map<String, List<String>> fields, final XrayCloudTest test) {
        final XrayCloudFolder folders = test.getFolder();
        if (folders == null || StringUtils.isBlank(folders.getPath())) {
            return;
        }
        int index = 1;
        final String[] foldersSplit = folders.getPath().split("/");
        for (final String folder : foldersSplit) {
            if (StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                continue;
            }
            fields.put(String.format(Constants.FOLDER_FORMAT, getConfig().getAllureConfig().getFolderCfPrefix(), index),
                    Collections.singletonList(folder));
            index++;
        }
    }

    /**
     * Changelog entries come first, sorted by id, followed by real comments sorted by id. Comment
     * bodies are stored raw; the markup is converted later, in create.
     */
    private void getComments(final JiraIssue tc, final TestCaseMigration tcm) {
        final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(), getLogger());
        final List<String> comments = new ArrayList<>();
        comments.addAll(operations.getIssueChangelog(tc.getKey()).stream()
                .sorted(Comparator.comparing(JiraChangelogValue::getId))
                .map(XrayCloudProvider::convertChangelog)
                .toList());
        comments.addAll(operations.getIssueComments(tc.getKey()).stream()
                .sorted(Comparator.comparing(JiraIssueComment::getId))
                .map(JiraIssueComment::getBody)
                .toList());
        if (CollectionUtils.isNotEmpty(comments)) {
            tcm.setComments(comments);
        }
    }

    /**
     * %n inserts the platform line separator. The output has an author line, a created line, then
     * one line per changed field.
     */
    private static String convertChangelog(final JiraChangelogValue value) {
        final String commentFormat = "Changes by: %s%nfrom: %s%n%s";
        return String.format(commentFormat,
                value.getAuthor().getDisplayName(),
                value.getCreated(),
                convertChangelogItems(value.getItems()));
    }

    /**
     * Each change gives one line with the field name and its old and new display strings. An empty
     * list gives an empty string.
     */
    private static String convertChangelogItems(final List<JiraChangelogItem> items) {
        final String itemFormat = "Field: %s from: %s to: %s%n";
        final StringBuilder buffer = new StringBuilder();
        items.forEach(item -> buffer.append(String.format(itemFormat, item.getField(), item.getFromString(), item.getToString())));
        return buffer.toString();
    }

    /**
     * Only id and filename are recorded here. The file content is fetched later, in
     * addAttachments.
     */
    private void getAttachments(final JiraIssue tc, final TestCaseMigration tcm) {
        final List<JiraAttachment> attachments = tc.getAttachments();
        if (CollectionUtils.isNotEmpty(attachments)) {
            final List<AttachmentMigration> attachmentMigrations = attachments.stream()
                    .map(att -> new AttachmentMigration()
                            .setId(att.getId())
                            .setFilename(att.getFilename()))
                    .collect(Collectors.toList());
            tcm.setAttachments(attachmentMigrations);
        }
    }

    /**
     * A step that calls another test becomes a wrapper step named "From test: KEY". Its children
     * come from fetching that test and calling this method on it again, so calls can nest to any
     * depth. A called test that cannot be fetched is skipped with a warning.
     */
    private List<StepMigration> getScenario(final XrayCloudTest test) {
        if (CollectionUtils.isEmpty(test.getSteps())) {
            return Collections.emptyList();
        }

        final List<StepMigration> steps = new ArrayList<>();
        for (final XrayCloudTestStep xrayStep : test.getSteps()) {
            if (StringUtils.isNotBlank(xrayStep.getCallTestIssueId())) {
                final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                        getConfig().getJiraConfig(), getLogger());
                final XrayCloudTest testWithSubSteps = operations.getXrayCloudTest(xrayStep.getCallTestIssueId());
                if (Objects.isNull(testWithSubSteps)) {
                    getLogger().warn("Cannot get the information from xray server for the test %s",
                            xrayStep.getCallTestIssueId());
                    continue;
                }
                final StepMigration step = new StepMigration().setName(String.format("From test: %s", testWithSubSteps.getJira().getKey()));
                step.setSteps(getScenario(testWithSubSteps));
                steps.add(step);
            } else {
                // The action becomes the step name. Data and expected result are set only when
                // they are non-blank, so blank values stay null.
                final StepMigration step = new StepMigration().setName(xrayStep.getAction());
                if (CollectionUtils.isNotEmpty(xrayStep.getAttachments())) {
                    step.setAttachments(convertStepsAttachments(xrayStep.getAttachments()));
                }
                if (StringUtils.isNotBlank(xrayStep.getData())) {
                    step.setData(xrayStep.getData());
                }
                if (StringUtils.isNotBlank(xrayStep.getResult())) {
                    step.setExpected(xrayStep.getResult());
                }
                steps.add(step);
            }
        }

        return steps;
    }

    /**
     * Step attachments carry only id and filename, the same way as issue-level attachments.
     */
    private List<AttachmentMigration> convertStepsAttachments(final List<XrayCloudTestAttachments> attachments) {
        return attachments.stream()
                .map(s -> new AttachmentMigration().setId(s.getId()).setFilename(s.getFilename()))
                .collect(Collectors.toList());
    }

    /**
     * Each precondition text is trimmed, and null or blank ones are dropped. The rest are joined
     * with a blank line, and the final trim removes the trailing separator. For example, "A " and
     * "B" give "A\n\nB". Null is returned when nothing remains.
     */
    private String getPreconditions(final XrayCloudTest test) {
        final XrayCloudTestPreconditions prec = test.getPreconditions();
        if (prec == null) {
            return null;
        }
        if (CollectionUtils.isEmpty(prec.getResults())) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        prec.getResults().stream()
                .map(this::getPreconditionText)
                .filter(Objects::nonNull)
                .map(StringUtils::trimToNull)
                .filter(Objects::nonNull)
                .map(p -> p.concat("\n\n"))
                .forEach(sb::append);

        return StringUtils.trimToNull(sb.toString());
    }

    /**
     * The Jira description comes from a fresh fetch of the precondition issue, followed by the
     * Xray definition after a blank line. A null description with a definition gives text starting
     * with "\n\n", which getPreconditions trims. A failed fetch returns null, and the caller
     * filters it out.
     */
    private String getPreconditionText(final XrayCloudTest precond) {
        final String issueKey = precond.getJira().getKey();
        final XrayCloudOperations operations = new XrayCloudOperations(getConfig().getXrayCloudConfig(),
                getConfig().getJiraConfig(), getLogger());
        Optional<JiraIssue> maybeTestCase = operations.getTestCase(issueKey);
        if (maybeTestCase.isEmpty()) {
            getLogger().warn(Constants.NO_TEST_CASE_WITH_KEY, issueKey);
            return null;
        }
        final JiraIssue precondition = maybeTestCase.get();
        final StringBuilder sb = new StringBuilder();
        Optional.ofNullable(precondition.getFields().getDescription()).ifPresent(sb::append);
        if (StringUtils.isNotBlank(precond.getDefinition())) {
            sb.append("\n\n").append(precond.getDefinition());
        }
        return sb.toString();
    }

    /**
     * The link name is the outward issue key and the type is the link type's outward label. The
     * URL is built with JIRA_ISSUE_LINK from the Jira endpoint, with its trailing slash removed,
     * and the key.
     */
    private ExternalLink convertLink(final JiraLink link) {
        return new ExternalLink()
                .setName(link.getOutwardIssue().getKey())
                .setType(link.getType().getOutward())
                .setUrl(String.format(Constants.JIRA_ISSUE_LINK,
                        UrlUtils.removeEndingSlash(getConfig().getJiraConfig().getEndpoint()),
                        link.getOutwardIssue().getKey())
                );
    }
}
