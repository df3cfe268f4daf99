/*
 * Subscribes to a Completable on a given Scheduler while downstream events pass straight through
 * on whatever thread the source emits them. subscribeActual hands SubscribeOnObserver to the
 * downstream at once, then schedules it. Its run method subscribes to the source from the
 * scheduler's thread. It tracks two disposables: its AtomicReference holds the upstream, and task
 * holds the scheduled work.
 */
package app.rx;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Scheduler;

import io.reactivex.internal.disposables.SequentialDisposable;

public final class CompletableSubscribeOn extends Completable {

    public final CompletableSource source;

    public final Scheduler scheduler;

    public CompletableSubscribeOn(CompletableSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(final CompletableObserver observer) {
        final SubscribeOnObserver parent = new SubscribeOnObserver(observer, source);
        // The downstream gets its handle before scheduling, so it can dispose even before the
        // source is subscribed.
        observer.onSubscribe(parent);
        Disposable d = scheduler.scheduleDirect(parent);
        // If dispose already ran, the SequentialDisposable is in the disposed state and disposes d
        // at once, cancelling the pending subscription.
        parent.task.replace(d);
    }

    public static final class SubscribeOnObserver
            extends AtomicReference<Disposable>
            implements CompletableObserver, Disposable, Runnable {


        public final CompletableObserver downstream;

        public final SequentialDisposable task;

        public final CompletableSource source;

        public SubscribeOnObserver(CompletableObserver downstream, CompletableSource source) {
            this.downstream = downstream;
            this.source = source;
            this.task = new SequentialDisposable();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
            // Disposes the upstream and the pending schedule together, so the call works before,
            // during or after the scheduled run.
            task.dispose();
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed(get());
        }

        @Override
        public void onSubscribe(Disposable d) {
            // If dispose came first, the reference already holds the disposed marker, so setOnce
            // disposes the incoming upstream right away.
            DisposableHelper.setOnce(this, d);
        }

        // Subscribes to the source on the scheduler's thread.
        @Override
        public void run() {
            source.subscribe(this);
        }
    }

}
