/*
 * Static helpers over Azure test data: getSuites walks parent links upward from one suite and
 * returns the chain root-first, convertSuites flattens a suite tree depth-first into one list,
 * isOldApi checks the configured API version prefix, and getTestCasesRelations keeps only
 * relations whose type appears in the config.
 */
package io.qameta.to.tom.azure.util;

import io.qameta.to.tom.azure.AzureConfig;
import io.qameta.to.tom.azure.dto.AzureRelation;
import io.qameta.to.tom.azure.dto.AzureTestSuite;
import io.qameta.to.tom.util.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class AzureUtils {

    private AzureUtils() {
    }

    public static List<AzureTestSuite> getSuites(
            final int suiteId,
            final List<AzureTestSuite> suites
    ) {
        // A negative id or no suites gives an empty, immutable list instead of a lookup.
        if (suiteId < 0 || CollectionUtils.isEmpty(suites)) {
            return List.of();
        }
        final List<AzureTestSuite> result = new ArrayList<>();

        AzureTestSuite suite = getSuite(suiteId, suites);
        result.add(suite);

        // Each parent id is looked up again in suites, so every ancestor must be in that list, not
        // just the starting suite.
        while (Objects.nonNull(suite.getParentSuite())) {
            suite = getSuite(suite.getParentSuite().getId(), suites);
            result.add(suite);
        }
        // Suites are collected leaf-to-root, so reversing gives root-first: suite 7 with parent 3
        // under root 1 returns [1, 3, 7].
        Collections.reverse(result);
        return result;
    }

    private static AzureTestSuite getSuite(
            final int suiteId,
            final List<AzureTestSuite> suites
    ) {
        return StreamUtils.requireEntry(suites, s -> s.getId() == suiteId);
    }

    /**
     * Pre-order flattening puts each suite before its children, so a tree 1 -> (2 -> 4), 3 becomes
     * [1, 2, 4, 3].
     */
    public static List<AzureTestSuite> convertSuites(final List<AzureTestSuite> treeSuites) {
        if (CollectionUtils.isEmpty(treeSuites)) {
            return Collections.emptyList();
        }
        final List<AzureTestSuite> suites = new ArrayList<>();
        for (final AzureTestSuite suite : treeSuites) {
            suites.add(suite);
            if (CollectionUtils.isNotEmpty(suite.getChildren())) {
                suites.addAll(convertSuites(suite.getChildren()));
            }
        }
        return suites;
    }

    public static boolean isOldApi(final AzureConfig config) {
        // Versions beginning with 1.0 or 2.0, such as "2.0-preview", count as old; a null version
        // yields false.
        return StringUtils.startsWithAny(config.getApiVersion(), "1.0", "2.0");
    }

    public static List<AzureRelation> getTestCasesRelations(
            final AzureConfig config,
            final List<AzureRelation> relations
    ) {
        if (CollectionUtils.isEmpty(relations)) {
            return List.of();
        }
        return relations.stream()
                .filter(r -> config.getRelTypes().contains(r.getRel()))
                .toList();
    }
}
