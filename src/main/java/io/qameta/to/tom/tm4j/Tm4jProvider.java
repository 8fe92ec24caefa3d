/*
 * Migrates test cases read through Tm4jOperations into the target test case service. migrate loads
 * all source tests, orders them by the number in their key and optionally skips tests with empty
 * scripts. Each remaining test is turned into a TestCaseMigration holding fields, links, refs,
 * custom fields, parameters, steps, attachment metadata and status, and create then writes it to
 * the target. Steps that reference another source test become shared steps, cached in
 * sharedStepsMap by source key during migrate. afterMigration reads that cache, so it must run
 * after migrate to see any keys.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.tm4j.dto.Tm4jAttachment;
import io.qameta.to.tom.tm4j.dto.Tm4jStepAttachment;
import io.qameta.to.tom.tm4j.dto.Tm4jTest;
import io.qameta.to.tom.tm4j.dto.Tm4jTestScript;
import io.qameta.to.tom.tm4j.dto.Tm4jTestStep;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;
import io.qameta.to.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings({"PMD.NullAssignment", "PMD.CyclomaticComplexity"})
public class Tm4jProvider extends AbstractMigrationProvider {

    // Its two characters are skipped when sorting keys: for "PRJ-T12", indexOf gives 3, so
    // substring(5) yields "12" and the test sorts as 12.
    private static final String T_ISSUE_PREFIX = "-T";

    // A format string passed to the logger with the test name; %n ends the message with a platform
    // line separator.
    private static final String SKIPPED_TEST_NAME = "Name: %s - skipped%n";

    private static final String PLAIN_TEXT = "PLAIN_TEXT";

    private static final String BDD = "BDD";

    private final Tm4jOperations operations;
    // Maps a source test key to the shared step created for it, so a test referenced by many steps
    // produces one shared step. Its keys also select the target test cases removed by
    // afterMigration.
    private final Map<String, SharedStep> sharedStepsMap;

    public Tm4jProvider(final MigrationConfig config,
                        final MigrationLogger logger) {
        super(config, logger);
        this.operations = new Tm4jOperations(config.getTm4jConfig(), logger);
        this.sharedStepsMap = new HashMap<>();
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(new Tm4jValidator());
    }

    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);

        List<Tm4jTest> tests = operations.getTestCasesSuggest();
        // Keys are compared by their numeric tail, so "PRJ-T9" comes before "PRJ-T10", which plain
        // string order would reverse. The list returned by getTestCasesSuggest must be mutable for
        // the in-place sort.
        tests.sort(Comparator.comparingLong(a ->
                Long.parseLong(a.getKey().substring(a.getKey().indexOf(T_ISSUE_PREFIX) + 2))));
        if (CollectionUtils.isEmpty(tests)) {
            getLogger().info(Constants.NO_TEST_CASES_TO_MIGRATE);
            return;
        }
        getLogger().debug(Constants.TEST_CASES_TO_MIGRATE, tests.size());

        for (Tm4jTest test : tests) {
            // Skipping applies only when the ignore-empty option is on; otherwise tests with no
            // script are still created, just without steps.
            if (getConfig().getTm4jConfig().isIgnoreEmpty() && isScriptEmpty(test)) {
                getLogger().debug(SKIPPED_TEST_NAME, test.getName());
                continue;
            }
            // Conversion already calls the source service for parameters and attachments, and can
            // create shared steps on the target, before the test case itself is created.
            this.create(convertTestCase(test));
        }
    }

    @Override
    public void afterMigration() {
        // Runs only when clean-up is enabled and at least one shared step was cached. Referenced
        // tests are also iterated by migrate as ordinary tests, so this removes the target test
        // cases found for those source keys.
        if (getConfig().getTm4jConfig().isCleanUpCommonTests() && !MapUtils.isEmpty(sharedStepsMap)) {
            sharedStepsMap.keySet().forEach(this::deleteTestCase);
        }
    }

    private void deleteTestCase(final String key) {
        // A key with no matching target test case is ignored, so repeated clean-up or a test
        // skipped as empty causes no error.
        var tc = MigrationUtils.findTestCase(getTestCaseService(), getConfig().getAllureConfig(), key);
        if (tc == null) {
            return;
        }
        RetrofitUtils.doCallVoid(getTestCaseService().delete(tc.getId(), true));
    }

    // A script counts as empty when it is missing, when a PLAIN_TEXT or BDD script has blank text,
    // or when a step script has no steps. It also counts as empty with exactly one step whose
    // description is blank, even if that step has expected result or data.
    private static boolean isScriptEmpty(final Tm4jTest tm4jTest) {
        if (tm4jTest.getTestScript() == null) {
            return true;
        }
        if (StringUtils.equalsAny(tm4jTest.getTestScript().getType(), PLAIN_TEXT, BDD)) {
            return StringUtils.isBlank(tm4jTest.getTestScript().getText());
        }
        return CollectionUtils.isEmpty(tm4jTest.getTestScript().getSteps())
                || tm4jTest.getTestScript().getSteps().size() == 1
                && StringUtils.isBlank(tm4jTest.getTestScript().getSteps().get(0).getDescription());
    }

    // Issue links are used twice: each becomes a Coverage link, and all are joined into refs. With
    // links ["A-1","A-2"] and separator ",", refs is "A-1,A-2". A missing list yields no links and
    // an empty refs string.
    private TestCaseMigration convertTestCase(final Tm4jTest test) {
        getLogger().debug("Collect Case data from Tm4j: %s %s", test.getKey(), test.getName());
        var tcm = new TestCaseMigration();
        tcm.setId(test.getKey());
        tcm.setName(test.getName());
        tcm.setDescription(test.getObjective());
        tcm.setPreconditions(test.getPrecondition());
        Optional.ofNullable(test.getLabels()).ifPresent(tcm::setTags);
        List<ExternalLink> links = Optional.ofNullable(test.getIssueLinks())
                .orElseGet(ArrayList::new)
                .stream()
                .map(this::convertLink)
                .toList();
        tcm.setLinks(links);
        tcm.setCustomFields(getCustomFields(test));
        var refs = String.join(getConfig().getTm4jConfig().getRefsSeparator(), Optional.ofNullable(test.getIssueLinks())
                .orElseGet(ArrayList::new));
        tcm.setRefs(refs);
        tcm.setScenarioParameters(getScenarioParameters(test));

        addSteps(tcm, test);
        addAttachments(tcm, test);
        addStatusAndWorkflow(tcm, test);

        return tcm;
    }

    // Parameters come from a separate full-data request. Parameters without a default value are
    // dropped, and when two share a name the first one wins. For (env=dev, env=qa, user=null) the
    // result is {env=dev}. A missing test or parameter list gives an empty immutable map.
    private Map<String, String> getScenarioParameters(final Tm4jTest test) {
        var maybeTc = operations.getTestCaseAllData(test.getKey());
        if (maybeTc.isEmpty()) {
            return Map.of();
        }
        var allData = maybeTc.get();
        if (CollectionUtils.isEmpty(allData.getParameters())) {
            return Map.of();
        }
        return allData
                .getParameters()
                .stream()
                .filter(p -> p.getDefaultValue() != null)
                .map(p -> Pair.of(p.getName(), p.getDefaultValue()))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue, (first, second) -> first));
    }

    // With no status mapping every test becomes Draft and no workflow id is set. With a mapping,
    // an unmapped or blank-mapped status falls back to Draft, and the configured workflow id is
    // always set.
    private void addStatusAndWorkflow(final TestCaseMigration tcm, final Tm4jTest test) {
        var mapping = getConfig().getTm4jConfig().getStatusMapping();
        if (MapUtils.isEmpty(mapping)) {
            tcm.setStatus(new Status().setName(Constants.DRAFT));
        } else {
            var maybeStatus = mapping.get(test.getStatus());
            if (StringUtils.isBlank(maybeStatus)) {
                getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
                tcm.setStatus(new Status().setName(Constants.DRAFT));
            } else {
                tcm.setStatus(new Status().setName(maybeStatus));
            }
            tcm.setWorkflowId(getConfig().getAllureConfig().getWorkflowId());
        }
    }

    // Only the id and filename of each attachment are recorded here; the content is fetched later
    // by the overload taking a TestCase, once the target test case exists.
    private void addAttachments(final TestCaseMigration tcm, final Tm4jTest test) {
        List<Tm4jAttachment> attachments = operations.getTestCaseAttachments(test.getKey());
        if (CollectionUtils.isNotEmpty(attachments)) {
            List<AttachmentMigration> attachmentMigrations = attachments.stream()
                    .map(att -> new AttachmentMigration().setId(att.getId().toString()).setFilename(att.getFilename()))
                    .toList();
            tcm.setAttachments(attachmentMigrations);
        }
    }

    // Each attachment is handled in its own try, so one failed download or upload is logged and
    // the rest are still processed.
    private void addAttachments(final TestCaseMigration tcm, final TestCase testCase) {
        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }
        for (var attach : tcm.getAttachments()) {
            try {
                Tm4jAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(),
                        attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].",
                        attach.getFilename()), ex);
            }
        }
    }

    // For empty scripts the steps are left unset rather than set to an empty list.
    private void addSteps(final TestCaseMigration tcm, final Tm4jTest test) {
        if (isScriptEmpty(test)) {
            return;
        }
        tcm.setSteps(convertSteps(test.getTestScript()));
    }

    // The whole text of a PLAIN_TEXT or BDD script becomes the name of one single step.
    private List<StepMigration> convertScenario(final String scenario) {
        return List.of(new StepMigration()
                .setName(scenario));
    }

    private List<StepMigration> convertSteps(final Tm4jTestScript testScript) {
        return convertSteps(testScript, false);
    }

    // withInline is false for a test's own script, so referenced tests become shared steps. It is
    // true inside shared steps, so referenced tests are expanded into nested steps instead.
    private List<StepMigration> convertSteps(final Tm4jTestScript testScript, boolean withInline) {
        if (testScript == null) {
            return List.of();
        }
        if (StringUtils.equalsAny(testScript.getType(), PLAIN_TEXT, BDD)) {
            // BDD text has its newlines replaced with <br> so line breaks survive as markup;
            // PLAIN_TEXT is passed unchanged.
            return StringUtils.isBlank(testScript.getText()) ? List.of()
                    : convertScenario(BDD.equals(testScript.getType())
                            ? testScript.getText().replaceAll("\n", "<br>") : testScript.getText());
        }
        // Steps are ordered by their index field, not by the order the source returned them.
        return testScript
                .getSteps()
                .stream()
                .sorted(Comparator.comparing(Tm4jTestStep::getIndex))
                .map(s -> convertStep(s, withInline))
                .toList();
    }

    // Builds one step in three ways: as a bare linked-test key when the referenced test cannot be
    // loaded, as a shared step reference, or as a named step with inline sub-steps.
    private StepMigration convertStep(final Tm4jTestStep tm4jTestStep, final boolean withInline) {
        StepMigration stepMigration = new StepMigration();

        if (StringUtils.isNotBlank(tm4jTestStep.getTestCaseKey())) {
            var commonStep = operations.getTestCase(tm4jTestStep.getTestCaseKey());
            if (commonStep.isEmpty()) {
                // The returned step holds only the linked key, without description, expected
                // result, data or attachments.
                return stepMigration.setLinkedTestCase(tm4jTestStep.getTestCaseKey());
            }
            if (!withInline) {
                var sharedStep = getAllureTestOpsSharedStep(commonStep.get());
                // If the shared step could not be created, the step falls back to the referenced
                // test's name, with no sub-steps.
                if (sharedStep == null) {
                    return stepMigration.setName(commonStep.get().getName());
                }
                return stepMigration
                        .setName(sharedStep.getName())
                        .setSharedStepId(sharedStep.getId());
            } else {
                // In inline mode the method does not return here, so the description, expected
                // result, data and attachments below are still applied.
                stepMigration.setName(commonStep.get().getName())
                        .setSteps(convertSteps(commonStep.get().getTestScript(), true));
            }
        }

        // A non-blank description overrides any name set from a referenced test above.
        if (StringUtils.isNotBlank(tm4jTestStep.getDescription())) {
            stepMigration.setName(tm4jTestStep.getDescription());
        }

        if (StringUtils.isNotBlank(tm4jTestStep.getExpectedResult())) {
            stepMigration.setExpected(tm4jTestStep.getExpectedResult());
        }

        if (StringUtils.isNotBlank(tm4jTestStep.getTestData())) {
            stepMigration.setData(tm4jTestStep.getTestData());
        }

        if (CollectionUtils.isNotEmpty(tm4jTestStep.getAttachments())) {
            stepMigration.setAttachments(convertStepsAttachments(tm4jTestStep.getAttachments()));
        }

        return stepMigration;
    }

    // Results are cached only on success, so a failed or null creation is retried the next time
    // the same test is referenced. Exceptions are logged and turned into null, so the caller falls
    // back to a plain named step.
    private SharedStep getAllureTestOpsSharedStep(final Tm4jTest commonStep) {
        if (sharedStepsMap.get(commonStep.getKey()) != null) {
            return sharedStepsMap.get(commonStep.getKey());
        }
        try {
            var ss = migrateSharedStep(commonStep);
            if (ss == null) {
                return null;
            }
            sharedStepsMap.put(commonStep.getKey(), ss);
            return ss;
        } catch (Exception e) {
            getLogger().warn("Cannot create Shared step for step %s: %s", commonStep.getName(), e);
            return null;
        }
    }

    private SharedStep migrateSharedStep(final Tm4jTest commonStep) throws Exception {
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(this.getSharedStepService(),
                this.getConfig().getAllureConfig(), commonStep.getKey(), commonStep.getName());
        if (sharedCase == null) {
            getLogger().warn("Cannot find/create Shared step for step %s", commonStep.getName());
            return null;
        }
        // Converted with withInline set to true, so tests referenced inside the shared step are
        // nested in its scenario, not made into further shared steps.
        List<StepMigration> steps = convertSteps(commonStep.getTestScript(), true);
        if (CollectionUtils.isNotEmpty(steps)) {
            var scenarioParameters = getScenarioParameters(commonStep);
            try {
                var converter = new Tm4jSharedStepStepsConverter(sharedCase, scenarioParameters,
                        operations, getSharedStepScenarioService(), getConfig(), getLogger());
                ScenarioCreateUtils.createSharedStepScenario(
                        converter::convert,
                        steps,
                        sharedCase,
                        getSharedStepScenarioService()
                );
            } catch (Exception e) {
                // A scenario failure is only logged; the shared step is still returned and cached,
                // possibly without a scenario.
                getLogger().error("Cannot migrate scenario for shared step.", e);
            }
        }
        return sharedCase;
    }

    // Step attachments record the id and the attachment's name as filename.
    private List<AttachmentMigration> convertStepsAttachments(final List<Tm4jStepAttachment> attachments) {
        return attachments.stream()
                .map(s -> new AttachmentMigration().setId(s.getId().toString()).setFilename(s.getName()))
                .toList();
    }

    @SuppressWarnings("PMD.NPathComplexity")
    private Map<String, List<String>> getCustomFields(final Tm4jTest test) {
        Map<String, List<String>> customFields = new HashMap<>();
        Map<String, String> customFieldsMap = getConfig().getTm4jConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (var entry : customFieldsMap.entrySet()) {
                List<String> values = new ArrayList<>();
                if ("priority".equals(entry.getKey())) {
                    Optional.ofNullable(StringUtils.trimToNull(test.getPriority())).ifPresent(values::add);
                } else if ("component".equals(entry.getKey())) {
                    Optional.ofNullable(StringUtils.trimToNull(test.getComponent())).ifPresent(values::add);
                } else if ("status".equals(entry.getKey())) {
                    Optional.ofNullable(StringUtils.trimToNull(test.getStatus())).ifPresent(values::add);
                } else if ("owner".equals(entry.getKey())) {
                    Optional.ofNullable(StringUtils.trimToNull(test.getOwner())).ifPresent(values::add);
                } else if ("estimatedTime".equals(entry.getKey())) {
                    Optional.ofNullable(test.getEstimatedTime())
                            .map(this::convertTime).ifPresent(values::add);
                } else if (test.getCustomFields() != null) {
                    getLogger().debug("CustomFields from tm4j: %s", test.getCustomFields());
                    String cfv = test.getCustomFields().get(entry.getKey());
                    if (StringUtils.isBlank(cfv)) {
                        getLogger().warn("There is no value for cf: %s", entry.getKey());
                        continue;
                    }
                    Optional.ofNullable(StringUtils.trimToNull(cfv)).ifPresent(values::add);
                }
                if (CollectionUtils.isNotEmpty(values)) {
                    customFields.put(entry.getValue(), values);
                }
            }
        }
        // Folder entries are added even when no custom fields are configured.
        addFolderStructure(customFields, test);
        return customFields;
    }

    // Each non-blank folder path segment becomes its own field, numbered from 1 in path order. For
    // "/Suite/UI//Login" the empty segments are skipped, so Suite, UI and Login get indexes 1, 2
    // and 3. Segments are stored as split, without trimming.
    private void addFolderStructure(final Map<String, List<String>> fields,
                                    final Tm4jTest tm4jTest) {
        String folders = tm4jTest.getFolder();
        if (StringUtils.isBlank(StringUtils.trimToNull(folders))) {
            return;
        }
        var index = 1;
        for (String folder :folders.split("/")) {
            if (StringUtils.isBlank(StringUtils.trimToNull(folder))) {
                continue;
            }
            fields.put(String.format(Constants.FOLDER_FORMAT, getConfig().getAllureConfig().getFolderCfPrefix(), index),
                    List.of(folder));
            index++;
        }
    }

    // Converts milliseconds to hours and leftover minutes. For 5,400,000 ms: 1 hour, 90 minutes
    // minus 60, giving "1:30". The caller only passes non-null values, so the "hh:mm" branch is
    // not reached from getCustomFields.
    private String convertTime(final Long time) {
        if (time == null) {
            return "hh:mm";
        }
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(time))
        );
    }

    // The URL is the configured endpoint without its trailing slash, combined with the issue key
    // through the link format constant.
    private ExternalLink convertLink(final String issueKey) {
        return new ExternalLink()
                .setName(issueKey)
                .setType("Coverage")
                .setUrl(String.format(Constants.JIRA_ISSUE_LINK,
                        UrlUtils.removeEndingSlash(getConfig().getTm4jConfig().getEndpoint()), issueKey));
    }

    // The whole migration of one test is wrapped in a try, so a failure is logged and migrate goes
    // on with the next test.
    private void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("Migrate TC: %s %s", tcm.getId(), tcm.getName());
            TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(),
                    getConfig().getAllureConfig(), tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            createTags(tcm, testCase);
            // Attachments are uploaded before the description and preconditions are formatted.
            addAttachments(tcm, testCase);

            // The description and preconditions are first converted from HTML to Markdown, then
            // passed to the attachment formatter, in the order they were added.
            var formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new Tm4jAttachmentFormatter(testCase, getTestCaseScenarioService(), operations));

            Optional.ofNullable(tcm.getDescription())
                    .map(formatter::format).ifPresent(testCase::setDescription);

            Optional.ofNullable(tcm.getPreconditions())
                    .map(formatter::format).ifPresent(testCase::setPrecondition);

            // When a self link is produced, it replaces any existing links on the target test case
            // with a single entry.
            Optional.ofNullable(MigrationUtils.convertSelfLink(tcm))
                    .ifPresent(link -> testCase.setLinks(Collections.singletonList(link)));
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            // The test case fields are saved before issues and custom field values are added
            // through separate calls.
            updateTestCase(testCase);

            MigrationUtils.addIssues(getRetrofit(), this.getConfig().getAllureConfig(), this.getLogger(),
                    getConfig().getTm4jConfig().getRefsSeparator(), tcm, testCase);
            MigrationUtils.createCustomFieldsValues(this.getConfig().getAllureConfig(), this.getRetrofit(),
                    this.getLogger(), tcm, testCase);

            // The scenario has its own try, so its failure is reported separately from the rest of
            // the test case migration.
            try {
                var converter = new Tm4jScenarioConverter(tcm.getAttachments(), testCase, tcm.getScenarioParameters(),
                        operations, getTestCaseScenarioService(), getConfig(), getLogger());
                ScenarioCreateUtils.createNewScenario(
                        converter::convert,
                        tcm.getSteps(),
                        testCase,
                        getTestCaseService(),
                        getTestCaseScenarioService()
                );
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario.", e);
            }
        } catch (Exception e) {
            getLogger().error(String.format("Cannot migrate %s %s", tcm.getId(), tcm.getName()), e);
        }
    }

}
