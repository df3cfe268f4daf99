package app.rx;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes the source's events to the observer and runs onFinally once afterwards, on completion, on
 * error or on dispose.
 */
public final class CompletableDoFinally extends oa.b_2 {
    public final oa.d_2 source;
    public final ta.a_2 onFinally;

    public CompletableDoFinally(oa.d_2 source, ta.a_2 onFinally) {
        this.source = source;
        this.onFinally = onFinally;
    }

    @Override
    public void f(oa.c_2 observer) {
        source.a(new DoFinallyObserver(observer, onFinally));
    }

    /**
     * The AtomicInteger value is the once-flag: 0 until onFinally has run, then 1.
     */
    public static final class DoFinallyObserver extends AtomicInteger implements oa.c_2, ra.c_2 {

        public final ta.a_2 onFinally;
        public final oa.c_2 downstream;
        public ra.c_2 upstream;

        public DoFinallyObserver(oa.c_2 downstream, ta.a_2 onFinally) {
            this.downstream = downstream;
            this.onFinally = onFinally;
        }

        @Override
        public void b(ra.c_2 s) {
            if (ua.b_2.h(upstream, s)) {
                this.upstream = s;
                downstream.b(this);
            }
        }

        @Override
        public void onComplete() {
            // Downstream is notified before the finally action runs.
            downstream.onComplete();
            runOnce();
        }

        @Override
        public void a(Throwable t) {
            downstream.a(t);
            runOnce();
        }

        @Override
        public void dispose() {
            // If a terminal event already ran the action, runOnce does nothing here.
            upstream.dispose();
            runOnce();
        }

        @Override
        public boolean d() {
            return upstream.d();
        }

        // Runs the finally action at most once, whichever terminal event comes first.
        public void runOnce() {
            if (compareAndSet(0, 1)) {
                try {
                    onFinally.run();
                } catch (Throwable ex) {
                    // Failures in onFinally never reach downstream, which has already had its
                    // terminal call.
                    sa.a_2.b(ex);
                    gb.a_2.p(ex);
                }
            }
        }
    }

}
