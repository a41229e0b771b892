/*
 * Declares how executors and RxJava schedulers are supplied, with a release method; the companion
 * singleton creates sessions.
 */
package com.pritezo.wearkit.prototb.internal;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.ExecutorService;

public interface ExecutorProvider {

    ExecutorService getIoExecutor();

    ExecutorService getComputeExecutor();

    Scheduler getIoScheduler();

    Scheduler getMainScheduler();

    void release();

    ExecutorProvider.Companion COMPANION = ExecutorProvider.Companion.INSTANCE;

    public static final class Companion {

        public static final Companion INSTANCE = new Companion();

        /**
         * Returns a new InternalStorage on every call, so two calls never hand back the same
         * object.
         */
        public final InternalStorage createSession() {
            return new InternalStorage();
        }
    }
}
