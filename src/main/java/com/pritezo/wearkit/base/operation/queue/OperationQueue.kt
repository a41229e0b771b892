package com.pritezo.wearkit.base.operation.queue

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.base.operation.internal.OperationTask
import com.pritezo.wearkit.base.operation.internal.Semaphore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import timber.log.Timber
import java.util.concurrent.ExecutorService
import java.util.concurrent.PriorityBlockingQueue

/**
 * Runs the operations of one link one at a time, by priority and then in order: the next starts
 * when the running one releases its semaphore.
 */
interface OperationQueue {

    /** Queues [operation]; it runs when subscribed, and leaves the queue when disposed before. */
    fun <T> queue(operation: Operation<T>): Observable<T>

    /** Stops the queue: waiting and later operations fail with [exception]. */
    fun terminate(exception: BleException)

    companion object {
        /**
         * A queue whose worker runs on [executor]; operations are subscribed on [scheduler].
         */
        @JvmStatic
        fun newInstance(tag: String, executor: ExecutorService, scheduler: Scheduler): OperationQueue {
            return OperationQueueImpl(tag, executor, scheduler)
        }
    }
}

private class OperationQueueImpl(
    private val tag: String,
    executor: ExecutorService,
    scheduler: Scheduler,
) : OperationQueue {

    private val tasks = PriorityBlockingQueue<OperationTask<*>>()
    private val runScheduler: Scheduler = scheduler

    @Volatile
    private var terminatedWith: BleException? = null

    private val worker = executor.submit {
        try {
            while (!Thread.currentThread().isInterrupted) {
                val task = tasks.take()
                val semaphore = Semaphore()
                task.execute(semaphore, runScheduler)
                semaphore.awaitRelease()
            }
        } catch (e: InterruptedException) {
            Timber.tag(tag).i("operation queue stopped")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> queue(operation: Operation<T>): Observable<T> {
        return Observable.create { emitter ->
            terminatedWith?.let {
                emitter.tryOnError(it)
                return@create
            }
            val task = OperationTask(operation as Operation<Any>, emitter as ObservableEmitter<Any>)
            emitter.setCancellable { tasks.remove(task) }
            tasks.add(task)
            terminatedWith?.let {
                if (tasks.remove(task)) emitter.tryOnError(it)
            }
        }
    }

    override fun terminate(exception: BleException) {
        terminatedWith = exception
        worker.cancel(true)
        while (true) {
            val task = tasks.poll() ?: break
            task.resultEmitter.tryOnError(exception)
        }
    }
}
