package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import oa.q_2;

public final class CompletableObserveOn extends oa.b_2 {

    public final oa.d_2 source;

    public final q_2 scheduler;

    public CompletableObserveOn(oa.d_2 source, q_2 scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void f(oa.c_2 observer) {
        source.a(new ObserveOnObserver(observer, scheduler));
    }

    public static final class ObserveOnObserver
                extends AtomicReference<ra.c_2>
            implements oa.c_2, ra.c_2, Runnable {


        public final oa.c_2 downstream;

        public final q_2 scheduler;

        public Throwable error;

        public ObserveOnObserver(oa.c_2 downstream, q_2 scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onComplete() {
            // Nothing is delivered here. This observer schedules itself and keeps the returned
            // handle in this reference so dispose can cancel it.
            ua.b_2.c(this, scheduler.b(this));
        }

        @Override
        public void a(Throwable e) {
            // Must be stored before scheduling so run() sees the error.
            error = e;
            ua.b_2.c(this, scheduler.b(this));
        }

        @Override
        public void dispose() {
            ua.b_2.a(this);
        }

        @Override
        public boolean d() {
            return ua.b_2.b(get());
        }

        @Override
        public void b(ra.c_2 d) {
            // Downstream gets this wrapper, so its dispose also cancels a pending scheduled
            // delivery.
            if (ua.b_2.g(this, d)) {
                downstream.b(this);
            }
        }

        // Delivers the stored terminal event on the scheduler's thread.
        @Override
        public void run() {
            Throwable e = error;
            if (e != null) {
                // Cleared before delivery so the stored throwable is not kept after run().
                error = null;
                downstream.a(e);
            } else {
                downstream.onComplete();
            }
        }
    }

}
