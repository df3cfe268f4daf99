/*
 * Holds a replaceable ExecutorProvider that defaults to one building fixed-size thread pools whose
 * idle threads time out. Because provider is volatile, a replacement set on one thread is seen by
 * getProvider on other threads.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorHolder {

    /**
     * 默认实现
     */
    public static final ExecutorProvider DEFAULT_PROVIDER = new DefaultExecutorProvider();

    /**
     * 外部自定义实现
     */
    public static volatile ExecutorProvider provider = DEFAULT_PROVIDER ;

    public static ExecutorProvider getProvider() {
        return provider;
    }



    public static class DefaultExecutorProvider implements ExecutorProvider {

        @Override
        public ExecutorService newSingleThreadExecutor(ThreadFactory factory, ExecutorConfig config) {
            // A pool of size 1 runs tasks one at a time in submission order.
            return newExecutor(1,factory, config);
        }

        public ExecutorService newExecutor(int size,ThreadFactory factory, ExecutorConfig config) {
            // Core and maximum size are equal, so the pool never grows beyond size. The unbounded
            // LinkedBlockingQueue queues extra tasks instead of rejecting them.
            ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                    size,
                    size,
                    60L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    factory);
            // Lets even core threads exit after 60 seconds idle, so an unused pool holds no
            // threads and starts new ones on the next task.
            poolExecutor.allowCoreThreadTimeOut(true);
            // The wrapper hides the ThreadPoolExecutor setters so callers cannot resize or
            // reconfigure the pool, though shutdown still works.
            return Executors.unconfigurableExecutorService(poolExecutor);
        }
    }

}
