package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * The limit of custom card features on the device, and the existing custom card.
 */
data class FcCustomCardsLimit(
    /**
     * The maximum number of custom card supported by the device.
     */
    val countLimit: Int,
    /**
     * The maximum bytes of title and content in custom card supported by the device.
     */
    val contentLimit: Int,
    /**
     * The existing custom card in the device.
     */
    val cards: List<FcCustomCard>
)
