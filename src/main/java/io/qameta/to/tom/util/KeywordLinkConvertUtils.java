/*
 * Rewrites keyword links in markdown into Allure test-case links: for each pattern match, the url
 * is looked up in the given map, and a found id lacking the migration tag prefix swaps the whole
 * match for a link built from the name, endpoint, project and numeric id.
 */
package io.qameta.to.tom.util;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.configuration.AllureConfig;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class KeywordLinkConvertUtils {

    // Ссылка вида [`"name"`](url) ... [Link to keyword](*.md)
    private static final String KEYWORD_LINK_PATTERN
            = "(?<link>[`\\s]*\\[`\"(?<name>.*)\"`]\\((?<url>.*)\\)[\\*\\.\\s\\n\\r]*\\[Link to keyword]\\(.*\\.md\\))";

    private KeywordLinkConvertUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String changeLink(final String tcName,
                                    final String text,
                                    final Map<String, String> testCasesLinks,
                                    final AllureConfig config) {

        final Pattern p = Pattern.compile(KEYWORD_LINK_PATTERN);
        final Matcher m = p.matcher(text);

        String newText = text;

        while (m.find()) {

            final String name = m.group("name");

            String url = m.group("url").trim();
            // Drops one trailing period so a url ending a sentence still matches its map key.
            if (url.endsWith(".")) {
                url = url.substring(0, url.length() - 1);
            }

            final String link = m.group("link");

            final String tcId = testCasesLinks.get(url);

            if (!StringUtils.isBlank(tcId) && !tcId.startsWith(config.getMigrationTagPrefix())) {
                final String newLink = String.format(Constants.ALLURE_TESTCASE_MD_LINK,
                        name, config.getEndpoint(), config.getProjectId(), Long.valueOf(tcId));
                // Matching runs on the unchanged input, so earlier replacements never shift later
                // matches.
                newText = newText.replace(link, newLink);
            }
        }

        return newText;
    }
}
