/*
 * Rewrites TestRail case links in a text into Markdown links to the matching Allure test cases.
 * format finds each link for the configured TestRail endpoint and derives its case id. It looks up
 * the migrated case by migration tag through the test case service, then substitutes a link built
 * from the Allure endpoint, project id and case id. Links with no migrated case stay as they are.
 */
package io.qameta.to.tom.testrail.formatter;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testops.dto.TestCase;
import io.qameta.to.tom.testops.services.TestCaseService;
import io.qameta.to.tom.testrail.util.TestRailLinksUtils;
import io.qameta.to.tom.util.MigrationUtils;

import java.util.List;

public class TestRailLinksFormatter implements Formatter {
    private final TestCaseService testCaseService;

    private final MigrationConfig config;

    private final MigrationLogger logger;

    public TestRailLinksFormatter(final TestCaseService testCaseService,
                                  final MigrationConfig config,
                                  final MigrationLogger logger) {
        this.testCaseService = testCaseService;
        this.config = config;
        this.logger = logger;
    }

    @Override
    public String format(final String value) {
        // Null passes straight through before any link search or lookup.
        if (value == null) {
            return null;
        }
        String newValue = value;
        final List<String> links = TestRailLinksUtils.getLinks(
                config.getTestrailConfig().getEndpoint(),
                value
        );
        // Each link is handled on its own: a missing case or a failed lookup skips only that link,
        // and the replacements build up in newValue.
        for (final String link : links) {
            final String caseId = TestRailLinksUtils.getCaseId(config.getTestrailConfig().getEndpoint(), link);
            try {
                final TestCase testCase = MigrationUtils.findTestCase(testCaseService,
                        config.getAllureConfig(), caseId);
                if (testCase == null) {
                    logger.debug("There is no testcase with tag: " +
                            MigrationUtils.migrationTag(config.getAllureConfig().getMigrationTagPrefix(), caseId));
                    continue;
                }
                final String name = TestRailLinksUtils.getName(config.getTestrailConfig().getEndpoint(), link);
                final String newLink = String.format(
                        Constants.ALLURE_TESTCASE_MD_LINK,
                        name,
                        config.getAllureConfig().getEndpoint(),
                        config.getAllureConfig().getProjectId(),
                        testCase.getId()
                );
                // String.replace swaps every occurrence of this exact link text, so a link
                // repeated in the text is rewritten in one pass.
                newValue = newValue.replace(link, newLink);
            } catch (Exception e) {
                // Any exception while resolving this link is logged and the loop goes on, leaving
                // the original link text in place.
                logger.warn("Cannot get testcase for link conversion", e);
            }
        }
        return newValue;
    }
}
