/*
 * Applies edited menstrual cycle phases for the last month and the current month.
 */
package com.pritezo.fitcloud.sdk.apis.ability.spec

interface FcWomenHealthAbility {
    fun setEditMenstruation(lastMonth:List<FcMenstruation>, currentMonth:List<FcMenstruation>)
}
