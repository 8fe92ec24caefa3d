/*
 * Turns the steps of one shared step into scenario steps for that shared step's scenario. It
 * rewrites each step's name, expected result and data text so that embedded tables and attachment
 * references become uploaded attachments shown by include markers. Every text field passes through
 * the same chain: optional HTML-to-Markdown conversion with Markdown tables split out, then
 * TestRail inline tables, then TestRail attachment links, then links matched by a configured
 * pattern. Each attachment created is recorded in the attachments map, which is read back to hang
 * AttachmentStep children on the step, its data sub-step and its expected result.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownCorrectionFormatter;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownAttachmentCorrectionFormatter;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testrail.util.TestRailAttachmentUtils;
import io.qameta.to.tom.testrail.util.TestRailTableUtils;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;

import java.util.ArrayList;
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

public class TestRailSharedStepStepsConverter {

    private final TestRailOperations operations;
    private final SharedStep sharedStep;
    private final SharedStepScenarioService sharedStepScenarioService;
    private final MigrationConfig config;
    private final MigrationLogger logger;
    /**
     * Matches a run of consecutive lines that each start with a pipe after optional whitespace.
     * Without MULTILINE, ^ matches only at input start, so later rows are matched through their
     * leading newline, which becomes part of the match.
     */
    private static final Pattern MD_TABLE_PATTERN = Pattern.compile("((?:^|\\n)\\s*\\|.*)+");
    /**
     * Attachments created so far, keyed by attachment name and shared by every step this instance
     * converts; an attachment with an existing name replaces the earlier entry.
     */
    private final Map<String, SharedStepAttachment> attachments = new HashMap<>();

    /**
     * Indexes passed on are 1-based list positions, so the first step's table and attachment files
     * are named with index 1.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i + 1))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration step, final int index) {
        // A step that references another shared step is not expanded here; it becomes a plain body
        // step carrying an explanatory text, so it still produces a step rather than being
        // dropped.
        if (Objects.nonNull(step.getSharedStepId())) {
            String body = "Cannot migrate shared step inside shared step " + step.getName();
            ScenarioStep sss = new BodyStep().setBody(body);
            logger.debug(body);
            return sss;
        } else {
            return convertSimpleStep(step, index);
        }
    }

    private ScenarioStep convertSimpleStep(final StepMigration step, int index) {
        // Name text is converted from HTML, then TestRail tables, then attachment links, then
        // configured-pattern links. Every stage uses the same name prefix built from the pattern
        // and this index, so files from this field share one naming scheme.
        String formattedName = convertAttachmentsAsLink(convertAttachments(convertTables(
                String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index),
                        convertHtml(String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index), step.getName())),
                String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index)));
        // Attachments found for the formatted text become AttachmentStep children, placed before
        // the data sub-step.
        List<SharedStepAttachment> stepAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedName, attachments);
        String body = ScenarioConverterUtils.handleBody(formattedName);
        List<ScenarioStep> sAttachments = ConvertUtils.convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
        final List<ScenarioStep> erSteps = new ArrayList<>();
        // Expected text is processed only when it has non-whitespace content. The result step from
        // convertEr, if any, comes first, followed by one AttachmentStep per attachment found in
        // the text.
        if (StringUtils.isNotBlank(step.getExpected())) {
            String formattedExpected = convertAttachmentsAsLink(convertAttachments(convertTables(
                    String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index),
                            convertHtml(String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index), step.getExpected())),
                    String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index)));
            List<SharedStepAttachment> expectedAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedExpected, attachments);
            String expectedBody = ScenarioConverterUtils.handleBody(formattedExpected);
            ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedBody);
            List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }
        final List<ScenarioStep> subSteps = new ArrayList<>();
        // Data becomes a single nested body step, and its own attachments hang beneath that
        // sub-step rather than beside it.
        if (StringUtils.isNotBlank(step.getData())) {
            String formattedData = convertAttachmentsAsLink(convertAttachments(convertTables(
                    String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index),
                            convertHtml(String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index), step.getData())),
                    String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index)));
            List<SharedStepAttachment> dataAttachments = AttachmentUtils.getAttachmentsFromSharedStep(formattedData, attachments);
            List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
            String subStepBody = ScenarioConverterUtils.handleBody(formattedData);
            subSteps.add(new BodyStep()
                    .setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null)
            );

        }

        // Child order is name attachments first, then the data sub-step.
        List<ScenarioStep> subStepsWithAttachments = Stream.concat(sAttachments.stream(), subSteps.stream()).toList();

        // Empty child lists are stored as null rather than as empty lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(subStepsWithAttachments) ? subStepsWithAttachments : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    private String convertHtml(String namePrefix, String value) {
        // With HTML fields off, the text is returned unchanged and Markdown tables are not
        // extracted, because convertMdTables runs only on formatter output.
        if (!config.getTestrailConfig().isHtmlFields()) {
            return value;
        } else {
            final FormattersChain formatter = new FormattersChain();
            formatter.add(new HtmlToMarkdownFormatter());
            formatter.add(new MarkdownAttachmentCorrectionFormatter());
            formatter.add(new HtmlToMarkdownCorrectionFormatter());
            // Table extraction runs on the formatted output, so tables produced by the
            // HTML-to-Markdown conversion are caught here.
            return convertMdTables(namePrefix, formatter.format(value));
        }
    }

    /**
     * Example: for "Intro\n| a | b |\n| 1 | 2 |\nEnd" the single match is the newline plus both
     * rows. The result is "Intro", a newline, the include of "<prefix>_table_0.md", then "\nEnd".
     * A table that is not uploaded stays as its original text.
     */
    private String convertMdTables(String namePrefix, String step) {
        if (StringUtils.isBlank(step)) {
            return step;
        }
        final Matcher matcher = MD_TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            // The counter rises even when creation fails, so a file's number is the table's
            // position among all matches in this text.
            final SharedStepAttachment attachment = AttachmentUtils.createMarkdownAttachment(sharedStep, sharedStepScenarioService, logger, matcher.group(0), String.format("%s_table_%d.md", namePrefix, index));
            if (attachment == null) {
                result.append(matcher.group(0));
            } else {
                attachments.put(attachment.getName(), attachment);
                // The match usually begins with the newline before the first row, so one newline
                // is put back ahead of the include.
                result.append("\n").append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }
        // Copies the text after the last table, or the whole input when nothing matched.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    private String convertAttachmentsAsLink(String step) {
        // Without a configured pattern, this stage leaves the text unchanged.
        if (StringUtils.isBlank(config.getTestrailConfig().getAttachmentsLinkPattern())) {
            return step;
        }
        // The pattern is compiled on every call and must define named groups "link" and "name",
        // because both are read for each match.
        final Pattern linksPattern = Pattern.compile(config.getTestrailConfig().getAttachmentsLinkPattern());
        final Matcher matcher = linksPattern.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            // The link and display name come from the named groups; when no attachment is
            // returned, the original matched text is kept.
            final SharedStepAttachment attachment = AttachmentUtils.imageLinkAttachment(sharedStep, sharedStepScenarioService, logger, matcher.group("link"), matcher.group("name"));
            if (attachment == null) {
                result.append(matcher.group(0));
            } else {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            }
            lastMatchedIndexEnd = matcher.end();
        }
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * Each TestRail inline table is parsed into a table object and uploaded with this prefix and a
     * 0-based counter. Tables that fail to convert stay as text.
     */
    private String convertTables(String namePrefix, String step) {
        final Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            final SharedStepAttachment attachment = AttachmentUtils.tableToAttachment(sharedStep, sharedStepScenarioService, logger, TestRailTableUtils.testrailInlineToTableDto(matcher.group(0)), namePrefix, index);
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
     * Any exception from the link lookup, checked ones included, becomes a MigrationException,
     * which propagates out of convert and stops the whole list.
     */
    private String convertAttachments(
            final String body,
            final String postfix
    ) {
        try {
            return formatUnsafeAttachments(body, postfix);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    private String formatUnsafeAttachments(final String value, final String postfix) {
        // Every occurrence of each link is replaced. The counter advances only on success, so two
        // links where the first fails give the second the suffix "-0".
        final List<String> links = TestRailAttachmentUtils.getAttachmentLinks(value);
        String content = value;

        int index = 0;
        for (final String link : links) {
            final SharedStepAttachment attachment = TestRailAttachmentUtils.getAttachment(
                    operations,
                    sharedStep,
                    sharedStepScenarioService,
                    link,
                    String.format("%s-%d", postfix, index));
            if (attachment == null) {
                continue;
            }
            attachments.put(attachment.getName(), attachment);
            content = content.replace(link, AttachmentUtils.getAttachmentInclude(attachment));
            index++;
        }

        return content;
    }

    /**
     * The given shared step is passed to every attachment-creating call, so all attachments made
     * here belong to it.
     */
    public TestRailSharedStepStepsConverter(TestRailOperations operations, SharedStep sharedStep, SharedStepScenarioService sharedStepScenarioService, MigrationConfig config, MigrationLogger logger) {
        this.operations = operations;
        this.sharedStep = sharedStep;
        this.sharedStepScenarioService = sharedStepScenarioService;
        this.config = config;
        this.logger = logger;
    }
}
