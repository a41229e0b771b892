/*
 * Only onSuccess must be implemented; failures are ignored unless onFail is overridden.
 */
package com.daltenix.ctc.interfaces

interface ISimpleCallback {
    fun onSuccess(data: String)

    fun onFail(code: Int, error: String) {}
}
