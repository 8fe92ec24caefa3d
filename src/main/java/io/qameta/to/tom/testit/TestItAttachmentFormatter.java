/*
 * Rewrites text so that each image reference it contains points at a test case attachment.
 * TestItAttachmentUtils finds the links, resolves each one into an Attachment for the given test
 * case, and every occurrence of the link is replaced with a markdown image that targets that
 * attachment's content path.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testops.dto.Attachment;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseService;

import java.util.List;

public class TestItAttachmentFormatter implements Formatter {

    private final TestCase testCase;

    private final TestItOperations testItOperations;

    private final TestCaseService testCaseService;

    public TestItAttachmentFormatter(
            final TestCase testCase,
            final TestItOperations testItOperations,
            final TestCaseService testCaseService
    ) {
        this.testItOperations = testItOperations;
        this.testCaseService = testCaseService;
        this.testCase = testCase;
    }

    @Override
    public String format(final String value) {
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String formatUnsafe(final String value) throws Exception {
        List<String> links = TestItAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        for (String link : links) {
            Attachment attachment = TestItAttachmentUtils.getAttachment(
                    testItOperations, testCase, testCaseService, link);
            // A link that cannot be resolved is logged and left in the text as it was; replace
            // substitutes every occurrence of a resolved link, and getAttachmentLinks already
            // removes repeats.
            if (attachment == null) {
                System.out.printf("Cannot get an attachment content for %s%n.", link);
                continue;
            }
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    /**
     * For example, an attachment with id 42 becomes ![](/api/rs/testcase/attachment/42/content).
     */
    public String getAttachmentInclude(final Attachment attachment) {
        return String.format(
                "![](/api/rs/testcase/attachment/%d/content)",
                attachment.getId()
        );
    }

}
