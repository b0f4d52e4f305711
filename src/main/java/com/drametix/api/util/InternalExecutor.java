/*
 * A cached pool starts a new thread whenever none is idle and reuses idle ones, which stop after a
 * minute unused. The daemon threads do not keep the JVM alive, and all of them share one name.
 */
package com.drametix.api.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared pool. Every task starts at once on its own thread, so tasks that feed each other
 * (a pipe's writer and its reader) run side by side.
 */
public class InternalExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "DrametixSDK-worker");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
