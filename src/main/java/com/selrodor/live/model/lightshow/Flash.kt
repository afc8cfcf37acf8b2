/*
 * A light-show cue deserialised by Gson, with getters that turn raw JSON fields into ready-to-use
 * values. Colour strings are parsed to ints on first read and cached, seconds become milliseconds,
 * the three probability fields form one array, and the section set falls back to the single
 * section.
 */
package com.selrodor.live.model.lightshow

import android.graphics.Color
import com.google.gson.annotations.SerializedName

data class Flash(
    @SerializedName("type") val type: Short = -1,
    @SerializedName("time") val startTime: Long = 0,
    @SerializedName("duration") private val durationSec: Float = 0f,
    @SerializedName("url") val url: String? = null,
    @SerializedName("extension") val extension: Int? = null,
    @SerializedName("percentage") val percentage: Float? = 0f,
    @SerializedName("primaryProb") private val primaryProb: Float = 0f,
    @SerializedName("secondaryProb") private val secondaryProb: Float = 0f,
    @SerializedName("tertiaryProb") private val tertiaryProb: Float = 0f,
    @SerializedName("intensity") val intensity: Float = 0f,
    @SerializedName("volume") val volume: Float = 0f,
    @SerializedName("section") val section: String? = null,
    @SerializedName("sectionList") private val sectionsSrc: Set<String>? = null,
    @SerializedName("colors") private val colorsString: Array<String>? = null
) {
    /**
     * Parses each string with Color.parseColor only on the first call and returns the cached array
     * after that. A malformed colour string throws from this getter.
     */
    val colors: IntArray?
        get() {
            if (colorsString == null) return null
            if (parserColors == null) {
                parserColors = IntArray(colorsString.size)
                for (i in colorsString.indices) {
                    parserColors!![i] = Color.parseColor(colorsString[i])
                }
            }
            return parserColors
        }
    /**
     * For example, 1.5 seconds becomes 1500 ms, and any fraction of a millisecond is dropped.
     */
    val duration: Long
        get() = (durationSec * 1000).toLong()
    val probabilities: FloatArray
        get() = floatArrayOf(primaryProb, secondaryProb, tertiaryProb)
    val sections: Set<String>
        get() {
            // When sectionList is absent, this gives a one-element set of section, or an empty set
            // if that is also null.
            if (sectionsSrc == null) return if (section != null) setOf(
                section
            ) else setOf()
            return sectionsSrc
        }
    /**
     * This is declared in the class body, so it is not part of the data class's equals, hashCode
     * or copy.
     */
    private var parserColors: IntArray? = null
}
