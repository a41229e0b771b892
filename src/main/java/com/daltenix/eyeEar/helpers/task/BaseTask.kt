package com.daltenix.eyeEar.helpers.task

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BaseTask(val taskId: String){

    protected val job = Job()

    /**
     * Every coroutine launched in scope is a child of job, so cancel() stops all of them together.
     */
    val scope = CoroutineScope(Dispatchers.IO+job)

    // Runs the task's own hook first, then cancels everything started in its scope.
    fun cancel() {
        execute()
        job.cancel()
    }

    abstract fun execute()
}
