package com.dramerix.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared pool for work that must not run on the main thread.
 */
public class ThreadPoolProxyFactory {
    /**
     * Cached pool: a new thread is made for a task when none is idle, so tasks never wait in a
     * queue.
     */
    private static final ExecutorService normalThreadPool = Executors.newCachedThreadPool();

    public static ExecutorService getNormalThreadPoolProxy() {
        return normalThreadPool;
    }
}
