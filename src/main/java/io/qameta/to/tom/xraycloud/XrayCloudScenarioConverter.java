/*
 * Turns migrated Xray Cloud test steps into a TestOps scenario tree of body steps and attachment
 * steps. The name, expected result and data of each step go through processText, which uploads
 * code blocks and tables as attachments, replaces them with include text and records them in the
 * shared attachments map. The attachment children of a step are then found by scanning that text
 * against the map. Nested steps are converted recursively and appended as children. Each text must
 * be processed before its attachments are looked up, because the lookup only sees what processing
 * has already stored.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.StepMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.dto.scenario.AttachmentStep;
import io.qameta.to.tom.testops.dto.scenario.BodyStep;
import io.qameta.to.tom.testops.dto.scenario.ScenarioStep;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.ConvertUtils;
import io.qameta.to.tom.util.ScenarioConverterUtils;
import io.qameta.to.tom.xraycloud.util.XrayCloudAttachmentUtils;
import io.qameta.to.tom.xraycloud.util.XrayCloudCodeBlockUtils;
import io.qameta.to.tom.xraycloud.util.XrayCloudTableUtils;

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

public class XrayCloudScenarioConverter {

    private final TestCase testCase;

    private final XrayCloudOperations operations;

    private final TestCaseService testCaseService;

    private final TestCaseScenarioService scenarioService;

    private final MigrationLogger logger;

    /**
     * Attachments created from code blocks and tables, keyed by attachment name and shared by
     * every step this converter handles; a later put with the same name replaces the earlier
     * entry.
     */
    private final Map<String, TestCaseAttachment> attachments = new HashMap<>();

    /**
     * Each step keeps its list position as index, which feeds the names of its table and code
     * attachments; nested lists start again at 0.
     */
    public List<ScenarioStep> convert(final List<StepMigration> steps) {
        return IntStream.range(0, steps.size())
                .mapToObj(i -> convertStep(steps.get(i), i))
                .filter(Objects::nonNull)
                .toList();
    }

    private ScenarioStep convertStep(final StepMigration stepMigration, final int index) {
        // Code blocks and tables in the name are uploaded here, before the lookup below searches
        // the formatted name against the attachments map.
        final String formattedName = processText(stepMigration.getName(), String.format(Constants.STEP_TABLE_FILE_NAME_PATTERN, index));
        final List<TestCaseAttachment> stepAttachments = new ArrayList<>();
        stepAttachments.addAll(AttachmentUtils.getAttachmentsFromScenarioStep(formattedName, attachments));
        // Files attached directly to the Xray step are fetched through the Xray operations and
        // added after the ones referenced in the name; only their ids are carried over.
        if (CollectionUtils.isNotEmpty(stepMigration.getAttachments())) {
            try {
                final List<Attachment> xrayAttachments = XrayCloudAttachmentUtils.getXrayCloudAttachments(operations,
                        testCase, testCaseService, stepMigration.getAttachments());
                if (CollectionUtils.isNotEmpty(xrayAttachments)) {
                    xrayAttachments.stream()
                            .map(a -> new TestCaseAttachment().setId(a.getId()))
                            .forEach(stepAttachments::add);
                }
            } catch (Exception e) {
                // Any exception from fetching or uploading, checked or unchecked, is rethrown as a
                // MigrationException, which propagates out of the stream and stops conversion of
                // the whole list.
                throw new MigrationException("There is a problem with XrayCloud attachments", e);
            }
        }
        final String body = ScenarioConverterUtils.handleBody(formattedName);
        final List<ScenarioStep> attSteps = ConvertUtils
                .convertList(stepAttachments, a -> new AttachmentStep().setAttachmentId(a.getId()));
        // Expected result children: the converted expected text comes first (only when convertEr
        // returns a step), followed by its attachment steps.
        final List<ScenarioStep> erSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(stepMigration.getExpected())) {
            final String formattedExpected = processText(stepMigration.getExpected(),
                    String.format(Constants.EXPECTED_TABLE_FILE_NAME_PATTERN, index));
            final List<TestCaseAttachment> expectedAttachments = AttachmentUtils
                    .getAttachmentsFromScenarioStep(formattedExpected, this.attachments);
            final String expectedBody = ScenarioConverterUtils.handleBody(formattedExpected);
            final ScenarioStep erStep = ScenarioConverterUtils.convertEr(expectedBody);
            final List<ScenarioStep> erStepAttachments = ConvertUtils.convertList(expectedAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            erSteps.addAll(Stream.concat(erStep == null ? Stream.empty() : Stream.of(erStep),
                    erStepAttachments.stream()).toList());
        }
        // Children end up in this order: step attachments, the data body step, then nested steps.
        final List<ScenarioStep> subSteps = new ArrayList<>();
        if (StringUtils.isNotBlank(stepMigration.getData())) {
            final String formattedData = processText(stepMigration.getData(), String.format(Constants.DATA_TABLE_FILE_NAME_PATTERN, index));
            final List<TestCaseAttachment> dataAttachments = AttachmentUtils
                    .getAttachmentsFromScenarioStep(formattedData, this.attachments);
            final List<ScenarioStep> subStepAttachments = ConvertUtils.convertList(dataAttachments,
                    a -> new AttachmentStep().setAttachmentId(a.getId()));
            final String subStepBody = ScenarioConverterUtils.handleBody(formattedData);
            // Data becomes a single child body step, whose own children are the attachments
            // referenced in the data, or null when there are none.
            subSteps.add(new BodyStep().setBody(subStepBody)
                    .setSteps(CollectionUtils.isNotEmpty(subStepAttachments) ? subStepAttachments : null));
        }
        if (CollectionUtils.isNotEmpty(stepMigration.getSteps())) {
            subSteps.addAll(convert(stepMigration.getSteps()));
        }
        final List<ScenarioStep> finalSteps = Stream.concat(attSteps.stream(), subSteps.stream()).toList();
        // Empty child lists and empty expected result lists are set as null rather than as empty
        // lists.
        return new BodyStep()
                .setBody(body)
                .setSteps(CollectionUtils.isNotEmpty(finalSteps) ? finalSteps : null)
                .setExpectedResultSteps(CollectionUtils.isNotEmpty(erSteps) ? erSteps : null);
    }

    private String processText(final String text, final String tablePrefix) {
        // Null or blank text is returned unchanged, so a null name stays null and no attachments
        // are created for it.
        if (StringUtils.isBlank(text)) {
            return text;
        }
        // Code blocks are replaced first, so a block that became an attachment is gone from the
        // text when tables are matched, and table syntax inside it is not turned into a table.
        String content = formatCodeBlocks(tablePrefix, text);
        content = convertTables(tablePrefix, content);
        return content;
    }

    /**
     * Rebuilds the text, copying the gaps between table matches unchanged. For example, a text of
     * length 10 with one table at 3–7 gives text[0,3) + include + text[7,10). A table whose
     * attachment comes back null is kept as written, but index still advances, so table numbers
     * follow match order.
     */
    private String convertTables(final String namePrefix, final String step) {
        Matcher matcher = XrayCloudTableUtils.TABLE_PATTERN.matcher(step);
        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        int index = 0;
        while (matcher.find()) {
            result.append(step, lastMatchedIndexEnd, matcher.start());
            TestCaseAttachment attachment = AttachmentUtils.tableToMarkdownAttachment(
                    testCase,
                    scenarioService,
                    logger,
                    XrayCloudTableUtils.xrayInlineToTableDto(matcher.group(0)),
                    namePrefix,
                    index
            );
            if (attachment != null) {
                attachments.put(attachment.getName(), attachment);
                result.append(AttachmentUtils.getAttachmentInclude(attachment));
            } else {
                result.append(matcher.group(0));
            }
            lastMatchedIndexEnd = matcher.end();
            index++;
        }

        // Appends the tail after the last match; with no match at all, lastMatchedIndexEnd stays 0
        // and the whole text is copied.
        if (step.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(step.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }

    /**
     * For each block from getBlocks, uploads its content as an attachment named from the prefix
     * and index, records its id and name in the map, and replaces every occurrence of the block
     * text with an include. A block whose upload returns null stays in the text and does not use
     * up an index, so the next block takes that index.
     */
    public String formatCodeBlocks(final String namePrefix, final String value) {
        final List<String> codes = XrayCloudCodeBlockUtils.getBlocks(value);
        int index = 0;
        String content = value;
        for (final String code : codes) {
            final Attachment attachment = AttachmentUtils.codeToAttachment(
                    testCase, testCaseService, logger,
                    XrayCloudCodeBlockUtils.getCodeContent(code),
                    namePrefix, index
            );
            if (attachment == null) {
                continue;
            }
            final TestCaseAttachment tcAttachment = new TestCaseAttachment();
            tcAttachment.setId(attachment.getId());
            tcAttachment.setName(attachment.getName());
            attachments.put(attachment.getName(), tcAttachment);
            content = content.replace(code, AttachmentUtils.getAttachmentInclude(attachment));
            index++;
        }
        return content;
    }

    /**
     * Holds the test case and the services used for uploads and table attachments; the attachments
     * map starts empty for each converter.
     */
    public XrayCloudScenarioConverter(
            final TestCase testCase,
            final XrayCloudOperations operations,
            final TestCaseService testCaseService,
            final TestCaseScenarioService scenarioService,
            final MigrationLogger logger
    ) {
        this.testCase = testCase;
        this.operations = operations;
        this.testCaseService = testCaseService;
        this.scenarioService = scenarioService;
        this.logger = logger;
    }
}
