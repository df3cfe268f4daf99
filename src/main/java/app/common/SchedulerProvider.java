package app.common;

import app.computation.ComputationSchedulers;
import app.reactive.Scheduler;
import app.schedulers.Schedulers;

/**
 * Single place to get schedulers, so callers do not depend on the scheduler classes directly.
 */
public class SchedulerProvider {

    public static Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public static Scheduler getMainScheduler() {
        return Schedulers.main();
    }

    public static Scheduler getComputationScheduler() {
        return ComputationSchedulers.get();
    }
}
