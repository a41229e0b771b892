/*
 * Declares what a session supplies: IO and compute executors, main and IO RxJava schedulers, and a
 * release() call. The shared FACTORY constant points at the single factory instance that hands out
 * sessions.
 */
package com.pritezo.fitcloud.sdk.internal;

import io.reactivex.rxjava3.core.Scheduler;

import java.util.concurrent.ExecutorService;

public interface SdkResources {

    SdkResourcesFactory FACTORY = SdkResourcesFactory.instance;

    ExecutorService getIoExecutor();

    ExecutorService getComputeExecutor();

    Scheduler getMainScheduler();

    Scheduler getIoScheduler();

    void release();

    public final class SdkResourcesFactory {
        public static final SdkResourcesFactory instance = new SdkResourcesFactory();

        /**
         * Returns a new SdkSession on every call; nothing is cached here, so each caller holds its
         * own session.
         */
        public final SdkSession createSession() {
            return new SdkSession();
        }
    }
}
