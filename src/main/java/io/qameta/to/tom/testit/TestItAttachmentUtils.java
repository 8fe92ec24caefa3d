/*
 * Finds image references in markdown text and turns each one into an attachment owned by a test
 * case, a shared step or a scenario. Three regular expressions recognise old-API links, v2-API
 * links and inline PNG data URIs. getAttachmentLinks gathers every match, and each getAttachment
 * overload resolves one link in one of two ways: by decoding its embedded base64 bytes, or by
 * extracting its id and fetching the content through TestItOperations. Storage and file naming are
 * handed to AttachmentUtils.
 */
package io.qameta.to.tom.testit;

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
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class TestItAttachmentUtils {

    /**
     * The class holds only static helpers, and this constructor throws so the class is never
     * instantiated.
     */
    private TestItAttachmentUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Matches ![alt](/api/Attachments/<id>) with an optional query part; the whole link goes to
     * group link and the id, made of letters, digits and hyphens, goes to group id, so
     * ![x](/api/Attachments/ab-12) gives id ab-12.
     */
    private static final String ATTACHMENT_ID_PATTERN =
            "(?<link>!\\[.*?]\\(/api/Attachments/(?<id>[a-zA-Z0-9-]*)\\??[a-zA-Z0-9-=&;]*\\))";
    /**
     * Same shape as the old-API pattern, but under /api/v2/Attachments/.
     */
    private static final String ATTACHMENT_ID_V2_PATTERN =
            "(?<link>!\\[.*?]\\(/api/v2/Attachments/(?<id>[a-zA-Z0-9-]*)\\??[a-zA-Z0-9-=&;]*\\))";
    /**
     * Matches an inline ![alt](data:image/png;base64,<data>) image and puts the encoded data in
     * group base64; only PNG data URIs are recognised.
     */
    private static final String ATTACHMENT_BASE_64_PATTERN =
            "(?<link>!\\[.*?]\\(data:image/png;base64,(?<base64>[A-Za-z0-9+/=]*)\\))";
    private static final String GROUP_LINK = "link";

    private static final String GROUP_ID = "id";

    /**
     * Collects matches of the old, v2 and base64 patterns in that order, then drops repeated links
     * and keeps each first occurrence; null or blank content yields an empty list, and the
     * returned list is unmodifiable.
     */
    public static List<String> getAttachmentLinks(final String content) {
        if (StringUtils.isBlank(content)) {
            return List.of();
        }
        List<String> links = new ArrayList<>();
        checkAttachmentOldApi(links, content);
        checkAttachmentV2Api(links, content);
        checkAttachmentBase64String(links, content);
        return links.stream().distinct().toList();
    }

    private static void checkAttachmentOldApi(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(content);

        // Each find resumes after the previous match, so every non-overlapping link is added,
        // including repeats, which the caller removes.
        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    private static void checkAttachmentV2Api(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_V2_PATTERN);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    private static void checkAttachmentBase64String(List<String> links, String content) {
        Pattern pattern = Pattern.compile(ATTACHMENT_BASE_64_PATTERN);
        Matcher matcher = pattern.matcher(content);

        while (matcher.find()) {
            links.add(matcher.group(GROUP_LINK));
        }
    }

    /**
     * Tries the old-API pattern first, then the v2 pattern, and returns the id of the first match
     * anywhere in the string; returns null for base64 or unrecognised links.
     */
    public static String getAttachmentId(final String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        Matcher matcher = pattern.matcher(link);

        if (matcher.find()) {
            return matcher.group(GROUP_ID);
        } else {
            Pattern patternV2 = Pattern.compile(ATTACHMENT_ID_V2_PATTERN);
            Matcher matcherV2 = patternV2.matcher(link);
            if (matcherV2.find()) {
                return matcherV2.group(GROUP_ID);
            }
        }
        return null;
    }

    /**
     * Returns the encoded data of the first inline PNG image in the string, or null when there is
     * none.
     */
    public static String getAttachmentBase64String(final String link) {
        Pattern pattern = Pattern.compile(ATTACHMENT_BASE_64_PATTERN);
        Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("base64");
        }
        return null;
    }

    /**
     * An inline image is decoded and stored under a name-based (MD5, version 3) UUID of its bytes,
     * so identical images get the same name; any other link is resolved by its id, its content is
     * fetched through operations, and it is named with getAttachmentFileNameAsJpg.
     */
    public static Attachment getAttachment(
            final TestItOperations operations,
            final TestCase testCase,
            final TestCaseService testCaseService,
            final String link
    ) {
        String base64 = getAttachmentBase64String(link);
        // isNotBlank also sends a matched but empty data group to the id branch.
        if (StringUtils.isNotBlank(base64)) {
            // Throws IllegalArgumentException if the captured text has an invalid length or
            // padding, which the pattern does not check.
            byte[] content = Base64.getDecoder().decode(base64);
            return AttachmentUtils.getAttachmentFromBytes(
                    testCase,
                    testCaseService,
                    content,
                    UUID.nameUUIDFromBytes(content).toString()
            );
        }
        String id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                testCase,
                testCaseService,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id)
        );
    }

    /**
     * Resolves an attachment that is already described by giving AttachmentUtils a fetcher that
     * loads the content through operations by the attachment's own id.
     */
    public static Attachment getAttachment(
            final TestItOperations operations,
            final TestCase testCase,
            final TestCaseService testCaseService,
            final AttachmentMigration attachment
    ) {
        return AttachmentUtils.getAttachmentWithId(
                (a) -> operations.getAttachmentContent(a.getId()),
                testCase,
                testCaseService,
                attachment
        );
    }

    /**
     * Same resolution as the test-case overload, but the attachment is stored for a shared step
     * through its scenario service.
     */
    public static SharedStepAttachment getAttachment(
            final TestItOperations operations,
            final SharedStep sharedStep,
            final SharedStepScenarioService service,
            final String link
    ) {
        String base64 = getAttachmentBase64String(link);
        if (StringUtils.isNotBlank(base64)) {
            byte[] content = Base64.getDecoder().decode(base64);
            return AttachmentUtils.getAttachmentFromBytes(
                    sharedStep,
                    service,
                    content,
                    UUID.nameUUIDFromBytes(content).toString()
            );
        }
        String id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                sharedStep,
                service,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id)
        );
    }

    /**
     * Same resolution again, for a test case through its scenario service, and it returns a
     * TestCaseAttachment.
     */
    public static TestCaseAttachment getAttachment(
            final TestItOperations operations,
            final TestCase tc,
            final TestCaseScenarioService service,
            final String link
    ) {
        String base64 = getAttachmentBase64String(link);
        if (StringUtils.isNotBlank(base64)) {
            byte[] content = Base64.getDecoder().decode(base64);
            return AttachmentUtils.getAttachmentFromBytes(
                    tc,
                    service,
                    content,
                    UUID.nameUUIDFromBytes(content).toString()
            );
        }
        String id = getAttachmentId(link);
        return AttachmentUtils.getAttachmentWithId(
                operations::getAttachmentContent,
                tc,
                service,
                id,
                AttachmentUtils.getAttachmentFileNameAsJpg(id)
        );
    }

}
