package com.daltenix.eyeEar.interfaces

/**
 * Single-method callback. data may be null, so implementations must handle that case.
 */
interface ISimpleCallback {
    /**
     * 成功回调
     * @param data 业务数据
     */
    fun onSuccess(data: String?)
}
