/*
 * Finds markdown links to case-view pages under a given endpoint and extracts the whole link, its
 * label, or the case id from them. Every method substitutes the endpoint into LINK_PATTERN and
 * compiles a new Pattern on each call.
 */
package io.qameta.to.tom.testrail.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TestRailLinksUtils {

    private static final String LINK_PATTERN = "(?<link>\\[(?<name>.*?)]\\((?<url>%sindex\\.php\\?/cases/" +
            "view/(?<caseId>[0-9]*))\\))";

    private TestRailLinksUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String getLinkPattern(final String endpoint) {
        return String.format(LINK_PATTERN, endpoint);
    }

    public static List<String> getLinks(final String endpoint, final String content) {
        final Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        final Matcher matcher = pattern.matcher(content);
        final List<String> links = new ArrayList<>();
        while (matcher.find()) {
            links.add(matcher.group("link"));
        }
        // distinct drops repeated links and keeps the order of their first occurrences.
        return links.stream().distinct().collect(Collectors.toList());
    }

    public static String getName(final String endpoint, final String link) {
        final Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        final Matcher matcher = pattern.matcher(link);
        // Only the first match in the text counts; null means the text holds no matching link.
        if (matcher.find()) {
            return matcher.group("name");
        }
        return null;
    }

    public static String getCaseId(final String endpoint, final String link) {
        final Pattern pattern = Pattern.compile(getLinkPattern(endpoint));
        final Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("caseId");
        }
        return null;
    }
}
