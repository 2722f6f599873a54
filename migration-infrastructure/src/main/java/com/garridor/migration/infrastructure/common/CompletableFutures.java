/*
 * Shared pool of 100 daemon threads, with helpers that submit runnables or suppliers to it as
 * CompletableFutures. Every helper routes through the same executor. The collection and varargs
 * forms fan out one future per task and join them with allOf.
 */
package com.garridor.migration.infrastructure.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class CompletableFutures {

    /**
     * Core and max size are both 100, so keep-alive never applies. The SynchronousQueue holds
     * nothing, so when all 100 threads are busy, CallerRunsPolicy runs the task on the submitting
     * thread instead of rejecting it.
     */
    private static final ThreadPoolExecutor executors;

    static {
        /** 全局线程池 */
        executors = new ThreadPoolExecutor(100, 100,
                0L, TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                new ThreadPoolExecutor.CallerRunsPolicy());
        executors.setThreadFactory(new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("Global-ThreadPool-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public static ThreadPoolExecutor getExecutors() {
        return executors;
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        return CompletableFuture.runAsync(runnable::run, executors);
    }

    public static CompletableFuture<Void> runAsync(Runnable... runnable) {
        return runAsync(Arrays.stream(runnable).collect(Collectors.toList()));
    }

    public static CompletableFuture<Void> runAsync(Collection<Runnable> runnables) {
        CompletableFuture<?>[] completeFutures = runnables.stream()
                .map(CompletableFutures::runAsync)
                .toArray(CompletableFuture[]::new);
        // Completes once every task finishes, and completes exceptionally if any task fails; an
        // empty collection gives an already completed future.
        return CompletableFuture.allOf(completeFutures);
    }

    /**
     * 异步执行供应商函数并返回结果。
     *
     * @param supplier 一个Supplier，代表用户定义的异步操作。
     * @param <T>      异步操作的返回类型。
     * @return 一个CompletableFuture，只有在supplier方法完成其计算并返回结果后，它才会完成。
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return CompletableFuture.supplyAsync(supplier::get, executors);
    }
}
