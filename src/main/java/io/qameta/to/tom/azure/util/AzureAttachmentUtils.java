/*
 * Finds Azure work item attachments in two places, HTML img tags and work item relations, and
 * downloads their content through AzureOperations. Img tags found in content are parsed again one
 * at a time for their id and alt file name, which are passed with a fetcher to AttachmentUtils.
 * Relations are first narrowed to attached files, then turned into AttachmentMigration records
 * whose id later drives the download for shared steps or test cases.
 */
package io.qameta.to.tom.azure.util;

import io.qameta.to.tom.azure.AzureOperations;
import io.qameta.to.tom.azure.dto.AzureRelation;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class AzureAttachmentUtils {

    /**
     * Matches a whole img tag whose src contains /_apis/wit/attachments/ followed by an id and a
     * non-empty query string, with alt appearing after src. The named groups are link, url, id and
     * fileName, so a tag with alt before src, or with no query after the id, is not matched.
     */
    private static final String ATTACHMENT_ID_PATTERN = "(?<link><img[^>]+"
            + "src=\\\"(?<url>[^\">]+/_apis/wit/attachments/(?<id>[^\">?]+)\\?[^\">]+)\\\"[^>]+"
            + "alt=\\\"(?<fileName>[^\">]+)\\\">)";

    private AzureAttachmentUtils() {
    }

    public static List<String> getAttachmentLinks(final String content) {
        // Null or blank content yields an empty list without compiling the pattern.
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(content);
        final List<String> attachmentLinks = new ArrayList<>();

        while (matcher.find()) {
            attachmentLinks.add(matcher.group("link"));
        }
        // Repeats of the same full tag text are dropped, keeping the first-seen order, and the
        // returned list is unmodifiable.
        return attachmentLinks.stream()
                .distinct()
                .toList();
    }

    /**
     * Returns the id group of the first matching tag, or null if none matches. For example, a src
     * ending in /_apis/wit/attachments/abc?fileName=x gives abc.
     */
    public static String getAttachmentId(final String link) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("id");
        }
        return null;
    }

    public static String getAttachmentFileName(final String link) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return matcher.group("fileName");
        }
        return null;
    }

    public static Attachment getAttachment(
            final AzureOperations operations,
            final TestCase testCase,
            final TestCaseService testCaseService,
            final String link,
            final boolean useIdInFilename
    ) {
        final String id = getAttachmentId(link);
        // Without an id nothing is downloaded and null is returned, so callers must accept a null
        // attachment.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // The content is fetched by id through operations, and the file name comes from the alt
        // attribute of the same tag.
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                testCase,
                testCaseService,
                id,
                getAttachmentFileName(link),
                useIdInFilename
        );
    }

    public static SharedStepAttachment getAttachment(
            final AzureOperations operations,
            final SharedStep sharedStep,
            final SharedStepScenarioService scenarioService,
            final AttachmentMigration am,
            final boolean useIdInFilename
    ) {
        // The fetcher receives the AttachmentMigration and downloads by its id, as set by
        // convertAttachment.
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getAttachmentContent(a.getId()),
                sharedStep,
                scenarioService,
                am,
                useIdInFilename
        );
    }

    public static TestCaseAttachment getAttachment(
            final AzureOperations operations,
            final TestCase tc,
            final TestCaseScenarioService scenarioService,
            final AttachmentMigration am,
            final boolean useIdInFilename
    ) {
        return AttachmentUtils.getAttachmentWithId(
                a -> operations.getAttachmentContent(a.getId()),
                tc,
                scenarioService,
                am,
                useIdInFilename
        );
    }

    public static AttachmentMigration convertAttachment(final AzureRelation relation) {
        // The id is the last path segment of the relation URL, so a URL ending in /attachments/abc
        // gives abc.
        final String id = StringUtils.substringAfterLast(relation.getUrl(), "/");
        return new AttachmentMigration()
                .setId(id)
                .setFilename(relation.getAttributes().getName())
                .setUrl(relation.getUrl());
    }

    public static List<AzureRelation> getAttachmentRelations(final List<AzureRelation> relations) {
        // Null or empty input gives an empty list. Otherwise only relations whose rel is exactly
        // AttachedFile are kept, in their original order, and a null rel is dropped.
        if (CollectionUtils.isEmpty(relations)) {
            return Collections.emptyList();
        }
        return relations.stream()
                .filter(r -> "AttachedFile".equals(r.getRel()))
                .toList();
    }
}
