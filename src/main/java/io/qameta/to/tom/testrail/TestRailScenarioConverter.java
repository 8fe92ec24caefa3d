/*
 * Turns TestRail step text into TestOps scenario steps by converting HTML to markdown, uploading
 * tables and referenced files as test case attachments, and splitting the result into body steps
 * with attachment child steps. Each text pass swaps matched fragments for attachment include
 * markers and records the created attachment in the shared attachments map.
 * AttachmentUtils.getAttachmentsFromScenarioStep then resolves those markers against that map, so
 * the conversion passes must run before the lookup. convertText handles a free-text steps field,
 * while convert handles structured steps, each with a name, an expected result and data.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownCorrectionFormatter;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownAttachmentCorrectionFormatter;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.dto.scenario.SharedStepStep;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.testrail.formatter.TestRailLinksFormatter;
import io.qameta.to.tom.testrail.util.TestRailAttachmentUtils;
import io.qameta.to.tom.testrail.util.TestRailTableUtils;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An instance is bound to one test case, and its attachments map keeps growing across every
 * convertText and convert call made on it.
 */
public class TestRailScenarioConverter {

    // Consecutive lines starting with '|' form one markdown table
    private static final Pattern MD_TABLE_PATTERN = Pattern.compile("((?:^|\\n)\\s*\\|.*)+");

    private final TestRailOperations operations;
    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final TestCaseScenarioService scenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Handed unchanged to TestRailAttachmentUtils.getAttachment for each attachment link found in
     * step text.
     */
    private final Map<AttachmentMigration, Attachment> attachmentMap;

