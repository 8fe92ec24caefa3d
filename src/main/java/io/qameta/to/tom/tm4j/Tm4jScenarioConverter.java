/*
 * Turns a migrated step tree into scenario steps for one test case. convert walks each list with
 * 1-based positions and recurses into child steps, producing a shared-step reference for steps
 * that carry a shared step id and a BodyStep otherwise. Each text part of a step (name, expected
 * result, data) goes through the same pipeline: the formatter chain, then attachment link
 * replacement, then inline tables turned into uploaded attachments. Both replacement steps record
 * what they resolved in one name-keyed map that lives as long as the instance, so attachments
 * found in earlier steps stay visible to later lookups.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownArtifactsCleaningFormatter;
import io.qameta.to.tom.common.formatter.MarkdownCodeCleaningFormatter;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.dto.scenario.SharedStepStep;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

import static io.qameta.to.tom.tm4j.Tm4jAttachmentUtils.getAttachment;
import static io.qameta.to.tom.tm4j.Tm4jAttachmentUtils.getAttachmentLinks;
import static io.qameta.to.tom.util.AttachmentUtils.getAttachmentInclude;
import static io.qameta.to.tom.util.AttachmentUtils.tableToAttachment;
import static io.qameta.to.tom.util.MdTableUtils.TABLE_PATTERN;
import static io.qameta.to.tom.util.MdTableUtils.tableInlineToTableDto;
import static io.qameta.to.tom.util.ScenarioConverterUtils.convertEr;
import static io.qameta.to.tom.util.ScenarioConverterUtils.handleBody;
import static java.lang.String.format;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class Tm4jScenarioConverter {

    private final List<AttachmentMigration> attachmentMigrations;
    private final TestCase testCase;
    private final Map<String, String> scenarioParameters;
    private final Tm4jOperations operations;
    private final TestCaseScenarioService scenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;

    /**
     * Attachments resolved so far, keyed by name. formatUnsafeAttachments and convertTables fill
     * it, and it is read when collecting each text part's attachments. A later entry with the same
     * name replaces the earlier one.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * Root steps get the parent index "1", so the second root step is numbered "1-2" in its table
     * attachment names.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return convert(steps, "1");
    }

    /**
     * Positions are 1-based: the third child of step "1-2" is converted with parent index "1-2",
     * so its tables are named with the prefix "step1-2-3".
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps, String parentIndex) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), parentIndex, i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration step, String parentIndex, int index) {
        // A step that points at a shared step becomes only a reference; its name, expected result,
        // data and attachments are not converted.
        if (Objects.nonNull(step.getSharedStepId())) {
            return new SharedStepStep().setSharedStepId(step.getSharedStepId());
        }
        return convertSimpleStep(step, parentIndex, index);
    }

    /**
     * Builds one BodyStep: the body comes from the name, and the expected text becomes
     * expected-result steps. The sub-steps are attachment steps first, then one data step, then
     * the converted child steps.
     */
    public ScenarioStep convertSimpleStep(final StepMigration step, String parentIndex, int index) {
        final FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownCodeCleaningFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());
        formatter.add(new Tm4jScenarioParametersFormatter(scenarioParameters));
        // Attachment links are replaced before tables are extracted, so the table search runs on
        // text that already holds attachment includes.
        String formattedName = convertTables(
                format("step%s-%d", parentIndex, index),
                convertAttachments(formatter.format(step.getName())));
        // Looks up the accumulated attachments map with the processed name, so attachments
        // registered by the two calls above can be found here.
        final List<TestCaseAttachment> stepAttachmentsFromText = AttachmentUtils
                .getAttachmentsFromScenarioStep(formattedName, attachments);
        // Step-level attachments are appended to this list further down, so it has to be
        // modifiable.
        final List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachmentsFromText, attachment ->
                new AttachmentStep().setAttachmentId(attachment.getId()));
        // The configured step name prefix is passed to handleBody together with the processed
        // name.
        final String body = handleBody(formattedName, config.getAllureConfig().getStepNamePrefix());
        final List<ScenarioStep> erSteps = new ArrayList<>();
        final String formattedExpectedString = formatter.format(step.getExpected());
        // A null or blank expected result produces no expected-result steps.
        if (isNotBlank(formattedExpectedString)) {
            final String formattedExpected = convertTables(
                    format("expected%s-%d", parentIndex, index),
                    convertAttachments(formattedExpectedString));
            final List<TestCaseAttachment> expectedAttachments = AttachmentUtils
                    .getAttachmentsFromScenarioStep(formattedExpected, attachments);
            final String expectedResult = handleBody(formattedExpected);
            final ScenarioStep erStep = convertEr(expectedResult);
            final List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments, attachment ->
                    new AttachmentStep().setAttachmentId(attachment.getId()));
            // The converted expected-result step, when convertEr returns one, comes before the
            // attachment steps found in the expected text.
            erSteps.addAll(Stream.concat(
                    erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()
            ).toList());
        }
        final List<ScenarioStep> subSteps = new ArrayList<>();
        final String formattedDataString = formatter.format(step.getData());
        // The data text becomes a single BodyStep, whose body is handled with the "data step"
        // prefix. Its children are the attachments found in the data, or null when there are none.
        if (isNotBlank(formattedDataString)) {
            final String formattedData = convertTables(
                    format("data%s-%d", parentIndex, index),
                    convertAttachments(formattedDataString));
            final List<TestCaseAttachment> dataAttachments = AttachmentUtils
                    .getAttachmentsFromScenarioStep(formattedData, attachments);
            final List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments, attachment ->
                    new AttachmentStep().setAttachmentId(attachment.getId()));
            final String subStepBody = handleBody(formattedData, "data step");
            subSteps.add(new BodyStep()
                    .setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }
        if (CollectionUtils.isNotEmpty(step.getSteps())) {
            // Recursion extends the parent index; for example, step 2 under root "1" passes "1-2"
            // to its children.
            subSteps.addAll(convert(step.getSteps(), parentIndex + "-" + index));
        }
        if (isNotEmpty(step.getAttachments())) {
            // If resolving any attachment throws, the loop stops and nothing from it is kept,
            // because resolved attachments are only appended after the loop. The error is logged
            // and the step is still returned.
            try {
                final List<TestCaseAttachment> stepAttachments = new ArrayList<>();
                for (AttachmentMigration am : step.getAttachments()) {
                    final TestCaseAttachment attachment = getAttachment(
                            operations, testCase, scenarioService, am
                    );
                    // An attachment that cannot be resolved comes back null and is skipped.
                    if (attachment != null) {
                        attachment.setEntity(Constants.TEST_CASE);
                        stepAttachments.add(attachment);
                    }
                }
                sAttachments.addAll(ConvertUtils.convertList(stepAttachments, attachment ->
                        new AttachmentStep().setAttachmentId(attachment.getId())));
            } catch (Exception ex) {
                logger.error("Could not add attachments for test case step", ex);
            }
        }
        // Attachment steps come before the data step and the child steps.
        final List<ScenarioStep> subStepsWithAttachments = Stream.concat(
                sAttachments.stream(),
                subSteps.stream()
        ).toList();
        // Empty lists are stored as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setExpectedResultSteps(isNotEmpty(erSteps) ? erSteps : null)
                .setSteps(isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null);
    }

    /**
     * Any exception from link replacement is rethrown unchecked and is not caught on the way up,
     * so one failing link stops conversion of the whole step list.
     */
    public String convertAttachments(final String body) {
        try {
            return formatUnsafeAttachments(body);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each link is resolved against this test case's attachment migrations. A link that resolves
     * to null stays in the text unchanged, and String.replace swaps every occurrence of a resolved
     * link at once.
     */
    public String formatUnsafeAttachments(final String value) {
        final List<String> links = getAttachmentLinks(value);
        String content = value;
        for (final String link : links) {
            final TestCaseAttachment attachment = getAttachment(
                    attachmentMigrations, operations, testCase, scenarioService, link
            );
            if (attachment == null) {
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    /**
     * Rebuilds the text, replacing each table matched by TABLE_PATTERN with an include of an
     * attachment created from it. Tables are numbered from 0 within one text part, so the second
     * table in the expected text of step "1-2" uses prefix "expected1-2" and index 1. A table
     * whose attachment comes back null is dropped from the text but still uses up its index.
     */
    private String convertTables(final String namePrefix, final String step) {
        // Null and blank text is returned as is.
        if (isBlank(step)) {
            return step;
        }
        final Matcher matcher = TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            final TestCaseAttachment attachment = tableToAttachment(testCase, scenarioService, logger,
                    tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Appends the text after the last table, or the whole text when nothing matched.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    public Tm4jScenarioConverter(List<AttachmentMigration> attachmentMigrations, TestCase testCase, Map<String, String> scenarioParameters, Tm4jOperations operations, TestCaseScenarioService scenarioService, MigrationConfig config, MigrationLogger logger) {
        this.attachmentMigrations = attachmentMigrations;
        this.testCase = testCase;
        this.scenarioParameters = scenarioParameters;
        this.operations = operations;
        this.scenarioService = scenarioService;
        this.config = config;
        this.logger = logger;
    }
}
