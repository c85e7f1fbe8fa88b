/*
 * Runs ContextTask instances one at a time on a single background thread. Each task receives the
 * Context captured at construction, and submit returns a Future for its value. Closing interrupts
 * the running task and drops any queued ones.
 */
package com.mellelor.android.mr.access;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

final class TaskExecutor implements AutoCloseable {

    private final class NamedThreadFactory implements ThreadFactory {
        private int count = 0;

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Threads are named PerformerThread-0, -1 and so on; a higher number appears only when
            // the executor replaces its thread.
            return new Thread(r, "PerformerThread-" + (count++));
        }
    }

    private final Context context;
    private ExecutorService executor;

    TaskExecutor(@NonNull final Context context) {
        this.context = Objects.requireNonNull(context);
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory());
    }

    <T> Future<T> submit(@NonNull final ContextTask<T> task) {
        Objects.requireNonNull(task);
        return executor.submit(new Callable<T>() {
            @Override
            public T call() {
                return task.perform(context);
            }
        });
    }

    @Override
    public void close() {
        // shutdownNow interrupts the running task and discards queued ones, whose Futures never
        // complete; any later submit is rejected.
        this.executor.shutdownNow();
    }
}
