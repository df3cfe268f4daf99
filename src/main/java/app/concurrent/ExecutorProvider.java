package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executors the app runs its background work on.
 */
public interface ExecutorProvider {
    /**
     * The factory makes the thread; the provider may ignore the config.
     */
    ExecutorService newSingleThreadExecutor(ThreadFactory factory, ExecutorConfig config);
}
