/*
 * Rewrites Azure attachment links in a text value into includes that point at attachments of the
 * given test case. For each link it finds, it fetches the attachment through AzureAttachmentUtils
 * using the shared operations, test case, service and config. It then swaps the link for an image
 * include built from the attachment id.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.util.AzureAttachmentUtils;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureAttachmentFormatter implements Formatter {

    private static final Logger log = LoggerFactory.getLogger(AzureAttachmentFormatter.class);

    private final TestCase testCase;
    private final AzureOperations operations;
    private final TestCaseService testCaseService;
    private final MigrationConfig config;

    @Override
    public String format(String value) {
        // A null value passes through as null instead of being parsed.
        if (value == null) {
            return null;
        }
        // Any failure while fetching or rewriting is wrapped in a MigrationException, so callers
        // of format see a single exception type.
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(String value) {
        List<String> links = AzureAttachmentUtils.getAttachmentLinks(value);
        String content = value;

        for (String link : links) {
            Attachment attachment = AzureAttachmentUtils.getAttachment(operations, testCase, testCaseService, link,
                    config.getAllureConfig().isUseIdInFilename());

            // Links with no attachment are logged and kept unchanged in the text, so one missing
            // attachment does not stop the rest.
            if (attachment == null) {
                log.warn(String.format("Cannot get an attachment content for %s%n.", link));
                continue;
            }

            // String.replace swaps every literal occurrence of the link, so a link that repeats is
            // rewritten once for all its copies.
            content = content.replace(link, getAttachmentInclude(attachment));
        }

        return content;
    }

    public String getAttachmentInclude(Attachment attachment) {
        // For example, attachment id 42 yields "![](/api/rs/testcase/attachment/42/content)".
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }

    public AzureAttachmentFormatter(TestCase testCase, AzureOperations operations, TestCaseService testCaseService, MigrationConfig config) {
        this.testCase = testCase;
        this.operations = operations;
        this.testCaseService = testCaseService;
        this.config = config;
    }
}
