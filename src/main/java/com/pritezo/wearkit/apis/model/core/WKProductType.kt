/*
 * Lists product categories, each with its own numeric id, and converts a company id into one of
 * them through a fixed table in the companion object.
 */
package com.pritezo.wearkit.apis.model.core

/**
 * 产品类型
 */
enum class WKProductType(val id: Int) {
    /**未知***/
    UNKNOWN(0),

    /** 智能手表*/
    FIT_CLOUD_WATCH(101),

    /** 智能戒指*/
    FIT_CLOUD_ZK_RING(102),

    /** 智能眼镜*/
    FIT_CLOUD_ZK_GLASS(103),

    /** 耳机*/
    FIT_CLOUD_ZK_HEADSET_HOUSE(104),

    /** 耳机*/
    FIT_CLOUD_ZK_EAR_PENDANT(105),

    /**智能手表**/
    FLY_WEAR_WATCH(201),

    /**智能手表**/
    SHEN_JU_WATCH(301),

    /**智能手表**/
    PROTO_TB_WATCH(401),

    /**智能眼镜**/
    AB_MATE_GLASS(501),

    /**智能耳机**/
    AB_MATE_EARPHONE(502),

    /**智能音响**/
    AB_MATE_SPEAKER(503);

    companion object {
        /**
         * Several company ids can give the same constant; for example, 16980 and 23124 both return
         * FIT_CLOUD_WATCH. Any value not listed, including 0, returns UNKNOWN. The result's own id
         * is a separate number from the company id passed in.
         */
        fun parseFromCompanyId(companyId: Int) = when (companyId) {
            448 -> SHEN_JU_WATCH
            16980, 16986, 20824, 21576, 23124 -> FIT_CLOUD_WATCH
            17242 -> FIT_CLOUD_ZK_HEADSET_HOUSE
            17492 -> FLY_WEAR_WATCH
            17754, 18522 -> AB_MATE_EARPHONE
            18266, 19031, 19802 -> AB_MATE_GLASS
            20570 -> FIT_CLOUD_ZK_EAR_PENDANT
            21082 -> FIT_CLOUD_ZK_RING
            21338 -> AB_MATE_SPEAKER
            22352, 22353, 22354, 22355 -> PROTO_TB_WATCH
            else -> UNKNOWN
        }
    }

}
