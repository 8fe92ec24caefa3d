/*
 * Migrates test cases from a source test-management system into a target system: each source case
 * is fetched, converted into a neutral TestCaseMigration, and then used to find or create and
 * update the matching target test case. beforeMigration must run before migrate, because
 * conversion reads the sections and attributes lists that it caches. migrate takes case ids from
 * configuration or from the full work-item list, skips missing cases and, unless allowed,
 * automated ones, and passes each case through convertTestCase and then create. Shared steps found
 * inside steps are migrated once per run and cached in sharedStepsMap by global id, so later cases
 * can reuse them.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.AbstractMigrationProvider;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.dto.TestCaseMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownAttachmentCorrectionFormatter;
import io.qameta.to.tom.common.validate.Validator;
import io.qameta.to.tom.testit.dto.TestItAttachment;
import io.qameta.to.tom.testit.dto.TestItAttribute;
import io.qameta.to.tom.testit.dto.TestItAttributeOption;
import io.qameta.to.tom.testit.dto.TestItAttributeType;
import io.qameta.to.tom.testit.dto.TestItLink;
import io.qameta.to.tom.testit.dto.TestItSection;
import io.qameta.to.tom.testit.dto.TestItStep;
import io.qameta.to.tom.testit.dto.TestItTag;
import io.qameta.to.tom.testit.dto.TestItTestCase;
import io.qameta.to.tom.testit.dto.TestItWorkItem;
import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.Status;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.MigrationUtils;
import io.qameta.to.tom.util.ScenarioCreateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TestItProvider extends AbstractMigrationProvider {

    /**
     * Template with two placeholders, the attribute name and then the test case name, used when an
     * options attribute has no value on a case.
     */
    private static final String NO_ATTRIBUTE_IN_TEST_CASE = "There is no attribute %s in test case %s";

    /**
     * Source API client; it is also passed to the attachment formatter and to both scenario
     * converters.
     */
    private final TestItOperations operations;

    /**
     * Filled by beforeMigration and null until then; getCustomFields passes it to
     * TestItUtils.getSections.
     */
    private List<TestItSection> sections;
    /**
     * Filled by beforeMigration; getAttribute treats a null or empty list as having no attributes.
     */
    private List<TestItAttribute> attributes;
    /**
     * Keyed by the source step's global id and holding only shared steps that were created
     * successfully, so a failed shared step is tried again each time it appears.
     */
    private final Map<String, SharedStep> sharedStepsMap;

    public TestItProvider(final MigrationConfig config, final MigrationLogger logger) {
        super(config, logger);
        this.operations = new TestItOperations(config.getTestItConfig(), logger);
        this.sharedStepsMap = new HashMap<>();
    }

    @Override
    protected List<Validator> getValidators() {
        return Collections.singletonList(
                new TestItValidator()
        );
    }

    /**
     * Any exception thrown here is logged and ends work on this case only, so migrate goes on with
     * the next id. The order is: find or create, tags, attachments, text fields, links and status,
     * one update, then issues, custom fields and examples through separate calls, and the scenario
     * last.
     */
    private void create(final TestCaseMigration tcm) {
        try {
            getLogger().debug("TC: %s %s", tcm.getId(), tcm.getName());

            final TestCase testCase = MigrationUtils.findOrCreateTestCase(getTestCaseService(), getConfig().getAllureConfig(),
                    tcm.getId(), tcm.getName());
            if (testCase == null) {
                getLogger().warn("Cannot find/create TC for test %s", tcm.getName());
                return;
            }

            // Attachments are handled before the text fields are formatted; the last formatter in
            // the chain is given the same test case.
            createTags(tcm, testCase);
            addAttachments(tcm, testCase);

            // Formatters run in the order they are added: HTML to Markdown first, then attachment
            // reference correction, then the source-specific attachment formatter. One chain
            // serves all three text fields.
            FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new MarkdownAttachmentCorrectionFormatter());
            formatter.add(new TestItAttachmentFormatter(testCase, operations, getTestCaseService()));

            // Each field is first reset to an empty string, so a null or whitespace-only source
            // value clears text left on a found case; trimToNull makes whitespace-only input skip
            // formatting.
            testCase.setDescription("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getDescription()))
                    .map(formatter::format)
                    .ifPresent(testCase::setDescription);

            testCase.setPrecondition("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getPreconditions()))
                    .map(formatter::format)
                    .ifPresent(testCase::setPrecondition);

            testCase.setExpectedResult("");
            Optional.ofNullable(StringUtils.trimToNull(tcm.getExpectedResult()))
                    .map(formatter::format)
                    .ifPresent(testCase::setExpectedResult);

            addLinks(tcm, testCase);
            setWorkflowAndStatus(tcm.getStatus(), tcm.getWorkflowId(), testCase);

            // Saves the fields set above; the calls that follow write issues, custom fields and
            // examples on their own.
            updateTestCase(testCase);

            // The comma separator matches the one getRefs uses when it joins issue keys.
            MigrationUtils.addIssues(getRetrofit(), getConfig().getAllureConfig(), getLogger(), ",", tcm, testCase);
            MigrationUtils.createCustomFieldsValues(getConfig().getAllureConfig(), getRetrofit(), getLogger(), tcm, testCase);
            MigrationUtils.setExamples(getRetrofit(), getLogger(), tcm, testCase);

            // A scenario failure is caught here, so the fields already saved remain on the case.
            try {
                TestItScenarioConverter converter = new TestItScenarioConverter(
                        testCase,
                        operations,
                        getTestCaseScenarioService(),
                        getLogger()
                );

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

    /**
     * The self link comes first, then the source links. A link is kept only if both its name and
     * its url are shorter than 255 characters: a url of length 254 is kept and one of 255 is
     * dropped. StringUtils.length counts a null name as 0.
     */
    private void addLinks(final TestCaseMigration tcm, final TestCase testCase) {
        final List<ExternalLink> links = new ArrayList<>();
        Optional.ofNullable(MigrationUtils.convertSelfLink(tcm)).ifPresent(links::add);

        if (CollectionUtils.isNotEmpty(tcm.getLinks())) {
            final List<ExternalLink> trimmedLinks = tcm.getLinks()
                    .stream()
                    .filter(el -> StringUtils.length(el.getName()) < 255 && el.getUrl().length() < 255)
                    .toList();
            links.addAll(trimmedLinks);
        }
        // setLinks is skipped when there are no links, so the links of a found case stay untouched
        // in that case.
        if (CollectionUtils.isNotEmpty(links)) {
            testCase.setLinks(links);
        }
    }

    /**
     * Existing attachments on the target case are cleaned even when the migration carries none, so
     * a rerun starts from an empty set. A failure on one attachment is logged and the rest
     * continue.
     */
    private void addAttachments(final TestCaseMigration tcm, final TestCase testCase) throws Exception {
        AttachmentUtils.cleanAttachments(testCase, getTestCaseService());

        if (CollectionUtils.isEmpty(tcm.getAttachments())) {
            return;
        }

        for (final AttachmentMigration attach : tcm.getAttachments()) {
            try {
                TestItAttachmentUtils.getAttachment(operations, testCase, getTestCaseService(), attach);
            } catch (Exception ex) {
                getLogger().error(String.format("Cannot migrate attachment [%s].", attach.getFilename()), ex);
            }
        }
    }

    /**
     * This overload only builds descriptors (id, type, file name) from the source case; the
     * content is fetched later through TestItAttachmentUtils in the other overload. If the source
     * case has no attachments, tcm is left as it is.
     */
    private void addAttachments(final TestCaseMigration tcm, final TestItTestCase testCase) {
        if (CollectionUtils.isNotEmpty(testCase.getAttachments())) {
            tcm.setAttachments(testCase.getAttachments()
                    .stream()
                    .map(this::convertAttachment)
                    .filter(Objects::nonNull)
                    .toList());
        }
    }

    @Override
    public void beforeMigration() {
        // Both lists are read once per run and used by every conversion.
        this.sections = operations.getSections();
        this.attributes = operations.getAttributes();
    }

    @Override
    public void migrate() {
        getLogger().debug(Constants.GETTING_MIGRATION_TEST_CASES);

        // Explicit ids in configuration take precedence; an empty or missing list falls back to
        // every work item. If no work items are found, the method returns before the count is
        // logged.
        final List<Long> testCasesGlobalIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(getConfig().getTestItConfig().getTestCaseIds())) {
            testCasesGlobalIds.addAll(getConfig().getTestItConfig().getTestCaseIds());
        } else {
            List<TestItWorkItem> testCases = operations.getTestCases();
            if (CollectionUtils.isEmpty(testCases)) {
                getLogger().info(Constants.NO_TEST_CASES_TO_MIGRATE);
                return;
            }

            testCases
                    .stream()
                    .map(TestItWorkItem::getGlobalId)
                    .forEach(testCasesGlobalIds::add);
        }

        getLogger().info(Constants.TEST_CASES_TO_MIGRATE, testCasesGlobalIds.size());
        for (Long testCaseGlobalId : testCasesGlobalIds) {
            Optional<TestItTestCase> maybeTestCase = operations.getTestCase(testCaseGlobalId.toString());
            if (maybeTestCase.isEmpty()) {
                getLogger().warn(Constants.NO_TEST_CASE_WITH_KEY, testCaseGlobalId.toString());
                continue;
            }

            TestItTestCase tc = maybeTestCase.get();
            // Automated cases are skipped unless withAutomated is set.
            if (!getConfig().getTestItConfig().isWithAutomated() && tc.isAutomated()) {
                getLogger().warn(Constants.AUTOMATED_CASE_WITH_KEY, testCaseGlobalId);
                continue;
            }

            create(convertTestCase(tc));
        }
    }

    /**
     * The order of the add calls sets the step order: addPrecondition puts its steps in front, and
     * addSteps and addExpectedResult then append. With both scenario flags set, the result is
     * preconditions, then steps, then postconditions.
     */
    private TestCaseMigration convertTestCase(final TestItTestCase testCase) {
        final TestCaseMigration tcm = new TestCaseMigration();
        tcm.setId(testCase.getGlobalId().toString());
        tcm.setName(testCase.getName());
        tcm.setUrl(TestItUtils.getUrl(
                getConfig().getTestItConfig().getEndpoint(),
                getConfig().getTestItConfig().getProjectId(),
                testCase.getGlobalId()
        ));
        // The checklist tag is added only when the entity type is not mapped to a custom field;
        // otherwise getCustomFields handles it.
        if ("CheckLists".equals(testCase.getEntityTypeName()) && !getConfig().getTestItConfig().isEntityTypeNameAsCustomField()) {
            tcm.getTags().add("checklist");
        }
        tcm.setDescription(testCase.getDescription());
        tcm.setLinks(getLinks(testCase));
        tcm.setCustomFields(getCustomFields(testCase));
        tcm.setStatus(getStatus(testCase));
        // getRefs builds the link list again through getLinks rather than reusing the list from
        // the line above.
        tcm.setRefs(getRefs(testCase));

        if (!getConfig().getTestItConfig().isWithoutTags()) {
            tcm.getTags().addAll(getTags(testCase));
        }

        addPrecondition(tcm, testCase);
        addSteps(tcm, testCase);
        addExpectedResult(tcm, testCase);
        addParameters(tcm, testCase);
        addAttachments(tcm, testCase);

        return tcm;
    }

    /**
     * Each iteration becomes one example row of name/value pairs, in parameter order. For example,
     * two iterations with browser=chrome and browser=firefox give
     * [[(browser,chrome)],[(browser,firefox)]].
     */
    private void addParameters(final TestCaseMigration tcm, final TestItTestCase testCase) {
        if (CollectionUtils.isEmpty(testCase.getIterations())) {
            return;
        }

        List<List<Pair<String, String>>> examples = testCase.getIterations()
                .stream()
                .map(it -> it.getParameters()
                        .stream()
                        .map(p -> Pair.of(p.getName(), p.getValue()))
                        .toList())
                .toList();

        // Since each iteration yields one row, this holds whenever iterations were present.
        if (CollectionUtils.isNotEmpty(examples)) {
            tcm.setExamples(examples);
        }
    }

    /**
     * Explicit source links come first, followed by links built from configured attributes; the
     * list that is returned is mutable.
     */
    private List<ExternalLink> getLinks(final TestItTestCase testCase) {
        List<ExternalLink> links = new ArrayList<>(testCase
                .getLinks()
                .stream()
                .map(this::convertLink)
                .toList());

        links.addAll(getLinksFromAttributes(testCase));

        return links;
    }

    /**
     * The pattern must define a named group "id"; Matcher.group throws IllegalArgumentException on
     * a match otherwise. With (?<id>PRJ-\d+), links ending in PRJ-12 and PRJ-40 give
     * "PRJ-12,PRJ-40". Links that do not match are logged and left out. With no matching links the
     * result is an empty string; null comes only from a blank pattern.
     */
    private String getRefs(final TestItTestCase testCase) {
        String regex = getConfig().getTestItConfig().getIssuesPattern();

        if (StringUtils.isBlank(regex)) {
            getLogger().debug("IssuesPattern was not provided");
            return null;
        }

        Pattern pattern = Pattern.compile(regex);
        final List<ExternalLink> links = getLinks(testCase);

        return links
                .stream()
                .map(ExternalLink::getUrl)
                .map(l -> {
                    Matcher matcher = pattern.matcher(l);
                    if (matcher.find()) {
                        return matcher.group("id");
                    } else {
                        getLogger().infoDirect("No issue key was found in link " + l + " with pattern " + regex);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.joining(","));
    }

    /**
     * Each configured attribute name is resolved against the cached attributes, and only STRING
     * attributes are used. The value is read from the case's attribute map by attribute id; the
     * link's name is the attribute name and its url is the value's string form. Unknown names and
     * missing values are dropped without a log entry.
     */
    private List<ExternalLink> getLinksFromAttributes(TestItTestCase testCase) {
        if (CollectionUtils.isEmpty(getConfig().getTestItConfig().getAttributesWithIssues())) {
            return List.of();
        }

        return getConfig().getTestItConfig().getAttributesWithIssues().stream()
                .map(this::getAttribute)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(attr -> TestItAttributeType.STRING.equals(attr.getType()))
                .map(attr -> Pair.of(attr.getName(), testCase.getAttributes().get(attr.getId())))
                .filter(p -> Objects.nonNull(p.getValue()))
                .map(p -> new ExternalLink().setName(p.getKey()).setUrl(p.getValue().toString()))
                .toList();
    }


    private AttachmentMigration convertAttachment(final TestItAttachment testItAttachment) {
        return new AttachmentMigration()
                .setId(testItAttachment.getId())
                .setFiletype(testItAttachment.getType())
                .setFilename(testItAttachment.getName());
    }

    private List<String> getTags(final TestItTestCase testCase) {
        if (CollectionUtils.isEmpty(testCase.getTags())) {
            return Collections.emptyList();
        }
        return testCase.getTags()
                .stream()
                .map(TestItTag::getName)
                .toList();
    }

    /**
     * Section precondition steps come before the case's own. One of three modes applies, checked
     * in this order: steps in the scenario, an HTML table, or an ordered list.
     */
    private void addPrecondition(final TestCaseMigration testCaseMigration, final TestItTestCase testCase) {
        final List<TestItStep> steps = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(testCase.getSectionPreconditionSteps())) {
            steps.addAll(testCase.getSectionPreconditionSteps());
        }
        if (CollectionUtils.isNotEmpty(testCase.getPreconditionSteps())) {
            steps.addAll(testCase.getPreconditionSteps());
        }

        if (getConfig().getTestItConfig().isPreconditionStepsInScenario()) {
            if (testCaseMigration.getSteps() == null) {
                testCaseMigration.setSteps(new ArrayList<>());
            }

            // The converted steps go in front of any steps already present. The result is wrapped
            // in a new ArrayList because toList is unmodifiable, and addSteps and
            // addExpectedResult append to this list later.
            testCaseMigration.setSteps(new ArrayList<>(Stream.concat(
                    convertSteps(steps).stream(), testCaseMigration.getSteps().stream()
            ).toList()));
            return;
        }

        if (getConfig().getTestItConfig().isPreconditionStepsAsTable()) {
            String precondition = convertStepsToStringAsTable(steps, true);
            testCaseMigration.setPreconditions(precondition);
            return;
        }

        boolean withoutExpected = getConfig().getTestItConfig().isPrePostStepsWithoutExpected();
        String precondition = convertStepsToString(steps, withoutExpected);
        testCaseMigration.setPreconditions(precondition);
    }

    /**
     * Builds an HTML table with one row per step and two cells, action and expected, where a blank
     * value gives an empty cell. A shared step that has steps is flattened: its steps are rendered
     * as rows in place (top=false, so no nested table tags), and the shared step's own action and
     * expected are not rendered. Empty input gives "", so no empty table is produced.
     */
    protected String convertStepsToStringAsTable(List<TestItStep> steps, boolean top) {
        if (CollectionUtils.isEmpty(steps)) {
            return "";
        }

        final StringBuilder result = new StringBuilder(100);
        if (top) {
            result.append("<table>");
        }

        for (TestItStep step : steps) {
            if (step.getWorkItem() != null && CollectionUtils.isNotEmpty(step.getWorkItem().getSteps())) {
                result.append(convertStepsToStringAsTable(step.getWorkItem().getSteps(), false));
                continue;
            }

            result.append("<tr>")
                    .append("<td>")
                    .append(StringUtils.isNotBlank(step.getAction()) ? step.getAction() : "")
                    .append("</td>")
                    .append("<td>")
                    .append(StringUtils.isNotBlank(step.getExpected()) ? step.getExpected() : "")
                    .append("</td>")
                    .append("</tr>");
        }

        if (top) {
            result.append("</table>");
        }

        return result.toString();
    }

    /**
     * Action and expected each become their own list item. For example, action "Open" with
     * expected "Page shown" gives <ol><li>Open</li><li>Page shown</li></ol>, and with
     * withoutExpected only the first item. A non-empty list of blank steps gives <ol></ol>.
     */
    protected String convertStepsToString(List<TestItStep> steps, boolean withoutExpected) {
        if (CollectionUtils.isEmpty(steps)) {
            return "";
        }

        final StringBuilder result = new StringBuilder();
        result.append("<ol>");
        for (TestItStep step : steps) {
            // Unlike the table form, a shared step's inner steps become a nested list, and the
            // shared step's own action and expected are still appended after it.
            if (step.getWorkItem() != null && CollectionUtils.isNotEmpty(step.getWorkItem().getSteps())) {
                result.append(convertStepsToString(step.getWorkItem().getSteps(), withoutExpected));
            }

            if (StringUtils.isNotBlank(step.getAction())) {
                result.append("<li>").append(step.getAction()).append("</li>");
            }
            if (!withoutExpected && StringUtils.isNotBlank(step.getExpected())) {
                result.append("<li>").append(step.getExpected()).append("</li>");
            }
        }
        result.append("</ol>");

        return result.toString();
    }

    /**
     * Appends to any list already there, which may already hold precondition steps that
     * addPrecondition placed in the scenario.
     */
    private void addSteps(final TestCaseMigration testCaseMigration, final TestItTestCase testCase) {
        if (CollectionUtils.isEmpty(testCase.getSteps())) {
            return;
        }

        if (testCaseMigration.getSteps() == null) {
            testCaseMigration.setSteps(new ArrayList<>());
        }

        Optional.of(convertSteps(testCase.getSteps()))
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(ss -> testCaseMigration.getSteps().addAll(ss));
    }

    /**
     * Steps that convert to null are dropped: blank steps, and shared steps that could not be
     * created. The list returned is unmodifiable.
     */
    private List<StepMigration> convertSteps(List<TestItStep> steps) {
        return steps
                .stream()
                .map(this::convertStep)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A step that references a work item becomes a link to the target shared step, carrying only
     * its name and id. A plain step with both action and expected blank is dropped. A blank action
     * with a non-blank expected gets the name "With expected". Blank expected, data and comment
     * values become null.
     */
    private StepMigration convertStep(final TestItStep testItStep) {
        final StepMigration step = new StepMigration();

        if (testItStep.getWorkItem() != null) {
            TestItStep commonStep = testItStep.getWorkItem();

            SharedStep sharedStep = getAllureTestOpsSharedStep(commonStep);

            if (sharedStep == null) {
                return null;
            }

            return step.setName(sharedStep.getName()).setSharedStepId(sharedStep.getId());
        }

        if (StringUtils.isBlank(testItStep.getAction()) && StringUtils.isBlank(testItStep.getExpected())) {
            return null;
        }

        step.setName(StringUtils.isBlank(testItStep.getAction()) ? "With expected" : testItStep.getAction())
                .setExpected(StringUtils.isBlank(testItStep.getExpected()) ? null : testItStep.getExpected())
                .setData(StringUtils.isBlank(testItStep.getTestData()) ? null : testItStep.getTestData())
                .setComment(StringUtils.isBlank(testItStep.getComments()) ? null : testItStep.getComments());

        return step;
    }

    /**
     * Returns the cached shared step if present; otherwise it migrates the step and caches only a
     * non-null result. Exceptions are logged as a warning and give null, so the caller drops the
     * step.
     */
    private SharedStep getAllureTestOpsSharedStep(TestItStep commonStep) {
        if (sharedStepsMap.get(commonStep.getGlobalId()) != null) {
            return sharedStepsMap.get(commonStep.getGlobalId());
        }

        try {
            final SharedStep ss = migrateSharedStep(commonStep);
            if (ss == null) {
                return null;
            }

            sharedStepsMap.put(commonStep.getGlobalId(), ss);
            return ss;
        } catch (Exception e) {
            getLogger().warn("Cannot create Shared step for step %s", commonStep.getName());
        }

        return null;
    }

    /**
     * Finds or creates the target shared step by source global id and name. Converting its inner
     * steps goes back through convertStep, so nested shared steps are migrated and cached as well.
     * A scenario is built only when the converted steps are non-empty, and a scenario failure is
     * logged while the shared step is still returned and cached.
     */
    private SharedStep migrateSharedStep(final TestItStep sharedStep) throws Exception {
        SharedStep sharedCase = MigrationUtils.findOrCreateSharedStep(getSharedStepService(), getConfig().getAllureConfig(),
                sharedStep.getGlobalId(), sharedStep.getName());

        if (sharedCase == null) {
            getLogger().warn("Cannot find/create Shared step for step %s", sharedStep.getName());
            return null;
        }

        List<StepMigration> steps = convertSteps(sharedStep.getSteps());

        if (CollectionUtils.isNotEmpty(steps)) {
            try {
                TestItSharedStepStepsConverter converter = new TestItSharedStepStepsConverter(
                        sharedCase,
                        operations,
                        getSharedStepScenarioService(),
                        getLogger()
                );

                ScenarioCreateUtils.createSharedStepScenario(
                        converter::convert,
                        steps,
                        sharedCase,
                        getSharedStepScenarioService()
                );
            } catch (Exception e) {
                getLogger().error("Cannot migrate scenario for shared step.", e);
            }
        }

        return sharedCase;
    }

    /**
     * The case's own postcondition steps come before the section's, which is the reverse of the
     * precondition order. There is no table mode here; in scenario mode the steps are appended
     * after the main steps.
     */
    private void addExpectedResult(final TestCaseMigration testCaseMigration, final TestItTestCase testCase) {
        final List<TestItStep> steps = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(testCase.getPostconditionSteps())) {
            steps.addAll(testCase.getPostconditionSteps());
        }
        if (CollectionUtils.isNotEmpty(testCase.getSectionPostconditionSteps())) {
            steps.addAll(testCase.getSectionPostconditionSteps());
        }

        if (getConfig().getTestItConfig().isPostconditionStepsInScenario()) {
            if (testCaseMigration.getSteps() == null) {
                testCaseMigration.setSteps(new ArrayList<>());
            }

            Optional.of(convertSteps(steps))
                    .filter(CollectionUtils::isNotEmpty)
                    .ifPresent(ss -> testCaseMigration.getSteps().addAll(ss));
            return;
        }

        boolean withoutExpected = getConfig().getTestItConfig().isPrePostStepsWithoutExpected();
        String expected = convertStepsToString(steps, withoutExpected);
        testCaseMigration.setExpectedResult(expected);
    }

    /**
     * Maps the source state name to a target status name through configuration. A missing mapping,
     * a missing entry or a blank value falls back to Constants.DRAFT. For example, the mapping
     * {Ready: Active} turns "Ready" into Active, while "NeedsWork" becomes Draft.
     */
    private Status getStatus(final TestItTestCase testCase) {
        final Map<String, String> statusMapping = getConfig().getTestItConfig().getStatusMapping();
        String allureStateFromMapping = MapUtils.emptyIfNull(statusMapping).get(testCase.getState());
        if (StringUtils.isBlank(allureStateFromMapping)) {
            getLogger().debug("Cannot identify the status from mapping. Use Draft for it.");
            allureStateFromMapping = Constants.DRAFT;
        }

        return new Status().setName(allureStateFromMapping);
    }

    /**
     * Configuration maps source keys to target field names. "priority" is copied as a single value
     * with no null check, and "duration" only when it is non-null, written as a decimal such as
     * "3600". "entityTypeName" is handled here only when its flag is set; otherwise it falls
     * through and is looked up as an attribute with that name. Any other key is treated as an
     * attribute name.
     */
    private Map<String, List<String>> getCustomFields(final TestItTestCase testCase) {
        final Map<String, List<String>> customFields = new HashMap<>();

        final Map<String, String> customFieldsMap = getConfig().getTestItConfig().getCustomFields();
        if (MapUtils.isNotEmpty(customFieldsMap)) {
            for (final Map.Entry<String, String> entry : customFieldsMap.entrySet()) {
                if ("priority".equals(entry.getKey())) {
                    customFields.put(entry.getValue(), Collections.singletonList(testCase.getPriority()));
                    continue;
                }

                if ("duration".equals(entry.getKey())) {
                    final Long duration = testCase.getDuration();
                    if (duration != null) {
                        customFields.put(entry.getValue(),
                                Collections.singletonList(
                                        String.format("%d", duration)));
                    }
                    continue;
                }

                if ("entityTypeName".equals(entry.getKey()) && getConfig().getTestItConfig().isEntityTypeNameAsCustomField()) {
                    customFields.put(entry.getValue(), Collections.singletonList(testCase.getEntityTypeName()));
                    continue;
                }

                Optional<TestItAttribute> maybeAttribute = getAttribute(entry.getKey());
                if (maybeAttribute.isEmpty()) {
                    getLogger().debug("There is no attribute with the name %s or its value is empty", entry.getKey());
                    continue;
                }

                addAttributesCustomFields(customFields, testCase, maybeAttribute.get(), entry.getValue());
            }
        }

        // One folder field name is generated per section level using the configured prefix. If
        // this step fails, it is logged and the fields gathered so far are still returned.
        try {
            final List<TestItSection> tcSections = TestItUtils.getSections(testCase, sections);
            final List<String> sectionsCfNames = MigrationUtils.getCfFoldersNames(tcSections.size(),
                    getConfig().getAllureConfig().getFolderCfPrefix());
            addSectionsCustomFields(customFields, tcSections, sectionsCfNames);
        } catch (Exception e) {
            getLogger().error(String.format("There is a problem to add sections for case %s", testCase.getId()),
                    e);
        }
        return customFields;
    }

    /**
     * Returns the first cached attribute whose name matches exactly; an empty or null cache gives
     * an empty result.
     */
    private Optional<TestItAttribute> getAttribute(final String attributeName) {
        if (CollectionUtils.isEmpty(attributes)) {
            return Optional.empty();
        }
        return  attributes
                .stream()
                .filter(attr -> attributeName.equals(attr.getName()))
                .findFirst();
    }

    /**
     * Values are read from the case's attribute map by attribute id. STRING uses the value's
     * string form. OPTIONS treats the value as an option id and resolves it to the option's value.
     * MULTIPLE_OPTIONS resolves each id in a list, and a value that is not a list is ignored. Any
     * other type yields no values and a warning.
     */
    private void addAttributesCustomFields(final Map<String, List<String>> customFields,
                                           final TestItTestCase testCase,
                                           final TestItAttribute attribute,
                                           final String allureCFName) {
        List<String> attributeValues = new ArrayList<>();

        switch (attribute.getType()) {
            case STRING:
                Optional.ofNullable(testCase.getAttributes().get(attribute.getId()))
                        .map(Object::toString)
                        .ifPresent(attributeValues::add);
                break;

            case OPTIONS:
                String optionId = Optional.ofNullable(testCase.getAttributes().get(attribute.getId()))
                        .map(Object::toString)
                        .orElse(null);

                if (StringUtils.isBlank(optionId)) {
                    getLogger().debug(NO_ATTRIBUTE_IN_TEST_CASE, attribute.getName(), testCase.getName());
                    return;
                }

                extractAttributeByOptionId(optionId, attribute, attributeValues);
                break;

            case MULTIPLE_OPTIONS:
                Object options = testCase.getAttributes().get(attribute.getId());
                if (options == null) {
                    getLogger().debug(NO_ATTRIBUTE_IN_TEST_CASE, attribute.getName(), testCase.getName());
                    return;
                }

                if (options instanceof List) {
                    ((List<?>) options).stream()
                            .map(Object::toString)
                            .forEach(id -> extractAttributeByOptionId(id, attribute, attributeValues));
                }
                break;

            default:
                break;
        }

        if (CollectionUtils.isEmpty(attributeValues)) {
            getLogger().warn("Cannot identify the attribute value. Maybe the type is not supported.");
            return;
        }

        // Values are appended under the target name, so configured entries that share a target
        // field name merge into one list.
        customFields.computeIfAbsent(allureCFName, x -> new ArrayList<>()).addAll(attributeValues);
    }

    /**
     * Finds the option by a linear search on its id; a missing option or a null option value adds
     * nothing.
     */
    private void extractAttributeByOptionId(String optionId, TestItAttribute attribute, List<String> attributeValues) {
        Optional<TestItAttributeOption> maybeOption = attribute.getOptions()
                .stream()
                .filter(opt -> optionId.equals(opt.getId()))
                .findFirst();

        if (maybeOption.isEmpty()) {
            getLogger().debug("There is no attribute option with the id %s", optionId);
            return;
        }
        Optional.ofNullable(maybeOption.get().getValue()).ifPresent(attributeValues::add);
    }

    private ExternalLink convertLink(final TestItLink link) {
        return new ExternalLink()
                .setName(link.getTitle())
                .setUrl(link.getUrl());
    }

    /**
     * Sections and generated names are read in step by index; the names list was built for
     * sections.size() levels. For each section, its name goes into the folder field for its index.
     */
    private void addSectionsCustomFields(final Map<String, List<String>> customFields,
                                         final List<TestItSection> sections,
                                         final List<String> sectionsCfNames) {
        for (int i = 0; i < sections.size(); i++) {
            final String sectionCfName = sectionsCfNames.get(i);
            final String sectionName = sections.get(i).getName();
            customFields.computeIfAbsent(sectionCfName, x -> new ArrayList<>())
                    .add(sectionName);

            // When this flag is set, the first three entries are also copied to Epic, Feature and
            // Story. For example, [Web, Login, Errors, Timeouts] gives Epic=Web, Feature=Login and
            // Story=Errors, while Timeouts appears only in its folder field.
            if (getConfig().getTestItConfig().isEpFeStSections()) {
                if (i == 0) {
                    customFields.computeIfAbsent("Epic", x -> new ArrayList<>())
                            .add(sectionName);
                } else if (i == 1) {
                    customFields.computeIfAbsent("Feature", x -> new ArrayList<>())
                            .add(sectionName);
                } else if (i == 2) {
                    customFields.computeIfAbsent("Story", x -> new ArrayList<>())
                            .add(sectionName);
                }
            }
        }
    }
}
