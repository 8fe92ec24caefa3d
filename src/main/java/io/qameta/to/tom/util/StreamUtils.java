package io.qameta.to.tom.util;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Stream convertations.
 */
public final class StreamUtils {

    private StreamUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * @param collection required collection.
     * @param test       test condition.
     * @return found first element in the collection.
     * @throws UnsupportedOperationException when not found.
     */
    public static <T> T requireEntry(final List<T> collection, final Predicate<T> test) {
        return findEntry(collection, test)
                .orElseThrow(() -> new UnsupportedOperationException("Can not find required element"));
    }

    /**
     * @param collection collection for find.
     * @param test       test.
     * @return Optional with found first element.
     */
    public static <T> Optional<T> findEntry(final List<T> collection, final Predicate<T> test) {
        return collection.stream()
                .filter(test)
                .findFirst();
    }

}
