/*
 * Keeps tasks by taskId. cancelTask removes a task before cancelling it, so repeat calls do
 * nothing. Registering an existing id replaces the old task without cancelling it.
 */
package com.daltenix.eyeEar.helpers.task

import java.util.concurrent.ConcurrentHashMap

class TaskRegistry {

    private val tasks = ConcurrentHashMap<String, BaseTask>()

    fun register(task: BaseTask) {
        tasks[task.taskId] = task
    }

    fun cancelTask(taskId: String) {
        tasks.remove(taskId)?.cancel()
    }

    fun getTask(taskId: String): BaseTask? = tasks[taskId]
}
