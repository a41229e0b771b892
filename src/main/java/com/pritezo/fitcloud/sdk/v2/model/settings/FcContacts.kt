package com.pritezo.fitcloud.sdk.v2.model.settings

/** A contact on the watch: a name and a number. */
class FcContacts(var name: String, var number: String) {

    override fun equals(other: Any?): Boolean {
        return other is FcContacts && other.name == name && other.number == number
    }

    override fun hashCode(): Int = name.hashCode() * 31 + number.hashCode()

    override fun toString(): String = "FcContacts(name=$name, number=$number)"

    companion object {
        /** Max bytes of a name and of a number. */
        const val NAME_MAX_BYTES = 32
        const val NUMBER_MAX_BYTES = 20

        /**
         * A contact whose name and number are cut to what the watch keeps, or null when either
         * is empty. The number keeps only digits, '+', '*' and '#'.
         */
        fun create(name: String?, number: String?): FcContacts? {
            val cleanNumber = number?.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
            if (name.isNullOrBlank() || cleanNumber.isNullOrEmpty()) return null
            return FcContacts(cutBytes(name.trim(), NAME_MAX_BYTES), cutBytes(cleanNumber, NUMBER_MAX_BYTES))
        }

        private fun cutBytes(text: String, max: Int): String {
            var end = text.length
            while (text.substring(0, end).toByteArray(Charsets.UTF_8).size > max) end--
            return text.substring(0, end)
        }
    }
}

/** The emergency contacts and whether the watch offers them. */
class FcContactsEmergency(val isEnabled: Boolean, val list: List<FcContacts>?) {
    override fun toString(): String = "FcContactsEmergency(isEnabled=$isEnabled, list=$list)"
}
