package app.rx;

public final class CompletableFromRunnable extends oa.b_2 {

    public final Runnable runnable;

    public CompletableFromRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void f(oa.c_2 observer) {
        ra.c_2 d = ra.d_2.b();
        // The handle goes to the observer before run(), so the observer can dispose during the
        // work. The d() checks then stop delivery.
        observer.b(d);
        try {
            runnable.run();
        } catch (Throwable e) {
            sa.a_2.b(e);
            // Once disposed, the error is not given to the observer and goes to gb.a_2.p instead.
            if (!d.d()) {
                observer.a(e);
            } else {
                gb.a_2.p(e);
            }
            return;
        }
        if (!d.d()) {
            observer.onComplete();
        }
    }
}
