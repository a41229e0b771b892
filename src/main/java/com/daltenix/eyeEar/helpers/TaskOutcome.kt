/*
 * Sealed result marking a task as finished normally or cancelled.
 */
package com.daltenix.eyeEar.helpers

/**
 * 任务完成结果，用于区分正常完成和主动取消
 */
sealed class TaskOutcome {
    object Completed : TaskOutcome()           // 任务自然完成
    object Cancelled : TaskOutcome()           // 被外部取消停止
}
