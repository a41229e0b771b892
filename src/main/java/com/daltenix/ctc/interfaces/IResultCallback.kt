/*
 * Like a success/fail callback, but the JSON, code and message may each be null.
 */
package com.daltenix.ctc.interfaces

interface IResultCallback {
    fun onSuccess(json: String?)

    fun onFail(code: Int?, error: String?)
}