    /**
     * Attachments created by the conversion passes, keyed by name, so a later attachment with the
     * same name replaces the earlier one.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * Returns an empty list for null, empty or whitespace-only input, since trimToNull followed by
     * isBlank covers all three.
     */
    public List<ScenarioStep> convertText(final String testRailSteps) {
        if (StringUtils.isBlank(StringUtils.trimToNull(testRailSteps))) {
            return List.of();
        }
        // The passes run from the inside out: HTML and markdown tables, then TestRail inline
        // tables, then attachment links, then the configured link pattern. TestRail links are not
        // rewritten for this field.
        final String formattedSteps = convertAttachmentsAsLink(convertAttachments(
                convertTables("text_scenario", convertHtml("text_scenario", testRailSteps)),
                "steps"));
        final List<ScenarioStep> steps = new ArrayList<>();
        final List<String> stepsString = new ArrayList<>();
        // In single-step mode the whole text becomes one step; otherwise each newline-separated
        // line is a step candidate.
        if (config.getTestrailConfig().isStepsFieldAsSingleStep()) {
            stepsString.add(formattedSteps);
        } else {
            stepsString.addAll(Arrays.asList(formattedSteps.split("\n")));
        }

        // Attachments found on a line are buffered and attached to the last body step at or before
        // that line. For example, lines "Open page [img1]", "", "Click" make "Open page" get child
        // img1 when "Click" is reached.
        BodyStep beforeStep = null;
        List<TestCaseAttachment> beforeAttachments = new ArrayList<>();
        for (String stepTr : stepsString) {
            final List<TestCaseAttachment> newAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(stepTr, attachments);
            final List<ScenarioStep> sAttachments = ConvertUtils.convertList(beforeAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
            final String body = ScenarioConverterUtils.handleBody(stepTr);
            // Lines whose body is blank add no step, but their attachments still join the buffer.
            if (StringUtils.isNotBlank(StringUtils.trimToNull(body))) {
                final BodyStep newStep = new BodyStep().setBody(body);
                if (CollectionUtils.isNotEmpty(sAttachments)) {
                    // If attachments appear before any body step, an untitled step is created to
                    // hold them.
                    if (Objects.isNull(beforeStep)) {
                        beforeStep = ScenarioConverterUtils.getUntitledStep();
                        steps.add(beforeStep);
                    }
                    beforeStep.setSteps(sAttachments);
                    // The buffer is reset only after it has been flushed into a step, so
                    // attachments from consecutive blank lines collect together.
                    beforeAttachments = new ArrayList<>();
                }
                steps.add(newStep);
                beforeStep = newStep;
            }
            beforeAttachments.addAll(newAttachments);
        }
        // Flushes attachments that remain after the last line, creating an untitled step if the
        // text had no body at all.
        if (CollectionUtils.isNotEmpty(beforeAttachments)) {
            if (Objects.isNull(beforeStep)) {
                beforeStep = ScenarioConverterUtils.getUntitledStep();
                steps.add(beforeStep);
            }
            final List<ScenarioStep> sAttachments = ConvertUtils.convertList(beforeAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
            beforeStep.setSteps(sAttachments);
        }
        return steps;
    }

    /**
     * The zero-based position is passed down so that table and attachment file names stay unique
     * per step.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration step, final int index) {
        // A shared-step reference takes precedence, and the step's name, expected result and data
        // are not converted.
        if (Objects.nonNull(step.getSharedStepId())) {
            return new SharedStepStep().setSharedStepId(step.getSharedStepId());
        }

        return convertSimpleStep(step, index);
    }

    private ScenarioStep convertSimpleStep(final StepMigration step, final int index) {
        // The name goes through the same passes as the other fields, plus TestRail link rewriting,
        // with the step index formatted into the file name prefix.
        final String formattedName = convertTrLinks(convertAttachmentsAsLink(convertAttachments(
                convertTables(String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index),
                        convertHtml(String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index), step.getName()))
                , String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index))));
        // Attachments included in the name become child steps placed ahead of the data sub-step.
        final List<TestCaseAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments);
        final String body = ScenarioConverterUtils.handleBody(formattedName);
        final List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
        final List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(step.getExpected())) {
            final String formattedExpected = convertTrLinks(convertAttachmentsAsLink(convertAttachments(
                    convertTables(String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index),
                            convertHtml(String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index), step.getExpected())),
                    String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index))));
            final List<TestCaseAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedExpected, attachments);
            final String expectedBody = ScenarioConverterUtils.handleBody(formattedExpected);
            // convertEr may return null, in which case only the expected-result attachments are
            // kept.
            final ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedBody);
            final List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }
        final List<ScenarioStep> subSteps = new ArrayList<>();
        // Data becomes a single body sub-step whose own attachments are its children. TestRail
        // links are not rewritten here.
        if (StringUtils.isNotBlank(step.getData())) {
            final String formattedData = convertAttachmentsAsLink(convertAttachments(
                    convertTables(String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index),
                            convertHtml(String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index), step.getData())),
                    String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index)));
            final List<TestCaseAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromScenarioStep(formattedData, attachments);
            final List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            final String subStepBody = ScenarioConverterUtils.handleBody(formattedData);
            subSteps.add(new BodyStep().setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }

        // Name attachments come first, followed by the data sub-step.
        final List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();

        // Empty child and expected-result lists are stored as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    /**
     * Does nothing when no pattern is configured. A configured pattern must define the named
     * groups "link" and "name", and it is compiled on every call.
     */
    private String convertAttachmentsAsLink(final String step) {
        if (StringUtils.isBlank(config.getTestrailConfig().getAttachmentsLinkPattern())) {
            return step;
        }
        final Pattern linksPattern = Pattern.compile(config.getTestrailConfig().getAttachmentsLinkPattern());
        final Matcher matcher = linksPattern.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            final TestCaseAttachment attachment = AttachmentUtils.imageLinkAttachment(testCase, scenarioService, logger,
                    matcher.group("link"), matcher.group("name"));
            // When the attachment cannot be created, the matched text is kept verbatim.
            if (attachment == null) {
                result.append(matcher.group(0));
            } else {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
        }

        // Copies the text after the last match. With no match, lastMatchedIndexEnd stays 0 and the
        // whole input is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }


    private String convertHtml(final String namePrefix, final String value) {
        // Markdown tables are only extracted when HTML fields are enabled, because convertMdTables
        // runs only from here.
        if (!config.getTestrailConfig().isHtmlFields()) {
            return value;
        }
        // The formatters run in insertion order: HTML to markdown first, then the two correction
        // passes.
        final FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownAttachmentCorrectionFormatter());
        formatter.add(new HtmlToMarkdownCorrectionFormatter());
        return convertMdTables(namePrefix, formatter.format(value));
    }

    private String convertMdTables(final String namePrefix, final String step) {
        // Null or blank text is returned as is, so the matcher never sees null.
        if (StringUtils.isBlank(step)) {
            return step;
        }
        final Matcher matcher = MD_TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            // The file name counts matches from zero, for example "text_scenario_table_0.md". A
            // failed upload still advances the index.
            final TestCaseAttachment attachment = AttachmentUtils.createMarkdownAttachment(testCase, scenarioService, logger,
                    matcher.group(0), String.format("%s_table_%d.md", namePrefix, index));
            if (attachment == null) {
                result.append(matcher.group(0));
            } else {
                attachments.put(attachment.getName(), attachment);
                result.append("\n").append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * A new chain and formatter are built on every call, so no link state carries over between
     * fields.
     */
    private String convertTrLinks(final String value) {
        final FormattersChain formatter = new FormattersChain();
        formatter.add(new TestRailLinksFormatter(testCaseService, config, logger));
        return formatter.format(value);
    }


    /**
     * Each TestRail inline table is parsed into a table DTO and uploaded, with the prefix and
     * match index passed along for naming.
     */
    private String convertTables(final String namePrefix, final String step) {
        final Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            final TestCaseAttachment attachment = AttachmentUtils.tableToAttachment(testCase, scenarioService, logger,
                    TestRailTableUtils.testrailInlineToTableDto(matcher.group(0)), namePrefix, index);
            if (attachment == null) {
                result.append(matcher.group(0));
            } else {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Any exception while resolving links becomes a MigrationException, which aborts conversion of
     * the whole text.
     */
    private String convertAttachments(final String body, final String postfix) {
        try {
            return formatUnsafeAttachments(body, postfix);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    private String formatUnsafeAttachments(final String value, final String postfix) {
        // Links are collected from the original value, while replacements are applied to content
        // as the loop proceeds.
        final List<String> links = TestRailAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        int index = 0;
        for (String link : links) {
            // Names follow "postfix-index", for example "steps-0".
            final TestCaseAttachment attachment = TestRailAttachmentUtils.getAttachment(operations, testCase, scenarioService, link,
                    String.format("%s-%d", postfix, index), attachmentMap);
            if (attachment == null) {
                // Skipped links keep their original text and do not consume an index, so numbering
                // stays contiguous.
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            // String.replace swaps every occurrence of the link text, so repeated references share
            // one include.
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
            index++;
        }
        return content;
    }


    /**
     * Stores every collaborator by reference, including attachmentMap, without copying.
     */
    public TestRailScenarioConverter(final TestRailOperations operations,
                                     final TestCase testCase,
                                     final TestCaseService testCaseService,
                                     final TestCaseScenarioService scenarioService,
                                     final MigrationConfig config,
                                     final MigrationLogger logger,
                                     final Map<AttachmentMigration, Attachment> attachmentMap) {
        this.operations = operations;
        this.testCase = testCase;
        this.testCaseService = testCaseService;
        this.scenarioService = scenarioService;
        this.config = config;
        this.logger = logger;
        this.attachmentMap = attachmentMap;
    }
}
