/*
 * Null-tolerant stream helpers that filter, convert and collect collection elements. Most helpers
 * start from safeStream, so a null or empty source gives an empty result instead of an exception.
 * Null elements are dropped before the predicate and converter run. The overloads without a
 * predicate delegate with an always-true predicate. extractAssociation pairs list elements by
 * index and expands each right-hand collection into several pairs.
 */
package io.qameta.to.tom.util;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public final class ConvertUtils {

    /**
     * Throwing here keeps the class uninstantiable even when the constructor is reached through
     * reflection.
     */
    private ConvertUtils() {
        throw new IllegalStateException("Do not instance");
    }

    /**
     * Returns the first non-null argument, so (null, "a", "b") gives "a"; with no arguments or
     * only nulls the result is empty.
     */
    @SafeVarargs
    public static <T> Optional<T> firstNonNullSafe(final T... items) {
        return Stream.of(items)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Nulls are removed before the predicate is applied, so the predicate never receives null.
     */
    public static <T> Optional<T> firstFilteredSafe(final Collection<T> source,
                                                    final Predicate<? super T> predicate) {
        return safeStream(source)
                .filter(Objects::nonNull)
                .filter(predicate)
                .findFirst();
    }

    public static <T, R> List<R> convertList(final Collection<T> source,
                                             final Function<T, R> converter) {
        return convertList(source, t -> true, converter);
    }

    /**
     * The converter runs only on non-null elements that pass the predicate, and null converter
     * results are dropped, so the list holds no nulls; e.g. [1, null, 2] with x -> x > 1 and
     * String::valueOf gives ["2"].
     */
    public static <T, R> List<R> convertList(final Collection<T> source,
                                             final Predicate<? super T> predicate,
                                             final Function<T, R> converter) {
        return safeStream(source)
                .filter(Objects::nonNull)
                .filter(predicate)
                .map(converter)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static <T, R> List<R> convertConcatLists(final Collection<T> source1,
                                                    final Collection<T> source2,
                                                    final Function<T, R> converter) {
        return convertConcatLists(source1, source2, t -> true, converter);
    }

    /**
     * Elements of source1 come before those of source2, and a null source contributes nothing.
     * Stream.toList returns an unmodifiable list, so callers cannot add to the result.
     */
    public static <T, R> List<R> convertConcatLists(final Collection<T> source1,
                                                    final Collection<T> source2,
                                                    final Predicate<? super T> predicate,
                                                    final Function<T, R> converter) {
        return Stream.concat(safeStream(source1), safeStream(source2))
                .filter(Objects::nonNull)
                .filter(predicate)
                .map(converter)
                .filter(Objects::nonNull)
                .toList();
    }

    public static <T, R> Set<R> convertSet(final Collection<T> source,
                                           final Function<T, R> converter) {
        return convertSet(source, t -> true, converter);
    }

    /**
     * Unlike convertList, converter results are not filtered for null here. Equal results collapse
     * into one entry.
     */
    public static <T, R> Set<R> convertSet(final Collection<T> source,
                                           final Predicate<? super T> predicate,
                                           final Function<T, R> converter) {
        return safeStream(source)
                .filter(Objects::nonNull)
                .filter(predicate)
                .map(converter)
                .collect(Collectors.toSet());
    }

    /**
     * Central null guard for the helpers above; a new stream is returned on each call.
     */
    public static <T> Stream<T> safeStream(final Collection<T> collection) {
        return Objects.isNull(collection) || collection.isEmpty()
                ? Stream.empty()
                : collection.stream();
    }

    /**
     * Преобразует два массива в ассоциацию строго по индексам.
     *
     * @param <T> тип левой части ассоциации
     * @param <S> тип правой части ассоциации до преобразования
     * @param <R> тип правой части ассоциации после преобразования
     *
     * @return список ассоциаций
     *
     * @throws IndexOutOfBoundsException если source короче left
     */
    public static <T, S, R> List<Pair<T, R>> extractAssociation(
            final List<T> left,
            final List<S> source,
            final Function<S, ? extends Collection<R>> sourceToRight) {
        // Only left's indices are iterated, so extra source entries are ignored. For example, left
        // [a, b] and source [s1, s2], where s1 maps to [x, y] and s2 to null, gives [(a, x), (a,
        // y)]. A null or empty right collection adds no pairs for its index.
        return IntStream.range(0, left.size())
                .boxed()
                .flatMap(i -> {
                    final T l = left.get(i);
                    final S s = source.get(i);
                    return safeStream(sourceToRight.apply(s))
                            .map(r -> Pair.of(l, r));
                })
                .toList();
    }
}
