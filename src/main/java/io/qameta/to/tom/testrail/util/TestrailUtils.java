/*
 * Helpers for case-view URLs, attachment ids found in text, and the section hierarchy. getSections
 * climbs from a case's section through parent ids using getSection and returns the chain ordered
 * from root to leaf.
 */
package io.qameta.to.tom.testrail.util;

import io.qameta.to.tom.testrail.dto.TestRailCase;
import io.qameta.to.tom.testrail.dto.TestRailSection;
import io.qameta.to.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TestrailUtils {

    /**
     * Captures the digits after attachments/get/ in image markup, so
     * "![](index.php?/attachments/get/7)" yields "7".
     */
    private static final String ATTACHMENT_ID_PATTERN = "!\\[]\\(index\\.php\\?/attachments/get/(\\d+)";

    private TestrailUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static String getUrl(final String endpoint, final int id) {
        return String.format("%sindex.php?/cases/view/%d", endpoint, id);
    }

    public static List<String> getAttachmentIds(final String content) {
        final Pattern pattern = Pattern.compile(ATTACHMENT_ID_PATTERN);
        final Matcher matcher = pattern.matcher(content);
        final List<String> attachmentIds = new ArrayList<>();
        while (matcher.find()) {
            attachmentIds.add(matcher.group(1));
        }
        // Ids come back in order of appearance, and duplicates are kept.
        return attachmentIds;
    }

    /**
     * Returns the highest depth plus one; for example, depths 0, 1 and 2 give 3. An empty list
     * throws UnsupportedOperationException.
     */
    public static int maxSectionDepth(final List<TestRailSection> sections) {
        return sections.stream()
                .map(TestRailSection::getDepth)
                .max(Integer::compareTo)
                .map(i -> i + 1)
                .orElseThrow(() -> new UnsupportedOperationException("Can not find max section depth"));
    }

    public static List<TestRailSection> getSections(final TestRailCase testCase,
                                                    final List<TestRailSection> sections) {
        final List<TestRailSection> result = new ArrayList<>();
        // The case's own section comes first, and each loop step adds its parent until a section
        // with a null parent is reached.
        TestRailSection section = getSection(testCase.getSectionId(), sections);
        result.add(section);
        while (Objects.nonNull(section.getParentId())) {
            section = getSection(section.getParentId(), sections);
            result.add(section);
        }
        // Reversal puts the top-level section first and the case's own section last.
        Collections.reverse(result);
        return result;
    }

    public static TestRailSection getSection(final int sectionId,
                                             final List<TestRailSection> sections) {
        return StreamUtils.requireEntry(sections, s -> s.getId() == sectionId);
    }
}
