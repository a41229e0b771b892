package com.pritezo.wearkit.base.operation.internal

import com.pritezo.wearkit.base.operation.Operation
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.atomic.AtomicLong

/**
 * A task holding an [operation] and the emitter that receives its results.
 */
internal class OperationTask<T : Any>(
    val operation: Operation<T>,
    val resultEmitter: ObservableEmitter<T>,
) : Comparable<OperationTask<*>> {

    companion object {
        /**
         * Shared by all tasks, so the sequence order holds across every task instance.
         */
        private val nextSequence = AtomicLong(0)

        private fun <T : Any> runOperation(
            task: OperationTask<T>,
            semaphore: Semaphore,
            subscribeScheduler: Scheduler,
        ) {
            // Disposal of the operation's subscription also runs on subscribeScheduler.
            task.operation.run(semaphore)
                .unsubscribeOn(subscribeScheduler)
                .subscribe(ResultObserver(task))
        }
    }

    /**
     * The sequence is used to resolve the order of tasks whose operations compare as equal.
     */
    private val sequenceNumber: Long = nextSequence.getAndIncrement()

    override fun compareTo(other: OperationTask<*>): Int {
        val compare = operation.compareTo(other.operation)
        // Never returns 0 for distinct operations that compare equal, so tasks of equal priority
        // run in creation order. A task compared with itself still yields 0.
        return if ((compare == 0 && other.operation !== operation)) {
            //lowest sequence number first
            if (sequenceNumber < other.sequenceNumber) -1 else 1
        } else compare
    }

    /**
     * Runs the operation on [subscribeScheduler], or only releases [semaphore] if the result emitter is already disposed.
     */
    fun execute(semaphore: Semaphore, subscribeScheduler: Scheduler) {
        // The operation is skipped, but the semaphore is still released so it is not left held by
        // a task that never runs.
        if (resultEmitter.isDisposed) {
            OperationLogger.logger.log(operation)
            // The emitter is disposed, so the operation is not run; only the semaphore is released.
            semaphore.release()
            return
        }
        subscribeScheduler.scheduleDirect { runOperation(this, semaphore, subscribeScheduler) }
    }
}
