package org.braledex.opendj.ldap;

import static org.braledex.util.Closeables.closeSilently;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.Closeable;

import org.reactivestreams.Publisher;

/**
 * Methods using a resource for the time of a reactive operation.
 */
final class Utils {

    /** Prevent instantiation. */
    private Utils() {
    }

    /**
     * Returns the values which the provided function gives with the resource, closing the resource once they end
     * or are cancelled.
     *
     * @param <R>
     *            The type of the resource.
     * @param <T>
     *            The type of the values.
     * @param resource
     *            Gives the resource.
     * @param function
     *            Gives the values with the resource.
     * @return The values.
     */
    static <R extends Closeable, T> Flowable<T> tryWith(final Single<R> resource,
            final Function<? super R, ? extends Publisher<? extends T>> function) {
        return resource.flatMapPublisher(r -> Flowable.<T>fromPublisher(function.apply(r))
                                                      .doFinally(() -> closeSilently(r)));
    }

    /**
     * Returns the value which the provided function gives with the resource, closing the resource once it ends or
     * is disposed.
     *
     * @param <R>
     *            The type of the resource.
     * @param <T>
     *            The type of the value.
     * @param resource
     *            Gives the resource.
     * @param function
     *            Gives the value with the resource.
     * @return The value.
     */
    static <R extends Closeable, T> Single<T> tryWithSingle(final Single<R> resource,
            final Function<? super R, ? extends SingleSource<? extends T>> function) {
        return resource.flatMap(r -> Single.wrap(function.apply(r))
                                           .<T>map(value -> value)
                                           .doFinally(() -> closeSilently(r)));
    }
}
