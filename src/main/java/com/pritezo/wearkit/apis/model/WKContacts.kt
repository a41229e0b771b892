package com.pritezo.wearkit.apis.model

/**
 * A contact: [name] and phone [number]. A kit that has to shorten them writes the values it sent
 * back with [__setName] and [__setNumber].
 */
class WKContacts(name: String, number: String) {

    var name: String = name
        private set

    var number: String = number
        private set

    @Suppress("FunctionName")
    fun __setName(name: String) {
        this.name = name
    }

    @Suppress("FunctionName")
    fun __setNumber(number: String) {
        this.number = number
    }

    override fun equals(other: Any?): Boolean =
        other is WKContacts && other.name == name && other.number == number

    override fun hashCode(): Int = name.hashCode() * 31 + number.hashCode()

    override fun toString(): String = "WKContacts(name=$name, number=$number)"
}

/** The common contacts. */
data class WKContactsCommon(val items: List<WKContacts>?)

/** The emergency contacts, called in an SOS when [isEnabled]. */
data class WKContactsEmergency(val isEnabled: Boolean, val items: List<WKContacts>?)

/** Both lists of contacts, as the device changed them. */
data class WKContactsAll(val common: WKContactsCommon, val emergency: WKContactsEmergency)
