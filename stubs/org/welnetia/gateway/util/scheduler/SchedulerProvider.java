/*
 * Stand-in for the host gateway's SchedulerProvider: one single-threaded scheduler per name.
 */
package org.welnetia.gateway.util.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SchedulerProvider {

    private final Map<String, ScheduledExecutorService> schedulers = new ConcurrentHashMap<>();

    public ScheduledExecutorService getScheduler(String name, boolean daemon) {
        return schedulers.computeIfAbsent(name, n -> Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, n);
            thread.setDaemon(daemon);
            return thread;
        }));
    }
}
