/*
 * Converts the steps of a shared step into scenario steps, turning tables and attachment links in
 * step text into attachments of that shared step. The flow matches the test case converter:
 * convert numbers steps from 1, and convertSimpleStep formats each text field, then runs
 * convertTables and convertAttachments. It builds a BodyStep with substeps and expected-result
 * steps. A step that refers to another shared step becomes a text-only placeholder instead of a
 * reference. Attachments obtained by both passes are stored by name in one map shared by all steps
 * of the instance and passed to AttachmentUtils after the passes.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownArtifactsCleaningFormatter;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.MdTableUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestItSharedStepStepsConverter {

    /**
     * Name prefix for tables in a step's own name; step 4 yields "step4".
     */
    public static final String STEP = "step%d";

    private final SharedStep sharedStep;
    private final TestItOperations operations;
    private final SharedStepScenarioService sharedStepScenarioService;
    private final MigrationLogger logger;
    /**
     * Holds every attachment the table and link passes obtained so far, keyed by name; a repeated
     * name overwrites the earlier entry.
     */
    private final Map<String, SharedStepAttachment> attachments = new HashMap<>();

    /**
     * Numbering is 1-based and restarts for each nested list reached through convertSimpleStep;
     * null results are filtered out.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * A shared step referenced from inside a shared step is not converted; it is replaced by a
     * body step whose text names the step, and the same text is logged at debug level.
     */
    private ScenarioStep convertStep(final StepMigration step, final int index) {
        if (step.getSharedStepId() != null) {
            final String body = "Cannot migrate shared step inside shared step " + step.getName();
            final ScenarioStep sss = new BodyStep().setBody(body);
            logger.debug(body);
            return sss;
        }
        return convertSimpleStep(step, index);
    }

    /**
     * Substeps are ordered as data, comment, converted child steps and then the name's attachment
     * steps; lists left empty are stored as null.
     */
    private ScenarioStep convertSimpleStep(final StepMigration step, final int index) {
        final FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());

        String formattedName = formatter.format(step.getName());
        formattedName = convertTables(String.format(STEP, index), formattedName);
        formattedName = convertAttachments(formattedName);
        final List<SharedStepAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromSharedStep(
                formattedName, attachments);
        final List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId()));

        final String body = ScenarioConverterUtils.handleBody(formattedName);

        final List<ScenarioStep> erSteps = new ArrayList<>();
        // The expected text is checked for blankness after formatting, then formatted again before
        // table and link conversion.
        final String formattedExpectedString = formatter.format(step.getExpected());
        if (StringUtils.isNotBlank(formattedExpectedString)) {
            String formattedExpected = formatter.format(step.getExpected());
            // Expected-result tables use the expected-result name pattern with this step's index.
            formattedExpected = convertTables(String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index), formattedExpected);
            formattedExpected = convertAttachments(formattedExpected);
            final List<SharedStepAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromSharedStep(
                    formattedExpected, attachments);

            final String expectedResult = ScenarioConverterUtils.handleBody(formattedExpected);
            // convertEr may return null; then only attachment steps remain in the expected-result
            // list.
            final ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedResult);
            final List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());

        }

        final List<ScenarioStep> subSteps = new ArrayList<>();
        // Data and comment are checked raw here and formatted inside getSubStep, so text that
        // becomes empty after formatting still yields a substep.
        if (StringUtils.isNotBlank(step.getData())) {
            // Data passes 0 as stepIndex and comment 1, and the step index fills the first
            // placeholder, so for step 2 the prefixes are "substep2_step0" and "substep2_step1".
            subSteps.add(getSubStep(step.getData(), 0, index));
        }
        if (StringUtils.isNotBlank(step.getComment())) {
            subSteps.add(getSubStep(step.getComment(), 1, index));
        }
        if (CollectionUtils.isNotEmpty(step.getSteps())) {
            // Child steps restart numbering at 1, so their table prefixes can repeat those of
            // top-level steps.
            subSteps.addAll(convert(step.getSteps()));
        }
        final List<ScenarioStep> ssSubSteps = Stream.concat(subSteps.stream(), sAttachments.stream()).toList();
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(ssSubSteps) ? ssSubSteps : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    /**
     * Formats the raw text with its own chain before converting tables and links; the attachment
     * list is set even when empty.
     */
    private ScenarioStep getSubStep(final String string, final int stepIndex, final int subStepIndex) {
        final FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());
        String formattedString = formatter.format(string);
        formattedString = convertTables(String.format(
                "substep%d_step%d", subStepIndex, stepIndex), formattedString);
        formattedString = convertAttachments(formattedString);
        final List<SharedStepAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromSharedStep(
                formattedString, attachments);
        final String body = ScenarioConverterUtils.handleBody(formattedString);
        final List<ScenarioStep> stepAttachmentsSteps = ConvertUtils.convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId()));
        return new BodyStep()
                .setBody(body)
                .setSteps(stepAttachmentsSteps);
    }

    /**
     * Convert attachments from TestIt body to TOM body
     *
     * @param body TestIt shared step body
     * @return TOM converted shared step body
     */
    public String convertAttachments(final String body) {
        // Any exception while resolving links is wrapped in a MigrationException with a fixed
        // message.
        try {
            return formatUnsafeAttachments(body);
        } catch (final Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }


    /**
     * Convert attachments from TestIt body to TOM body
     *
     * @param value TestIt body
     * @return TOM converted body
     */
    public String formatUnsafeAttachments(final String value) {
        // Links that resolve to null stay in the text unchanged; resolved ones are stored in the
        // map and replaced by an include.
        final List<String> links = TestItAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        for (final String link : links) {
            final SharedStepAttachment attachment = TestItAttachmentUtils.getAttachment(operations, sharedStep,
                    sharedStepScenarioService, link);
            if (attachment == null) {
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            // String.replace rewrites every occurrence of the link, not only the first.
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
        }
        return content;
    }

    /**
     * Rebuilds the text with each table match replaced by an attachment include; unlike the test
     * case converter there is no null guard, and Pattern.matcher throws NullPointerException on
     * null input.
     */
    private String convertTables(final String namePrefix, final String step) {
        final Matcher matcher = MdTableUtils.TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        // Counts tables from 0 within this text, failed ones included, so the first table of step
        // 1's name uses prefix "step1" and index 0.
        int index = 0;
        while (matcher.find()) {
            // Copies the plain text between the previous table and this one.
            result.append(step, lastMatchedIndexEnd, matcher.start());
            SharedStepAttachment attachment = AttachmentUtils.tableToAttachment(
                    sharedStep, sharedStepScenarioService, logger,
                    MdTableUtils.tableInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                // If no attachment is produced, the original table text is kept.
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Appends the text after the last table; with no match, lastMatchedIndexEnd stays 0 and
        // the whole input is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * The attachment map starts empty per instance, so it only collects attachments from the steps
     * this instance converts.
     */
    public TestItSharedStepStepsConverter(final SharedStep sharedStep,
                                          final TestItOperations operations,
                                          final SharedStepScenarioService sharedStepScenarioService,
                                          final MigrationLogger logger) {
        this.sharedStep = sharedStep;
        this.operations = operations;
        this.sharedStepScenarioService = sharedStepScenarioService;
        this.logger = logger;
    }


}
