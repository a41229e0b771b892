/*
 * Lists AI result codes with fixed integers: success is 200, while failures use 0 through 3.
 */
package com.pritezo.fitcloud.sdk.apis.ability.spec

enum class FcAiErrorCode(val code: Int) {
    //成功
    AI_ERROR_CODE_SUCCESS(200),
    //没有授权
    AI_ERROR_NOT_ALLOWS(0),
    //没有听清
    AI_ERROR_CODE_UNRECOGNIZED(1),
    //无网
    AI_ERROR_CODE_NO_NETWORK(2),
    //其他未知错误
    AI_ERROR_CODE_UNKNOWN(3);
}
