/*
 * Rewrites attachment links inside a text value into inline image markup that points at
 * attachments already stored for the test case. format handles null and turns any failure of
 * formatUnsafe into a MigrationException. formatUnsafe gets the links from TestRailAttachmentUtils
 * and resolves each one to an Attachment through the injected operations, test case, service and
 * migration list. It then replaces each resolved link with the markup built by
 * getAttachmentInclude.
 */
package io.qameta.to.tom.testrail.formatter;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.testrail.TestRailOperations;
import io.qameta.to.tom.testrail.util.TestRailAttachmentUtils;

import java.util.List;

public class TestRailAttachmentFormatter implements Formatter {

    private final List<AttachmentMigration> attachmentMigrations;
    private final TestCase testCase;
    private final TestRailOperations testRailOperations;
    private final TestCaseService testCaseService;
    private final MigrationLogger logger;

    @Override
    public String format(final String value) {
        // A null value passes through as null, so absent fields need no special handling by
        // callers.
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            // format declares no checked exceptions, so every failure, checked or not, is wrapped
            // here with the cause kept.
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(final String value) throws Exception {
        final List<String> links = TestRailAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        for (final String link : links) {
            final Attachment attachment = TestRailAttachmentUtils.getAttachment(
                    testRailOperations,
                    testCase,
                    testCaseService,
                    link,
                    attachmentMigrations
            );
            // An unresolved link is logged and left in the text unchanged, and the remaining links
            // are still processed.
            if (attachment == null) {
                logger.warn("Cannot get an attachment content for %s%n.", link);
                continue;
            }
            // String.replace swaps every literal occurrence of the link, so repeated copies of one
            // link are all rewritten in one pass.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(final Attachment attachment) {
        // For an attachment with id 42 this yields "![](/api/rs/testcase/attachment/42/content)".
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }

    public TestRailAttachmentFormatter(final List<AttachmentMigration> attachmentMigrations,
                                       final TestCase testCase,
                                       final TestRailOperations testRailOperations,
                                       final TestCaseService testCaseService,
                                       final MigrationLogger logger) {
        this.attachmentMigrations = attachmentMigrations;
        this.testCase = testCase;
        this.testRailOperations = testRailOperations;
        this.testCaseService = testCaseService;
        this.logger = logger;
    }
}
