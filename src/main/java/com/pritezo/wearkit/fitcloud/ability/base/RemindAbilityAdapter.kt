/*
 * Adapts an FcRemindAbility to the WKRemindAbility interface by converting reminders in both
 * directions. Outgoing calls turn each WKRemind into an FcRemind, copying every field and mapping
 * the type and mode. Replies are converted back the same way on the returned Single. Capability
 * queries in compat first turn a WKRemind type class into the matching FcRemind class, then ask
 * the wrapped ability.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import com.pritezo.fitcloud.sdk.apis.ability.base.FcRemindAbility
import com.pritezo.fitcloud.sdk.model.FcRemind
import com.pritezo.wearkit.apis.ability.base.WKRemindAbility
import com.pritezo.wearkit.apis.model.WKRemind
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class RemindAbilityAdapter(
    val ability: FcRemindAbility
) : WKRemindAbility {

    /**
     * Every member forwards to ability. Type-class arguments go through toFcRemindClass first, so
     * an unmapped class fails with IllegalArgumentException before the device ability is asked.
     */
    override val compat = object : WKRemindAbility.Compat {
        override val customRemindMaxNumber: Int
            get() = ability.customRemindMaxNumber

        override fun isSupportField(
            type: Class<out WKRemind.Type>,
            field: Int
        ) = ability.isSupportField(toFcRemindClass(type), field)

        override fun isSupportType(type: Class<out WKRemind.Type>) =
            ability.isSupportType(toFcRemindClass(type))

        private fun toFcRemindClass(typeClass: Class<out WKRemind.Type>): Class<out FcRemind.Type> {
            // The when compares Class objects by equality, not with subtype checks, so only these
            // four exact classes match.
            return when (typeClass) {
                WKRemind.Type.Sedentary::class.java -> FcRemind.Type.Sedentary::class.java
                WKRemind.Type.DrinkWater::class.java -> FcRemind.Type.DrinkWater::class.java
                WKRemind.Type.TakeMedicine::class.java -> FcRemind.Type.TakeMedicine::class.java
                WKRemind.Type.Custom::class.java -> FcRemind.Type.Custom::class.java
                else -> throw IllegalArgumentException("Must be WKRemind.Type sub class")
            }
        }
    }

    fun toFcRemind(remind: WKRemind): FcRemind {
        // The Fc type is resolved first because FcRemind takes it in its constructor. The
        // remaining fields are then copied one by one. Both mode mappings are exhaustive over
        // TIMES and PERIOD, so a new mode needs a branch here and in toWKRemind.
        return FcRemind(toFcRemindType(remind.type)).also {
            it.name = remind.name
            it.note = remind.note
            it.isEnabled = remind.isEnabled
            it.dnd = remind.dnd
            it.mode = when (remind.mode) {
                WKRemind.Mode.TIMES -> FcRemind.Mode.TIMES
                WKRemind.Mode.PERIOD -> FcRemind.Mode.PERIOD
            }
            // The copy gives the FcRemind its own list, so later changes to remind.times do not
            // reach it.
            it.times = ArrayList(remind.times)
            it.start = remind.start
            it.end = remind.end
            it.interval = remind.interval
            it.repeat = remind.repeat
        }
    }

    /**
     * Sedentary, DrinkWater and TakeMedicine map to fixed Fc values. Custom carries its id across,
     * which is what tells one custom reminder from another.
     */
    fun toFcRemindType(type: WKRemind.Type): FcRemind.Type {
        return when (type) {
            is WKRemind.Type.Sedentary -> {
                FcRemind.Type.Sedentary
            }
            is WKRemind.Type.DrinkWater -> {
                FcRemind.Type.DrinkWater
            }
            is WKRemind.Type.TakeMedicine -> {
                FcRemind.Type.TakeMedicine
            }
            is WKRemind.Type.Custom -> {
                FcRemind.Type.Custom(type.id)
            }
        }
    }

    private fun toWKRemind(remind: FcRemind): WKRemind {
        return WKRemind(toWKRemindType(remind.type)).also {
            it.name = remind.name
            it.note = remind.note
            it.isEnabled = remind.isEnabled
            it.dnd = remind.dnd
            it.mode = when (remind.mode) {
                FcRemind.Mode.TIMES -> WKRemind.Mode.TIMES
                FcRemind.Mode.PERIOD -> WKRemind.Mode.PERIOD
            }
            it.times = ArrayList(remind.times)
            it.start = remind.start
            it.end = remind.end
            it.interval = remind.interval
            it.repeat = remind.repeat
        }
    }

    private fun toWKRemindType(type: FcRemind.Type): WKRemind.Type {
        return when (type) {
            is FcRemind.Type.Sedentary -> {
                WKRemind.Type.Sedentary
            }
            is FcRemind.Type.DrinkWater -> {
                WKRemind.Type.DrinkWater
            }
            is FcRemind.Type.TakeMedicine -> {
                WKRemind.Type.TakeMedicine
            }
            is FcRemind.Type.Custom -> {
                WKRemind.Type.Custom(type.id)
            }
        }
    }

    override fun addOrUpdateRemind(vararg reminds: WKRemind): Completable {
        return ability.addOrUpdateRemind(*reminds.map { toFcRemind(it) }.toTypedArray())
    }

    /**
     * Only custom reminders can be deleted. Each one is rebuilt on the Fc side from its id alone.
     */
    override fun deleteRemind(vararg types: WKRemind.Type.Custom): Completable {
        return ability.deleteRemind(*types.map { FcRemind.Type.Custom(it.id) }.toTypedArray())
    }

    /**
     * An empty Optional from the device stays empty. A present value is converted with toWKRemind,
     * so callers get Optional(null) rather than an error when no reminder of that type exists.
     */
    override fun requestRemind(type: WKRemind.Type): Single<Optional<WKRemind>> {
        return ability.requestRemind(toFcRemindType(type)).map {
            if (it.value == null) {
                Optional(null)
            } else {
                Optional(toWKRemind(it.value!!))
            }
        }
    }

    override fun requestReminds(): Single<List<WKRemind>> {
        return ability.requestReminds().map {
            it.map { bean -> toWKRemind(bean) }
        }
    }

    /**
     * A null list is passed to the ability as null, not as an empty list. Otherwise each element
     * is converted in order.
     */
    override fun setReminds(list: List<WKRemind>?): Completable {
        return ability.setReminds(list?.map { toFcRemind(it) })
    }
}
