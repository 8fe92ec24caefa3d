/*
 * Finds markdown image links to attachments in test content, extracts each link's numeric
 * attachment id, and turns ids or migration records into test case or shared step attachments.
 * Every getAttachment overload passes AttachmentUtils a loader that calls
 * Tm4jOperations.getAttachmentContent with the id parsed as a Long. AttachmentUtils then builds
 * the result. The overloads that take a link go through getAttachmentId first.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.util.AttachmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("all")
public final class Tm4jAttachmentUtils {

    /**
     * Matches markdown such as ![x](../rest/tests/1.0/attachment/image/42). Group link captures
     * the whole markdown text and group id captures the digits, here 42. The lazy alt-text match
     * stops at the first closing bracket.
     */
    private static final String ATTACHMENT_ID_PATTERN = "(?<link>!\\[.*?]\\(../rest/tests/1.0/attachment/image/(?<id>\\d+)\\))";

    private Tm4jAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Returns each matching link once, in first-seen order, because distinct keeps the first
     * occurrence. Blank or null content returns an immutable empty list without compiling the
     * pattern. Links that differ only in alt text both stay, since the whole markdown text is
     * compared.
     */
    public static List<String> getAttachmentLinks(final String content) {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(content);
        final List<String> attachmentLinks = new ArrayList<>();
        while (matcher.find()) {
            attachmentLinks.add(matcher.group("link"));
        }
        return attachmentLinks.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Yields the digits of the first match, or null when the link does not match. The loop body
     * returns on its first pass, so later matches are ignored.
     */
    public static String getAttachmentId(final String link) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(link);
        while (matcher.find()) {
            return matcher.group("id");
        }
        return null;
    }

    /**
     * This variant uses the plain TestCaseService. The loader reads the id from the record at
     * download time, so that id must parse as a long.
     */
    public static Attachment getAttachment(final Tm4jOperations operations,
                                           final TestCase testCase,
                                           final TestCaseService testCaseService,
                                           final AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                (item) -> operations.getAttachmentContent(Long.valueOf(item.getId())),
                testCase,
                testCaseService,
                attachment
        );
    }

    /**
     * If a migration record has the link's id, it goes to the TestCaseScenarioService overload
     * below. Otherwise the attachment is downloaded by the raw id and named by
     * getAttachmentFileNameAsJpg. Returns null when the link yields no id.
     */
    public static TestCaseAttachment getAttachment(final List<AttachmentMigration> attachmentMigrations,
                                               final Tm4jOperations operations,
                                               final TestCase tc,
                                               final TestCaseScenarioService service,
                                               final String link) {
        final String id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return AttachmentUtils.getAttachmentMigration(attachmentMigrations, (am) -> id.equals(am.getId()))
                .map(am -> getAttachment(operations, tc, service, am))
                .orElseGet(() ->
                        AttachmentUtils.getAttachmentWithId(
                                (attachmentId) -> operations.getAttachmentContent(Long.valueOf(attachmentId)),
                                tc,
                                service,
                                id,
                                AttachmentUtils.getAttachmentFileNameAsJpg(id)
                        )
                );
    }

    public static SharedStepAttachment getAttachment(final Tm4jOperations operations,
                                                     final SharedStep sharedStep,
                                                     final SharedStepScenarioService service,
                                                     final String link) {
        // Shared step links are never checked against migration records. The id always goes
        // straight to a download named as a jpg.
        final String id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                (attachmentId) -> operations.getAttachmentContent(Long.valueOf(attachmentId)),
                sharedStep,
                service,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id)
        );
    }

    public static TestCaseAttachment getAttachment(final Tm4jOperations operations,
                                               final TestCase testCase,
                                               final TestCaseScenarioService scenarioService,
                                               final AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                (item) -> operations.getAttachmentContent(Long.valueOf(item.getId())),
                testCase,
                scenarioService,
                attachment
        );
    }

    public static SharedStepAttachment getAttachment(final Tm4jOperations operations,
                                                     final SharedStep ss,
                                                     final SharedStepScenarioService scenarioService,
                                                     final AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                (item) -> operations.getAttachmentContent(Long.valueOf(item.getId())),
                ss,
                scenarioService,
                attachment
        );
    }

    /**
     * Wraps the parsed id in a new AttachmentMigration with no other fields set, so the
     * record-based helper handles it.
     */
    public static TestCaseAttachment getAttachment(final Tm4jOperations operations,
                                               final TestCase testCase,
                                               final TestCaseScenarioService scenarioService,
                                               final String link) {
        final String id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                (item) -> operations.getAttachmentContent(Long.valueOf(item.getId())),
                testCase,
                scenarioService,
                new AttachmentMigration().setId(id)
        );
    }
}
