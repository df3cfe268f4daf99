/*
 * Moves delivery of a Completable's terminal event onto a given Scheduler. ObserveOnObserver is
 * both the downstream's Disposable and the Runnable that gets scheduled. onComplete or onError
 * schedules it, and run forwards the event. Its AtomicReference first holds the upstream
 * disposable and is then switched to the scheduled task's, so dispose cancels whichever one is
 * current.
 */
package app.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Scheduler;

public final class CompletableObserveOn extends Completable {

    public final CompletableSource source;

    public final Scheduler scheduler;

    public CompletableObserveOn(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(CompletableObserver observer) {
        source.subscribe(new ObserveOnObserver(observer, scheduler));
    }

    public static final class ObserveOnObserver
                extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {


        public final CompletableObserver downstream;

        public final Scheduler scheduler;

        /**
         * Set on the source's thread before scheduling and read in run on the scheduler's thread;
         * null at run time means completion.
         */
        public Throwable error;

        public ObserveOnObserver(CompletableObserver downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onComplete() {
            // replace swaps in the scheduled task without disposing the finished upstream; if the
            // observer was already disposed, the new task is disposed at once and nothing is
            // delivered.
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable e) {
            // Stored before scheduling, so run finds it when it executes.
            error = e;
            DisposableHelper.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce keeps only the first upstream; a later one is disposed and reported, and the
            // downstream is not subscribed again.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        // Delivers the stored terminal event on the scheduler's thread.
        @Override
        public void run() {
            Throwable e = error;
            if (e != null) {
                // The field is cleared before delivery, so the observer keeps no reference to the
                // error after it is passed on.
                error = null;
                downstream.onError(e);
            } else {
                downstream.onComplete();
            }
        }
    }

}
