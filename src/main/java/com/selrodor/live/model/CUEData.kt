/*
 * Data classes that Gson fills from the backend JSON. CUEData, CUEServices, SelfieCam, TriviaGame
 * and LightShow give every parameter a default, so Kotlin makes a no-arg constructor and a field
 * the JSON leaves out keeps its default. The service lists stay nullable, so readers must handle
 * null.
 */
package com.selrodor.live.model

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.selrodor.live.model.lightshow.LightShow

/** The CUE data of one API key, as the CUE backend sends it (read with Gson by CUEDataParser). */
class CUEData(
    val clientImageUrl: String = "",
    @ColorInt val clientThemeColor: Int? = null,
    val demoTriggerLightShow: String = "",
    val demoTriggerSelfieCam: String = "",
    val demoTriggerTrivia: String = "",
    val demoTrackUrl: String = "",
    val services: CUEServices? = null,
    val instructions: Array<CUEInstruction> = emptyArray()
)

class CUEServices(
    val lightShows: List<LightShow>? = null,
    val selfieCams: List<SelfieCam>? = null,
    val triviaGames: List<TriviaGame>? = null
)

class SelfieCam(val id: String = "", val trigger: String = "", val frameUrl: String? = null)

class TriviaGame(val id: String = "", val trigger: String = "", val imageUrls: List<String> = emptyList())

/**
 * Built by CUEDataParser's adapter, which resolves the JSON image name to this drawable id.
 */
class CUEInstruction(val title: String?, val subtitle: String?, @DrawableRes val image: Int)

class CUEFaq(val title: String?, val body: String?)
