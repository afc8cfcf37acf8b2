package com.selrodor.live.repository.data

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.content.ResourceTypes

/** Reads CUE data from JSON; an instruction's image names a bundled drawable, resolved to its id. */
internal class CUEDataParser(context: Context) {
    /**
     * A custom adapter is needed because the JSON names the image while the model holds an id. A
     * non-object instruction throws, and parse then returns null for the whole text.
     */
    private val gson = GsonBuilder().registerTypeAdapter(CUEInstruction::class.java, JsonDeserializer { json, _, _ ->
        val item = json as JsonObject
        // A missing key and a JSON null both give null.
        fun text(name: String) = item[name]?.takeUnless { it.isJsonNull }?.asString
        CUEInstruction(text("title"), text("subtitle"), ResourceTypes.getResourceId(context, text("image").orEmpty()))
    }).create()

    /** The data, or null when the text is not CUE data. */
    fun parse(json: String): CUEData? = runCatching { gson.fromJson(json, CUEData::class.java) }.getOrNull()
}
