/*
 * Rewrites attachment links inside a text value into markdown image references to attachments
 * stored under the test case. format is the Formatter entry point: it wraps formatUnsafe and turns
 * any exception into a MigrationException. formatUnsafe gets the links from Tm4jAttachmentUtils
 * and resolves each one to a TestCaseAttachment, using the operations, test case and scenario
 * service given to the constructor. It then substitutes that attachment's include text.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.exception.MigrationException;
import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.dto.TestCaseAttachment;
import io.qameta.to.tom.testops.services.TestCaseScenarioService;

import java.util.List;

public class Tm4jAttachmentFormatter implements Formatter {

    private final TestCase testCase;

    private final TestCaseScenarioService scenarioService;

    private final Tm4jOperations operations;

    @Override
    public String format(final String value) {
        // A null value passes through unchanged and needs no lookups.
        if (value == null) {
            return null;
        }
        try {
            return formatUnsafe(value);
        } catch (Exception e) {
            throw new MigrationException("Cannot format attachment", e);
        }
    }

    public String formatUnsafe(final String value) throws Exception {
        final List<String> links = Tm4jAttachmentUtils.getAttachmentLinks(value);
        String content = value;
        for (final String link : links) {
            final TestCaseAttachment attachment = Tm4jAttachmentUtils.getAttachment(operations, testCase,
                    scenarioService, link);
            // A link that resolves to no attachment is left in the text as written.
            if (attachment == null) {
                continue;
            }
            // String.replace swaps every occurrence of the link, not just the first.
            content = content.replace(link, getAttachmentInclude(attachment));
        }
        return content;
    }

    public String getAttachmentInclude(final TestCaseAttachment attachment) {
        // For example, attachment id 42 gives "![](/api/rs/testcase/attachment/42/content)".
        return String.format("![](/api/rs/testcase/attachment/%d/content)", attachment.getId());
    }

    public Tm4jAttachmentFormatter(final TestCase testCase,
                                   final TestCaseScenarioService scenarioService,
                                   final Tm4jOperations operations) {
        this.testCase = testCase;
        this.scenarioService = scenarioService;
        this.operations = operations;
    }
}
