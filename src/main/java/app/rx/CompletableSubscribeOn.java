package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import oa.q_2;

import ua.e_2;

public final class CompletableSubscribeOn extends oa.b_2 {

    public final oa.d_2 source;

    public final q_2 scheduler;

    public CompletableSubscribeOn(oa.d_2 source, q_2 scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void f(final oa.c_2 observer) {
        final SubscribeOnObserver parent = new SubscribeOnObserver(observer, source);
        // The observer gets the parent before the source is subscribed, so it can dispose early.
        observer.b(parent);
        ra.c_2 d = scheduler.b(parent);
        // The scheduled handle is kept in task so dispose can cancel the pending subscription.
        parent.task.a(d);
    }

    public static final class SubscribeOnObserver
            extends AtomicReference<ra.c_2>
            implements oa.c_2, ra.c_2, Runnable {


        public final oa.c_2 downstream;

        public final e_2 task;

        public final oa.d_2 source;

        public SubscribeOnObserver(oa.c_2 downstream, oa.d_2 source) {
            this.downstream = downstream;
            this.source = source;
            this.task = new e_2();
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void a(Throwable e) {
            downstream.a(e);
        }

        @Override
        public void dispose() {
            // Disposes both the upstream held in this reference and the scheduled subscription.
            ua.b_2.a(this);
            task.dispose();
        }

        @Override
        public boolean d() {
            return ua.b_2.b(get());
        }

        @Override
        public void b(ra.c_2 d) {
            // Only stored, not passed on; downstream already holds the parent.
            ua.b_2.g(this, d);
        }

        // Subscribes to the source on the scheduler's thread.
        @Override
        public void run() {
            source.a(this);
        }
    }

}
