package com.pritezo.fitcloud.sdk.v2.model.settings

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents custom card.
 * @property id The unique id of this card.
 * @property title The title content displays on card.
 * @property content The main content displays on card.
 */
data class FcCustomCard(
    val id: Int,
    val title: String,
    val content: String,
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them (id, title, content). A null title
     * or content throws here, so both must be non-null when written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(content)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FcCustomCard> {
        override fun createFromParcel(parcel: Parcel): FcCustomCard {
            return FcCustomCard(parcel)
        }

        override fun newArray(size: Int): Array<FcCustomCard?> {
            return arrayOfNulls(size)
        }
    }
}
