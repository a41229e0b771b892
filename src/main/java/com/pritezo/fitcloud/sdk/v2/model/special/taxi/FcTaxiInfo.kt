/*
 * Models a taxi ride's progress as a sealed set of states. Each state fixes its FcTaxiStatus and
 * flattens its fields through items() into numbered FcTaxiItem entries, each with a maxBytes
 * figure. States with no data are singleton objects that return an empty list. Data classes list
 * every constructor value in declaration order. Item type numbers restart at 1 in each state, so a
 * number only has meaning together with the status.
 */
package com.pritezo.fitcloud.sdk.v2.model.special.taxi

/**
 * Being sealed, every state is declared here, so a when over FcTaxiInfo can cover all of them
 * without an else branch.
 */
sealed class FcTaxiInfo {

    /** 状态 */
    abstract val status: FcTaxiStatus

    /** 状态包含的数据列表, internal, do not use! */
    internal abstract fun items(): List<FcTaxiItem>

    // -----------------------------------------------------------------------------------------

    /** 打车信息 无司机 No driver info */
    object NoDriver : FcTaxiInfo() {
        override val status = FcTaxiStatus.NO_DRIVER
        // No payload here: the status alone describes this state, so the item list is empty.
        override fun items(): List<FcTaxiItem> = emptyList()
    }

    /** 打车信息 确认订单 Confirm order info */
    data class OrderConfirm(
        val origin: String,
        val destination: String,
        val carType: String,
        val estimatedPrice: String,
        val estimatedPickupMinutes: String,
    ) : FcTaxiInfo() {
        override val status = FcTaxiStatus.ORDER_CONFIRM
        /**
         * Places and car type get larger limits (128 and 32) than the short price and minutes
         * values (12 each).
         */
        override fun items(): List<FcTaxiItem> = listOf(
            FcTaxiItem(1, origin, 128),
            FcTaxiItem(2, destination, 128),
            FcTaxiItem(3, carType, 32),
            FcTaxiItem(4, estimatedPrice, 12),
            FcTaxiItem(5, estimatedPickupMinutes, 12),
        )
    }

    /** 打车信息 下单中 Placing order info */
    object PlacingOrder : FcTaxiInfo() {
        override val status = FcTaxiStatus.PLACING_ORDER
        override fun items(): List<FcTaxiItem> = emptyList()
    }

    /** 打车信息 司机接单 Driver accepted order info */
    data class DriverAccepted(
        val carModel: String,
        val licensePlate: String,
        val driverName: String,
        val driverPhone: String,
        val pickupPoint: String,
        val distance: String,
        val estimatedArrival: String,
    ) : FcTaxiInfo() {
        override val status = FcTaxiStatus.DRIVER_ACCEPTED
        /**
         * Types 1 to 5 match Arrived, so both states share the car, plate, driver, phone and
         * pickup point numbers and limits.
         */
        override fun items(): List<FcTaxiItem> = listOf(
            FcTaxiItem(1, carModel, 64),
            FcTaxiItem(2, licensePlate, 12),
            FcTaxiItem(3, driverName, 32),
            FcTaxiItem(4, driverPhone, 16),
            FcTaxiItem(5, pickupPoint, 128),
            FcTaxiItem(6, distance, 12),
            FcTaxiItem(7, estimatedArrival, 12),
        )
    }

    /** 打车信息 订单取消 Order cancelled info */
    object OrderCancelled : FcTaxiInfo() {
        override val status = FcTaxiStatus.ORDER_CANCELLED
        override fun items(): List<FcTaxiItem> = emptyList()
    }

    /** 打车信息 司机已到达 Driver arrived info */
    data class Arrived(
        val carModel: String,
        val licensePlate: String,
        val driverName: String,
        val driverPhone: String,
        val pickupPoint: String,
        val freeWaitSeconds: Int,
    ) : FcTaxiInfo() {
        override val status = FcTaxiStatus.ARRIVED
        /**
         * freeWaitSeconds is the only non-String field; it is sent as its decimal text, so 90
         * becomes "90", under a maxBytes of 12.
         */
        override fun items(): List<FcTaxiItem> = listOf(
            FcTaxiItem(1, carModel, 64),
            FcTaxiItem(2, licensePlate, 12),
            FcTaxiItem(3, driverName, 32),
            FcTaxiItem(4, driverPhone, 16),
            FcTaxiItem(5, pickupPoint, 128),
            FcTaxiItem(6, freeWaitSeconds.toString(), 12),
        )
    }

    /** 打车信息 行程中 Trip in progress info */
    data class InTrip(
        val remainingDistance: String,
        val estimatedArrival: String,
        val estimatedTotal: String,
    ) : FcTaxiInfo() {
        override val status = FcTaxiStatus.IN_TRIP
        /**
         * All three values are short and are paired with a maxBytes of 12.
         */
        override fun items(): List<FcTaxiItem> = listOf(
            FcTaxiItem(1, remainingDistance, 12),
            FcTaxiItem(2, estimatedArrival, 12),
            FcTaxiItem(3, estimatedTotal, 12),
        )
    }

    /** 打车信息 结束 Trip ended info */
    data class TripEnded(
        val actualPrice: String,
    ) : FcTaxiInfo() {
        override val status = FcTaxiStatus.TRIP_ENDED
        /**
         * A single item, type 1, holds the actual price.
         */
        override fun items(): List<FcTaxiItem> = listOf(
            FcTaxiItem(1, actualPrice, 12),
        )
    }

    /** 打车信息 支付失败 Payment failed info */
    object PaymentFailed : FcTaxiInfo() {
        override val status = FcTaxiStatus.PAYMENT_FAILED
        /**
         * Empty like the other objects, so no failure detail is carried.
         */
        override fun items(): List<FcTaxiItem> = emptyList()
    }
}
