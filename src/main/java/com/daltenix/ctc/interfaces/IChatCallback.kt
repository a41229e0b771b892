/*
 * Receives a string result through onSuccess, or an error code and message through onFail.
 */
package com.daltenix.ctc.interfaces

interface IChatCallback {
    fun onSuccess(data: String)

    fun onFail(code: Int, error: String)
}
