/*
 * Static accessors for the RxJava io, computation and Android main-thread schedulers, so callers
 * get them from one place.
 */
package app.common;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulerProvider {

    public static Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public static Scheduler getMainScheduler() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler getComputationScheduler() {
        return Schedulers.computation();
    }
}
