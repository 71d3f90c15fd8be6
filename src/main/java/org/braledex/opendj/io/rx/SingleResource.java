/*
 * Turns a SingleOnSubscribe callback into a Single whose emitter passes on at most one terminal
 * signal. subscribeActual hands the emitter to the observer and only then runs the source, so
 * anything the source throws becomes an error signal. The emitter stores the observer in itself,
 * and whichever terminal call first swaps it to null wins. Errors and disposal also dispose the
 * attached resource; success leaves it alone.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.internal.disposables.DisposableHelper;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Cancellable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A {@link Single} whose emitter disposes the attached resource when an error is signalled
 * or when the subscription is disposed.
 *
 * @param <T>
 *            the emitted type
 */
final class SingleResource<T> extends Single<T> {
    private final SingleOnSubscribe<T> source;

    SingleResource(SingleOnSubscribe<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> subscriber) {
        Emitter<T> emitter = new Emitter<>(subscriber);
        // The observer gets the emitter before the source runs, so it can dispose while the source
        // is still subscribing.
        subscriber.onSubscribe(emitter);
        try {
            source.subscribe(emitter);
        } catch (Throwable e) {
            // Fatal errors are rethrown. Anything else goes to onError, which hands it to
            // RxJavaPlugins if the emitter has already terminated.
            Exceptions.throwIfFatal(e);
            emitter.onError(e);
        }
    }

    private static final class Emitter<T> extends AtomicReference<SingleObserver<? super T>>
            implements SingleEmitter<T>, Disposable {
        private final AtomicReference<Disposable> disposable = new AtomicReference<>();

        private Emitter(SingleObserver<? super T> s) {
            set(s);
        }

        @Override
        public void onSuccess(T t) {
            if (t == null) {
                onError(new NullPointerException("onSuccess called with null"));
                return;
            }

            // getAndSet(null) lets only the first terminal call reach the observer. The attached
            // disposable is not disposed here.
            SingleObserver<? super T> s = getAndSet(null);
            if (s != null) {
                s.onSuccess(t);
            }
        }

        @Override
        public void onError(Throwable t) {
            if (!tryOnError(t)) {
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public boolean tryOnError(Throwable t) {
            SingleObserver<? super T> s = getAndSet(null);
            if (s == null) {
                return false;
            }
            // The resource is released before the observer sees the error.
            DisposableHelper.dispose(disposable);
            s.onError(t != null ? t : new NullPointerException("onError called with null"));
            return true;
        }

        @Override
        public void setDisposable(Disposable d) {
            // DisposableHelper.set disposes the replaced disposable, and disposes the new one at
            // once if the emitter is already disposed.
            DisposableHelper.set(disposable, d);
        }

        @Override
        public void setCancellable(Cancellable c) {
            if (c != null) {
                setDisposable(Disposable.fromAction(c::cancel));
            } else {
                setDisposable(null);
            }
        }

        /**
         * The observer is cleared before the resource is disposed, so isDisposed reports true and
         * later signals are dropped.
         */
        @Override
        public void dispose() {
            set(null);
            DisposableHelper.dispose(disposable);
        }

        @Override
        public boolean isDisposed() {
            // A null observer means the emitter has either terminated or been disposed.
            return get() == null;
        }
    }
}
