/*
 * Cycle phases for the women-health API, each carried as an integer from 1 to 4.
 */
package com.pritezo.fitcloud.sdk.apis.ability.spec

enum class FcMenstruation (val value: Int){
    //月经期
    MENSTRUAL_PERIOD(1),
    //排卵期
    OVULATION_PERIOD(2),
    //排卵日
    OVULATION(3),
    //安全期
    MENSTRUAL_SAFELY(4),
    ;
}
