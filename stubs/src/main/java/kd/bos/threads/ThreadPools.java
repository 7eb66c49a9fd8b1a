// Stand-in for the host platform's thread pools: named JDK cached thread pools.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static ExecutorService newCachedExecutorService(String poolName) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, poolName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the task once with the caller's request context; that context is process-wide here, so it runs in the calling thread. */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task, String appId) {
        task.run();
    }
}
