/*
 * Runtime exception for failed AI operations that carries an integer error code along with the
 * message and cause; the companion lists the known codes.
 */
package com.pritezo.aikit.exception

class AiOperationException(message: String? = null, cause: Throwable? = null, code: Int = ERR_UNKNOWN) : RuntimeException(message, cause) {

    /**
     * Holds ERR_UNKNOWN when the constructor gets no code, and isErrUnknown then reports true.
     */
    val errCode: Int = code

    val isErrUnknown: Boolean
        get() = errCode == ERR_UNKNOWN

    companion object {
        /**
         * 未知错误
         */
        const val ERR_UNKNOWN = Int.MIN_VALUE

        /**
         * 网络请求超时
         */
        const val ERR_NETWORK_SOCKET_TIMEOUT = -1001

        /**
         * Authorization错误
         */
        const val ERR_UNAUTHORIZED = -1002

        /**
         * 提交了空任务
         */
        const val ERR_EMPTY_REQUEST = 1000

        /**
         * 提交了重复任务
         */
        const val ERR_DUPLICATE_REQUEST = 1001

        /**
         * 额度不足
         */
        const val ERR_QUOTA_INSUFFICIENT = 4001

    }
}
