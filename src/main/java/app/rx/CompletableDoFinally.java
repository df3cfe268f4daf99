/*
 * Wraps a Completable so that an Action runs after the downstream has received onComplete or
 * onError, or after disposal, whichever comes first. DoFinallyObserver sits between source and
 * downstream and hands itself to the downstream as its Disposable. It uses its own AtomicInteger
 * value as a 0-to-1 flag so the action runs only once.
 */
package app.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicInteger;

public final class CompletableDoFinally extends Completable {
    public final CompletableSource source;
    public final Action onFinally;

    public CompletableDoFinally(CompletableSource source, Action onFinally) {
        this.source = source;
        this.onFinally = onFinally;
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {
        source.subscribe(new DoFinallyObserver(observer, onFinally));
    }

    /**
     * Extending AtomicInteger gives the run-once flag without a separate field; 0 means the action
     * has not run.
     */
    public static final class DoFinallyObserver extends AtomicInteger implements CompletableObserver, Disposable {

        public final Action onFinally;
        public final CompletableObserver downstream;
        public Disposable upstream;

        public DoFinallyObserver(CompletableObserver downstream, Action onFinally) {
            this.downstream = downstream;
            this.onFinally = onFinally;
        }

        @Override
        public void onSubscribe(Disposable s) {
            // validate accepts only the first subscription; a second one is disposed and reported
            // rather than replacing upstream.
            if (DisposableHelper.validate(upstream, s)) {
                this.upstream = s;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onComplete() {
            // The downstream gets the event before the action runs, so the action sees the
            // terminal signal already handled.
            downstream.onComplete();
            runOnce();
        }

        @Override
        public void onError(Throwable t) {
            downstream.onError(t);
            runOnce();
        }

        @Override
        public void dispose() {
            // Upstream is cancelled before the action runs; if a terminal event already ran it,
            // runOnce does nothing more.
            upstream.dispose();
            runOnce();
        }

        @Override
        public boolean isDisposed() {
            return upstream.isDisposed();
        }

        // Runs the finally action at most once, whichever terminal event comes first.
        public void runOnce() {
            if (compareAndSet(0, 1)) {
                try {
                    onFinally.run();
                } catch (Throwable ex) {
                    // Fatal errors are rethrown; any other failure goes to the global handler,
                    // because the stream has already ended and cannot carry it.
                    Exceptions.throwIfFatal(ex);
                    RxJavaPlugins.onError(ex);
                }
            }
        }
    }

}
