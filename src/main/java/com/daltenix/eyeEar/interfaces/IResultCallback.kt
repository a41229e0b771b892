package com.daltenix.eyeEar.interfaces

/** Result of a chat request: each reply (or streamed line) goes to onSuccess, a failure to onFail. */
interface IResultCallback {
    fun onSuccess(json: String?)

    fun onFail(code: Int?, error: String?)
}
