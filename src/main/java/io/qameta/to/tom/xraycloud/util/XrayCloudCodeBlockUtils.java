/*
 * Finds Jira wiki code and noformat blocks in text and pulls out their inner content. getBlocks
 * collects every code block and then every noformat block, each kind in match order, with
 * duplicates removed. getCodeContent takes one such block and returns the text between its tags.
 */
package io.qameta.to.tom.xraycloud.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudCodeBlockUtils {

    /**
     * The opening tag may carry lowercase letters and colons, as in {code:java}; the reluctant .+?
     * stops at the nearest closing {code}, so two blocks in a row match separately.
     */
    private static final String CODE_BLOCK_PATTERN = "(?<block>\\{code[:a-z]*\\}(?<code>.+?)\\{code\\})";
    private static final String NOFORMAT_BLOCK_PATTERN = "(?<block>\\{noformat\\}(?<code>.+?)\\{noformat\\})";
    private static final String CODE = "code";

    private XrayCloudCodeBlockUtils() {
    }

    public static List<String> getBlocks(final String content) {
        if (StringUtils.isBlank(content)) {
            return Collections.emptyList();
        }
        List<String> blocks = new ArrayList<>();
        blocks.addAll(getCodeBlocks(content, CODE_BLOCK_PATTERN));
        blocks.addAll(getCodeBlocks(content, NOFORMAT_BLOCK_PATTERN));
        // Removing duplicates across both kinds keeps the first occurrence, so a block that
        // appears twice in the content is listed once.
        return blocks.stream().distinct().collect(Collectors.toList());
    }

    private static List<String> getCodeBlocks(final String content, String patternString) {
        // DOTALL lets a block body span several lines.
        final Pattern pattern = Pattern.compile(patternString, Pattern.DOTALL
        );
        final Matcher matcher = pattern.matcher(content);
        List<String> blocks = new ArrayList<>();
        while (matcher.find()) {
            blocks.add(matcher.group("block"));
        }

        return blocks.stream().distinct().collect(Collectors.toList());
    }

    public static String getCodeContent(String block) {
        Pattern pattern = Pattern.compile(CODE_BLOCK_PATTERN,
                Pattern.DOTALL);
        Matcher matcher = pattern.matcher(block);
        // The code pattern is tried before noformat, so a string holding both kinds yields the
        // first code body.
        if (matcher.find()) {
            return matcher.group(CODE);
        }

        pattern = Pattern.compile(NOFORMAT_BLOCK_PATTERN,
                Pattern.DOTALL);
        matcher = pattern.matcher(block);
        if (matcher.find()) {
            return matcher.group(CODE);
        }

        // Null means the string contains neither kind of block.
        return null;
    }
}
