package io.qameta.to.tom.util;

public final class StringUtils {

    private StringUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Removes trailing line separator characters at the end of string.
     *
     * @param text to clear
     * @return string without trailing new line.
     */
    public static String removeTrailingEmptyLine(final String text) {
        // The second argument is a set of characters, not a suffix, so every trailing run of them
        // goes. For example, "\r\n" strips any mix of \r and \n, including several blank lines.
        return org.apache.commons.lang3.StringUtils.stripEnd(text, System.lineSeparator());
    }

    /**
     * Remove a path separator from url end.
     *
     * @param url to check.
     * @return url without end of url path separator.
     */
    public static String removeEndingPathSeparator(final String url) {
        return org.apache.commons.lang3.StringUtils.stripEnd(org.apache.commons.lang3.StringUtils.stripToNull(url),
                "/");
    }

}
