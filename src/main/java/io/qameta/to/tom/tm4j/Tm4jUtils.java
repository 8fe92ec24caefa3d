/*
 * Builds a project's test search query: the project key is formatted into the search template, and
 * a non-blank filter is appended after one space.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.Constants;

import static org.apache.commons.lang3.StringUtils.isBlank;

public final class Tm4jUtils {

    private Tm4jUtils() {
    }

    public static String getTestsQuery(final String projectKey,
                                       final String testFilter) {
        final String query = String.format(Constants.PROJECT_KEY_SEARCH, projectKey);
        if (isBlank(testFilter)) {
            return query;
        }
        return String.format("%s %s", query, testFilter);
    }
}
