/*
 * Maps each taxi order state to the integer code kept in value, from 1 for a confirmed order to 9
 * for an ended trip. Each entry's comment gives the text for that status.
 */
package com.pritezo.fitcloud.sdk.v2.model.special.taxi

enum class FcTaxiStatus(val value: Int) {

    /**
     * 1	订单已确认。正在联系司机为您服务。
     */
    ORDER_CONFIRM(1),

    /**
     * 2	正在呼叫司机。
     */
    PLACING_ORDER(2),

    /**
     * 3	没有司机服务。建议您重新发起呼叫或稍后再试。
     */
    NO_DRIVER(3),

    /**
     * 4	司机已接单，前往上车点中。
     */
    DRIVER_ACCEPTED(4),

    /**
     * 5 订单已取消
     */
    ORDER_CANCELLED(5),

    /**
     * 6	司机已到达上车点。司机正在等待排队中，请耐心等待。
     */
    ARRIVED(6),

    /**
     * 7	确认上车
     */
    IN_TRIP(7),

    /**
     * 8	确认上车后支付失败
     */
    PAYMENT_FAILED(8),

    /**
     * 9	行程结束
     */
    TRIP_ENDED(9);
}
