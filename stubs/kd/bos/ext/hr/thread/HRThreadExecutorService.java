/*
 * Stand-in for the HR thread pool: runs each task on a worker thread that takes the passed request
 * and operation contexts as its own. awaitAll lets a caller wait for the work handed in so far.
 */
package kd.bos.ext.hr.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.hr.hrptmc.common.model.thread.RptThreadTaskType;

public final class HRThreadExecutorService {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "hr-worker");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> SUBMITTED = new CopyOnWriteArrayList<>();

    private HRThreadExecutorService() {
    }

    public static void execute(Runnable task, RptThreadTaskType taskType, RequestContext requestContext,
                               OperationContext operationContext) {
        SUBMITTED.add(POOL.submit(() -> {
            RequestContext.set(requestContext);
            OperationContext.set(operationContext);
            task.run();
        }));
    }

    public static void awaitAll() throws InterruptedException, ExecutionException {
        for (Future<?> future : SUBMITTED) {
            future.get();
            SUBMITTED.remove(future);
        }
    }
}
