/*
 * Runs queued tasks on one daemon thread. submit appends to a concurrent deque, and a fixed-delay
 * job drains it in FIFO order each second.
 */
package com.garridor.migration.infrastructure.common;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Schedules {

    private static final Deque<Runnable> tasks = new ConcurrentLinkedDeque<>();

    private static final ScheduledExecutorService executor;

    static {
        executor = Executors.newScheduledThreadPool(1, r -> {
            Thread thread = new Thread(r);
            thread.setName("全局定时调度任务");
            thread.setDaemon(true);
            return thread;
        });
        // The delay counts from the end of each drain, so slow tasks postpone the next pass; tasks
        // added mid-drain run in the same pass.
        executor.scheduleWithFixedDelay(() -> {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (Throwable e) {
                    log.error("全局定时调度任务执行失败", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public static void submit(Runnable runnable) {
        tasks.addLast(runnable);
    }
}
