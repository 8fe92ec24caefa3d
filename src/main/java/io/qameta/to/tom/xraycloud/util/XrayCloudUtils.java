/*
 * Finds Markdown image links whose target is a relative attachment-image REST path ending in a
 * numeric id. getAttachmentLinks gathers the whole link text of each match, and getAttachmentId
 * reads the id from the first match in the string it is given, returning null when nothing
 * matches.
 */
package io.qameta.to.tom.xraycloud.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudUtils {

    private static final String ATTACHMENT_ID_PATTERN = "(?<link>!\\[.*?]\\(../rest/tests/1.0/attachment/image/(?<id>\\d+)\\))";

    private XrayCloudUtils() {
    }

    public static List<String> getAttachmentLinks(final String content) {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(content);
        List<String> attachmentLinks = new ArrayList<>();
        while (matcher.find()) {
            attachmentLinks.add(matcher.group("link"));
        }
        // Repeated links are kept once, in the order first found; blank content returns an empty
        // list before any matching is done.
        return attachmentLinks.stream().distinct().collect(Collectors.toList());
    }

    public static String getAttachmentId(final String link) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(link);
        if (matcher.find()) {
            return matcher.group("id");
        }
        return null;
    }
}
