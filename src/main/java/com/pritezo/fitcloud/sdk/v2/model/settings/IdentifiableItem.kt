package com.pritezo.fitcloud.sdk.v2.model.settings

/** An item the watch keeps under an id. */
interface IdentifiableItem {
    var id: Int

    companion object {
        /** The lowest id in [min]..[max] that no item of [list] has, or -1 when all are taken. */
        fun findNewId(list: List<IdentifiableItem>, min: Int, max: Int): Int {
            val used = list.mapTo(HashSet()) { it.id }
            for (id in min..max) {
                if (id !in used) return id
            }
            return -1
        }
    }
}
