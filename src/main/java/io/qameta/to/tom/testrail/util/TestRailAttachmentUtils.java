/*
 * Finds TestRail attachment references embedded in text as Markdown images or HTML img tags, and
 * extracts their attachment ids. It turns a TestRail attachment record into an
 * AttachmentMigration. It resolves a referenced id to an attachment on the target side. The
 * getAttachment overloads first look for an already migrated attachment whose id or mapping id
 * equals the link's id. If none is found, they fetch the content through TestRailOperations and
 * create the attachment with a JPG file name built from the id.
 */
package io.qameta.to.tom.testrail.util;

import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.SharedStep;
import io.qameta.to.tom.testops.dto.SharedStepAttachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.services.SharedStepScenarioService;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.testrail.TestRailOperations;
import io.qameta.to.tom.testrail.dto.TestRailAttachment;
import io.qameta.to.tom.util.AttachmentUtils;
import io.qameta.to.tom.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TestRailAttachmentUtils {

    /**
     * Matches the attachment path and captures the id as letters, digits and hyphens, so
     * "index.php?/attachments/get/ab-12" yields id "ab-12".
     */
    private static final String ATTACHMENT_URL = "index\\.php\\?/attachments/get/(?<id>[a-zA-Z0-9-]+)";
    /**
     * Group "link" spans the whole Markdown image, for example "![shot](
     * index.php?/attachments/get/123 )". Text may come before and after the path inside the
     * parentheses, and spaces are allowed just inside them.
     */
    private static final Pattern MARKDOWN_ATTACHMENT_PATTERN = Pattern
            .compile("(?<link>!\\[.*?]\\(\\s*[^)\\s]*?" + ATTACHMENT_URL + "[^)\\s]*\\s*\\))");

    /**
     * Case-insensitive match of a whole img tag whose src or quoted value contains the attachment
     * path. The lookbehind stops "src" from matching when it follows a hyphen or word character,
     * so a data-src attribute is not taken as the source.
     */
    private static final Pattern HTML_ATTACHMENT_PATTERN = Pattern
            .compile("(?<link><img[^>]*?(?<![-\\w])src\\s*=\\s*[\"'][^\"']*?" + ATTACHMENT_URL
                    + "[^\"']*[\"'][^>]*>)", Pattern.CASE_INSENSITIVE);

    /**
     * Order matters: links and ids are searched with the Markdown pattern first, then the HTML
     * one.
     */
    private static final List<Pattern> ATTACHMENT_PATTERNS
            = List.of(MARKDOWN_ATTACHMENT_PATTERN, HTML_ATTACHMENT_PATTERN);

    private TestRailAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Collects every Markdown match, then every HTML match, in the order found.
     */
    public static List<String> getAttachmentLinks(final String content) {
        final List<String> attachmentLinks = new ArrayList<>();
        for (final Pattern pattern : ATTACHMENT_PATTERNS) {
            final Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                attachmentLinks.add(matcher.group("link"));
            }
        }
        // distinct drops repeated link texts and keeps each text's first position, so the same
        // image written twice is handled once.
        return attachmentLinks
                .stream()
                .distinct()
                .toList();
    }

    /**
     * Tries each pattern on the link and returns the id from the first match, or null when neither
     * pattern matches.
     */
    public static String getAttachmentId(final String link) {
        for (final Pattern pattern : ATTACHMENT_PATTERNS) {
            final Matcher matcher = pattern.matcher(link);
            if (matcher.find()) {
                return matcher.group("id");
            }
        }
        return null;
    }

    public static AttachmentMigration convertAttachment(final TestRailAttachment testrailAttachment) {
        String id;
        try {
            // Parsing and reprinting normalizes a numeric data id, so "0042" becomes "42". A
            // non-numeric or null data id throws NumberFormatException and falls back to the
            // record's own id.
            id = Integer.toString(Integer.parseInt(testrailAttachment.getDataId()));
        } catch (NumberFormatException e) {
            id = testrailAttachment.getId();
        }
        // Uses the trimmed filename when it is not blank, else the name, else a JPG file name
        // derived from the id. The fallback argument to orElse is built even when unused.
        final String fileName = Optional.ofNullable(StringUtils.trimToNull(testrailAttachment.getFilename()))
                .or(() -> Optional.ofNullable(testrailAttachment.getName()))
                .orElse(AttachmentUtils.getAttachmentFileNameAsJpg(id));
        return new AttachmentMigration()
                .setId(id)
                .setMappingId(testrailAttachment.getCassandraFileId())
                .setFilename(FileUtils.cleanUpFileName(fileName));
    }

    /**
     * Resolves a test case attachment link against already migrated attachments before creating a
     * new one. A link without a readable id gives null.
     */
    public static TestCaseAttachment getAttachment(
            final TestRailOperations operations,
            final TestCase testCase,
            final TestCaseScenarioService scenarioService,
            final String link,
            final String postfix,
            final Map<AttachmentMigration, Attachment> attachmentMap) {
        final String id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // The first entry whose key id or mapping id equals the link id and whose value is not
        // null is copied into a TestCaseAttachment. With several matches, which one wins follows
        // the map's iteration order. With no match, the content is fetched by id and attached
        // through the scenario service under a JPG name that carries the postfix.
        return attachmentMap
                .entrySet().stream()
                .filter(e -> StringUtils.equals(id, e.getKey().getId())
                        || StringUtils.equals(id, e.getKey().getMappingId()))
                .map(Map.Entry::getValue)
                .filter(Objects::nonNull)
                .map(a -> new TestCaseAttachment()
                        .setId(a.getId())
                        .setName(a.getName())
                        .setMissed(a.getMissed())
                        .setEntity(a.getEntity())
                        .setContentType(a.getContentType())
                        .setContentLength(a.getContentLength())
                )
                .findFirst()
                .orElseGet(() -> AttachmentUtils.getAttachmentWithId(
                        operations::getAttachmentContent,
                        testCase,
                        scenarioService,
                        id,
                        AttachmentUtils.getAttachmentFileNameAsJpg(id, postfix)
                ));
    }

    /**
     * Shared steps have no lookup of migrated attachments, so every link with an id is fetched and
     * created anew.
     */
    public static SharedStepAttachment getAttachment(
            final TestRailOperations operations,
            final SharedStep sharedStep,
            final SharedStepScenarioService scenarioService,
            final String link,
            final String postfix) {
        final String id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                sharedStep,
                scenarioService,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id, postfix)
        );
    }

    /**
     * Resolves a link through the migration list. A match is created via the overload below.
     * Otherwise the content is fetched by the link's id and saved under a JPG name with no
     * postfix.
     */
    public static Attachment getAttachment(
            final TestRailOperations operations,
            final TestCase testCase,
            final TestCaseService testCaseService,
            final String link,
            final List<AttachmentMigration> attachmentMigrations) throws Exception {
        final String id = getAttachmentId(link);
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return AttachmentUtils
                .getAttachmentMigration(attachmentMigrations,
                        a -> Objects.equals(id, a.getId()) || Objects.equals(id, a.getMappingId()))
                .map(am -> getAttachment(operations, testCase, testCaseService, am))
                .orElseGet(() -> AttachmentUtils.getAttachmentWithId(
                        operations::getAttachmentContent,
                        testCase,
                        testCaseService,
                        id,
                        AttachmentUtils.getAttachmentFileNameAsJpg(id)
                ));
    }

    /**
     * Fetches the content by the migration's id, which the converted data id or fallback id
     * supplies, then creates the attachment for the test case.
     */
    public static Attachment getAttachment(
            final TestRailOperations operations,
            final TestCase testCase,
            final TestCaseService testCaseService,
            final AttachmentMigration attachment) {
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getAttachmentContent(a.getId()),
                testCase,
                testCaseService,
                attachment
        );
    }
}
