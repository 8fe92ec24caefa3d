/*
 * Turns migration steps into scenario steps for one target test case. The name, expected result
 * and data of each step are converted from HTML to cleaned Markdown. Markdown tables are uploaded
 * as attachments and replaced by include references. The results are assembled into BodyStep trees
 * holding attachment, expected-result and nested steps. The attachments map is shared by every
 * step converted by one instance and is passed with each formatted text to
 * getAttachmentsFromScenarioStep.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.formatter.FormattersChain;
import io.qameta.to.tom.common.formatter.HtmlToMarkdownFormatter;
import io.qameta.to.tom.common.formatter.MarkdownArtifactsCleaningFormatter;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.TestCaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;

import static io.qameta.to.tom.util.AttachmentUtils.createMarkdownAttachment;
import static io.qameta.to.tom.util.AttachmentUtils.getAttachmentInclude;
import static io.qameta.to.tom.util.AttachmentUtils.getAttachmentsFromScenarioStep;
import static io.qameta.to.tom.util.ConvertUtils.convertList;
import static io.qameta.to.tom.util.ScenarioConverterUtils.convertEr;
import static io.qameta.to.tom.util.ScenarioConverterUtils.handleBody;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@RequiredArgsConstructor
public class Tm4jCloudScenarioConverter {

    /**
     * Matches a block of one or more lines that start with a pipe after optional whitespace, a
     * Markdown table. Without multiline mode, ^ matches only at the very start, so other rows must
     * follow a newline.
     */
    private static final String TABLE_REGEX = "((?:^|\\n)\\s*\\|.*)+";
    private static final Pattern TABLE_PATTERN = Pattern.compile(TABLE_REGEX);

    private final TestCase testCase;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;
    /**
     * Keyed by attachment name; it grows with every table uploaded through this instance.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * The index is the position in this list, so nested lists start again at 0; steps that convert
     * to null are dropped.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration stepMigration, final int index) {
        // The step index goes into the table file name pattern, so the tables of each step and
        // section get their own prefix.
        final String formattedName = processText(stepMigration.getName(), String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index));
        final List<TestCaseAttachment> stepAttachments = new ArrayList<>();
        stepAttachments.addAll(getAttachmentsFromScenarioStep(formattedName, attachments));

        final String body = handleBody(formattedName, null);
        final List<ScenarioStep> sAttachments = convertList(stepAttachments,
                a -> new AttachmentStep().setAttachmentId(a.getId()));

        final List<ScenarioStep> erSteps = new ArrayList<>();
        if (isNotBlank(stepMigration.getExpected())) {
            final String formattedExpected = processText(stepMigration.getExpected(),
                    String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index));
            final List<TestCaseAttachment> expectedAttachments =
                    getAttachmentsFromScenarioStep(formattedExpected, attachments);

            final String expectedBody = handleBody(formattedExpected, null);
            // convertEr is used only for a non-blank expected body, but attachments found in the
            // expected text are still kept as expected-result steps.
            final ScenarioStep erStep = isNotBlank(expectedBody) ? convertEr(expectedBody) : null;
            final List<ScenarioStep> erStepAttachments = convertList(expectedAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));

            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }

        final List<ScenarioStep> subSteps = new ArrayList<>();
        if (isNotBlank(stepMigration.getData())) {
            final String formattedData = processText(stepMigration.getData(), String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index));
            final List<TestCaseAttachment> dataAttachments =
                    getAttachmentsFromScenarioStep(formattedData, attachments);
            final List<ScenarioStep> subStepAttachments =
                    convertList(dataAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));

            final String subStepBody = handleBody(formattedData, null);
            // A non-blank data body becomes a sub-step that holds the data attachments; with a
            // blank body, those attachments are added directly as sub-steps.
            if (isNotBlank(subStepBody)) {
                subSteps.add(new BodyStep()
                        .setBody(subStepBody)
                        .setSteps(isNotEmpty(subStepAttachments) ? subStepAttachments : null));
            } else if (CollectionUtils.isNotEmpty(subStepAttachments)) {
                subSteps.addAll(subStepAttachments);
            }
        }

        // Nested steps, such as those from a called test case, are converted recursively and
        // placed after the data sub-steps.
        if (CollectionUtils.isNotEmpty(stepMigration.getSteps())) {
            subSteps.addAll(convert(stepMigration.getSteps()));
        }
        final List<ScenarioStep> finalSteps = Stream.concat(sAttachments.stream(), subSteps.stream())
                .toList();

        // With a blank name, sub-steps or expected steps get the placeholder body "undefined". A
        // step with only attachments keeps its blank body, and a step with nothing returns null.
        if (isBlank(body)) {
            if (CollectionUtils.isNotEmpty(subSteps) || CollectionUtils.isNotEmpty(erSteps)) {
                return buildBodyStep("undefined", finalSteps, erSteps);
            } else if (CollectionUtils.isEmpty(sAttachments)) {
                return null;
            }
        }

        return buildBodyStep(body, finalSteps, erSteps);
    }

    /**
     * Empty lists are stored as null rather than as empty lists.
     */
    private BodyStep buildBodyStep(final String body, final List<ScenarioStep> steps,
                                   final List<ScenarioStep> erSteps) {
        return new BodyStep()
                .setBody(body)
                .setSteps(isNotEmpty(steps) ? steps : null)
                .setExpectedResultSteps(isNotEmpty(erSteps) ? erSteps : null);
    }

    private String processText(final String text, final String tablePrefix) {
        // Blank or null text is returned unchanged, skipping both formatting and table extraction.
        if (isBlank(text)) {
            return text;
        }
        FormattersChain formatter = new FormattersChain();
        formatter.add(new HtmlToMarkdownFormatter());
        formatter.add(new MarkdownArtifactsCleaningFormatter());

        String content = formatter.format(text);
        content = convertTables(tablePrefix, content);

        return content;
    }

    /**
     * Copies the text between matches and replaces each table with an include reference, or keeps
     * the table text when its upload returns null. The index counts every match, failed ones too,
     * so prefix P with two tables gives P-0.md and P-1.md.
     */
    private String convertTables(final String namePrefix, final String step) {
        final Matcher matcher = TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());

            final String filename = String.format("%s-%d.md", namePrefix, index);
            final TestCaseAttachment attachment =
                    createMarkdownAttachment(testCase, testCaseService, logger, matcher.group(0), filename);

            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }

            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        // Appends the text after the last table; when nothing matched, lastMatchedIndexEnd is 0
        // and the whole text is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

}
