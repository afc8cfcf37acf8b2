package com.dranotix.presencesdk.localization

/** Puts the team's name in place of every {team} in a localized text. */
class WildCardReplacer {
    /**
     * Literal and case-sensitive; every {team} is replaced.
     */
    fun replace(text: String, teamName: String): String = text.replace("{team}", teamName)
}
