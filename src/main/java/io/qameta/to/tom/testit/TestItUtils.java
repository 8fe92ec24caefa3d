/*
 * Static helpers for resolving TestIt section hierarchies and building links to test cases.
 * getSections starts at a test case's section, looks up each parent id through getSection until a
 * section has no parent, and returns the chain with the root first.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.testit.dto.TestItSection;
import io.qameta.to.tom.testit.dto.TestItTestCase;
import io.qameta.to.tom.util.StreamUtils;
import io.qameta.to.tom.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TestItUtils {

    private TestItUtils() {

    }

    public static List<TestItSection> getSections(final TestItTestCase testCase,
                                                  final List<TestItSection> sections) {
        final List<TestItSection> result = new ArrayList<>();
        TestItSection section = getSection(testCase.getSectionId(), sections);
        result.add(section);
        while (Objects.nonNull(section.getParentId())) {
            section = getSection(section.getParentId(), sections);
            result.add(section);
        }
        // The walk collects leaf to root, so reversing turns a leaf C under B under A into [A, B,
        // C].
        Collections.reverse(result);
        return result;
    }

    public static TestItSection getSection(final String sectionId,
                                   final List<TestItSection> sections) {
        return StreamUtils.requireEntry(sections, s -> s.getId().equals(sectionId));
    }

    public static String getUrl(final String endpoint,
                                final Long projectId,
                                final Long id) {
        // Trimming the trailing slash keeps the path single-slashed: an endpoint ending in "/"
        // with project 5 and id 7 gives endpoint + "projects/5/tests/7".
        return String.format("%s/projects/%d/tests/%d", UrlUtils.removeEndingSlash(endpoint), projectId, id);
    }
}
