/*
 * Gives two-way lookups between app names and the numeric codes FitCloud uses, one pair for social
 * message apps and one pair for payment apps. Each pair is a pair of inverse when tables. Name
 * matching is exact and case-sensitive.
 */
package com.pritezo.wearkit.fitcloud.ability.special

/**
 * Maps app names to FitCloud social message codes and payment app codes, and back.
 * Unknown codes or names map to `null`.
 */
internal object AppCodeMapper {

    /**
     * Codes 40 and 42, and any code outside 33–47, give null.
     */
    fun getSocialAppName(code: Int): String? = when (code) {
        33 -> "Wechat"
        34 -> "Alipay"
        35 -> "QQ"
        36 -> "Facebook"
        37 -> "WhatsApp"
        38 -> "X"
        39 -> "Instagram"
        41 -> "Line"
        43 -> "Skype"
        44 -> "Email"
        45 -> "Phone"
        46 -> "Linkedin"
        47 -> "zalo"
        else -> null
    }

    /**
     * Inverse of getSocialAppName; "zalo" must be lower case here, unlike in getPayCode.
     */
    fun getSocialCode(appName: String): Int? = when (appName) {
        "Wechat" -> 33
        "Alipay" -> 34
        "QQ" -> 35
        "Facebook" -> 36
        "WhatsApp" -> 37
        "X" -> 38
        "Instagram" -> 39
        "Line" -> 41
        "Skype" -> 43
        "Email" -> 44
        "Phone" -> 45
        "Linkedin" -> 46
        "zalo" -> 47
        else -> null
    }

    /**
     * Payment codes run from 1 to 10 with no gaps; any other code gives null.
     */
    fun getPayAppName(code: Int): String? = when (code) {
        1 -> "Wechat"
        2 -> "Alipay"
        3 -> "Paypal"
        4 -> "QQ"
        5 -> "Paytm"
        6 -> "PhonePe"
        7 -> "Gpay"
        8 -> "BHIM"
        9 -> "MOMO"
        10 -> "Zalo"
        else -> null
    }

    /**
     * Inverse of getPayAppName; "Zalo" is capitalized here, so "zalo" gives null.
     */
    fun getPayCode(appName: String): Int? = when (appName) {
        "Wechat" -> 1
        "Alipay" -> 2
        "Paypal" -> 3
        "QQ" -> 4
        "Paytm" -> 5
        "PhonePe" -> 6
        "Gpay" -> 7
        "BHIM" -> 8
        "MOMO" -> 9
        "Zalo" -> 10
        else -> null
    }
}
