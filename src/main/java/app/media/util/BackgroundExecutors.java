/*
 * Builds single-thread executors whose worker runs at Android background priority. Each worker
 * exits after 15 idle seconds, so an idle pool holds no thread. Tasks run one at a time in
 * submission order.
 */
package app.media.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutors {
    public static ExecutorService createExecutor() {
        // Integer.MAX_VALUE makes the queue effectively unbounded, so submissions are not turned
        // away for lack of room.
        return createExecutor(Integer.MAX_VALUE);
    }

    public static ExecutorService createExecutor(int queueCapacity) {
        // Core and maximum size are both 1, so extra tasks wait in the queue. Once a bounded queue
        // is full, the default policy rejects new tasks with RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(queueCapacity), new ThreadFactory() {
            final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

            @Override
            public Thread newThread(final Runnable runnable) {
                return defaultFactory.newThread(new Runnable() {
                    @Override
                    public void run() {
                        // Priority is set inside the new thread because setThreadPriority applies
                        // to the calling thread.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        runnable.run();
                    }
                });
            }
        });
        // Without this the single core thread would stay alive forever despite the 15-second
        // keep-alive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
