/*
 * Replaces backslash, slash, : * ? " < > | and control characters with "_", then trims; null,
 * blank, "." or ".." give "attachment", and "a/b.txt" gives "a_b.txt".
 */
package io.qameta.to.tom.util;

import org.apache.commons.lang3.StringUtils;

public final class FileUtils {

    private static final String DEFAULT_NAME = "attachment";

    private FileUtils() {
    }

    public static String cleanUpFileName(final String fileName) {
        final String name = StringUtils.trim(StringUtils.defaultString(fileName)
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"));
        return StringUtils.isBlank(name) || ".".equals(name) || "..".equals(name) ? DEFAULT_NAME : name;
    }
}
