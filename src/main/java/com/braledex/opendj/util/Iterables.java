package com.braledex.opendj.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiPredicate;

/**
 * Methods for iterables.
 */
public final class Iterables {

    /** Prevent instantiation. */
    private Iterables() {
    }

    /**
     * Returns a view of the values of the provided iterable which pass the provided predicate. Removing a value
     * through its iterator removes it from the provided iterable.
     *
     * @param <M>
     *            The type of the values.
     * @param <P>
     *            The type of the predicate's parameter.
     * @param iterable
     *            The iterable to filter.
     * @param predicate
     *            The predicate, which receives each value and the provided parameter.
     * @param parameter
     *            The parameter passed to the predicate.
     * @return The filtered view.
     */
    public static <M, P> Iterable<M> filteredIterable(final Iterable<M> iterable,
            final BiPredicate<? super M, ? super P> predicate, final P parameter) {
        return () -> new Iterator<M>() {
            private final Iterator<M> iterator = iterable.iterator();
            private M next;
            private boolean hasNext;

            @Override
            public boolean hasNext() {
                while (!hasNext && iterator.hasNext()) {
                    next = iterator.next();
                    hasNext = predicate.test(next, parameter);
                }
                return hasNext;
            }

            @Override
            public M next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                hasNext = false;
                return next;
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }
}
