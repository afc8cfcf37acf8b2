package com.selrodor.live.utils.content

import com.selrodor.live.model.SelfieCam
import com.selrodor.live.model.TriviaGame
import com.selrodor.live.model.lightshow.LightShow

/** With the demo API key only the demo services count: those started by one of the demo triggers. */
object DemoFilter {
    const val DEMO_API_KEY = "cue-demo"

    /**
     * Exact, case-sensitive comparison.
     */
    fun isDemoApiKey(apiKey: String): Boolean = apiKey == DEMO_API_KEY

    /**
     * A service counts only if its trigger is in triggers; an empty list admits none.
     */
    fun isDemoLightShow(service: LightShow, triggers: List<String>): Boolean = service.trigger in triggers

    fun isDemoSelfieCam(service: SelfieCam, triggers: List<String>): Boolean = service.trigger in triggers

    fun isDemoTriviaGame(service: TriviaGame, triggers: List<String>): Boolean = service.trigger in triggers
}
