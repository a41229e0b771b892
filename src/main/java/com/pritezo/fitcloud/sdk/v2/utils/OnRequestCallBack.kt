/*
 * Receives the outcome of HttpClientUtil.post, either the response text or an error description.
 */
package com.pritezo.fitcloud.sdk.v2.utils

interface OnRequestCallBack {
    fun onSuccess(json: String)
    fun onError(errorMsg: String)
}
