/*
 * Holds eight optional feature flags and carries them between Android components as a Parcelable.
 * Each flag is a nullable Int, and the isSupport methods count only the value 1 as supported, so
 * null, 0 or any other number reads as unsupported. writeToParcel and the private Parcel
 * constructor must walk the fields in the same order, asr through imageTranslation. Each field is
 * written as a presence int, then its value when present, and CREATOR hands that constructor to
 * the framework.
 */
package com.daltenix.ctc.base

import android.os.Parcel
import android.os.Parcelable

data class SupportFunModel(
    val asr: Int? = null,
    val tts: Int? = null,
    val simultaneous: Int? = null,
    val ai: Int? = null,
    val face2face: Int? = null,
    val meetingSummary: Int? = null,
    val imageRecognition: Int? = null,
    val imageTranslation: Int? = null
) : Parcelable {
    /**
     * Kotlin evaluates arguments left to right, so each presence marker is read before its value;
     * a 0 marker yields null and consumes no further int.
     */
    private constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    /**
     * 是否支持同声传译
     */
    fun isSupportSimultaneous(): Boolean {
        // Example: simultaneous = 2 returns false, and so does null.
        return simultaneous != null && simultaneous == 1
    }

    /**
     * 是否支持 TTS 语音合成
     */
    fun isSupportTts(): Boolean {
        return tts != null && tts == 1
    }

    /**
     * 是否支持 AI
     */
    fun isSupportAi(): Boolean {
        return ai != null && ai == 1
    }

    /**
     * 是否支持语音识别
     */
    fun isSupportAsr(): Boolean {
        return asr != null && asr == 1
    }

    /**
     * 是否支持面对面翻译
     */
    fun isSupportFace2face(): Boolean {
        return face2face != null && face2face == 1
    }

    /**
     * 是否支持会议纪要
     */
    fun isSupportMeetingSummary(): Boolean {
        return meetingSummary != null && meetingSummary == 1
    }

    /**
     * 是否支持图像识别
     */
    fun isSupportImageRecognition(): Boolean {
        return imageRecognition != null && imageRecognition == 1
    }

    /**
     * 是否支持图像翻译
     */
    fun isSupportImageTranslation(): Boolean {
        return imageTranslation != null && imageTranslation == 1
    }

    /**
     * Example: asr = 1, tts = null writes the ints 1, 1, 0 and then continues with simultaneous.
     * Adding or reordering a field needs the same change in the Parcel constructor, or every later
     * field is misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (asr == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(asr)
        }
        if (tts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tts)
        }
        if (simultaneous == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(simultaneous)
        }
        if (ai == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(ai)
        }
        if (face2face == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(face2face)
        }
        if (meetingSummary == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(meetingSummary)
        }
        if (imageRecognition == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(imageRecognition)
        }
        if (imageTranslation == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(imageTranslation)
        }
    }

    /**
     * Returns 0 because the parcel holds only ints and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SupportFunModel> {
            override fun createFromParcel(parcel: Parcel) =
                SupportFunModel(parcel)

            // Slots start as null, which matches the nullable element type.
            override fun newArray(size: Int): Array<SupportFunModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
