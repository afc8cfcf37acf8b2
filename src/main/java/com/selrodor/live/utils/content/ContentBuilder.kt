/*
 * This code builds the onboarding instructions and FAQ entries shown to the user, with the app
 * name filled in. Default entries come from string arrays and a typed array, and each is formatted
 * with the app name as its only argument. Remote or given entries go through replaceAppName, which
 * swaps template strings for the app name and then formats once more. getThemeColor picks the
 * client's color or a resource fallback.
 */
package com.selrodor.live.utils.content

import android.content.Context
import androidx.annotation.ColorInt
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.model.CUEInstruction
import java.util.IllegalFormatException

object ContentBuilder {
    @ColorInt
    @JvmStatic
    fun getThemeColor(context: Context, data: CUEData?): Int {
        // The resource color is used when data is null or carries no clientThemeColor.
        return if (data == null) context.resources.getColor(R.color.cue_primary_color)
        else data.clientThemeColor ?: context.resources.getColor(R.color.cue_primary_color)
    }

    private fun getDefaultInstructions(context: Context): Array<CUEInstruction> {
        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val titles = resources.getStringArray(R.array.cue_instructions_titles)
        val subtitles = resources.getStringArray(R.array.cue_instructions_subtitles)
        val images = resources.obtainTypedArray(R.array.cue_instructions_images)

        // If the three arrays differ in length, check throws an IllegalStateException.
        check(titles.size == subtitles.size && images.length() == titles.size) {
            "Instructions titles number doesn't match subtitles number" }

        return Array(titles.size) {
            // An image slot without a resource gives 0.
            CUEInstruction(String.format(titles[it], appName),
                String.format(subtitles[it], appName), images.getResourceId(it, 0))
        }.also { images.recycle() }
    }

    fun localizeInstructions(context: Context, remoteInstructions: Array<CUEInstruction>): Array<CUEInstruction> {
        val defaultInstructions = getDefaultInstructions(context)
        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val templates = resources.getStringArray(R.array.cue_app_name_templates)

        // The result length comes from the defaults. With 3 defaults and 4 remote entries, only
        // the first 3 remote entries are used. With fewer remote entries than defaults, an index
        // error is thrown. The image always comes from the remote entry.
        return Array(defaultInstructions.size) {
            CUEInstruction(replaceAppName(remoteInstructions[it].title ?: defaultInstructions[it].title,
                appName,
                templates),
                replaceAppName(remoteInstructions[it].subtitle ?: defaultInstructions[it].subtitle,
                    appName,
                    templates),
                remoteInstructions[it].image)
        }
    }

    @JvmStatic
    fun localizeFaqs(context: Context, faqs: Array<CUEFaq>?): Array<CUEFaq> {
        // A null faqs falls back to defaults that are already formatted, and these then pass
        // through replaceAppName again.
        val defaultFaqs = faqs ?: getDefaultFaqs(context)
        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val templates = resources.getStringArray(R.array.cue_app_name_templates)

        return Array(defaultFaqs.size) { CUEFaq(replaceAppName(defaultFaqs[it].title, appName, templates),
            replaceAppName(defaultFaqs[it].body, appName, templates)) }
    }

    private fun getDefaultFaqs(context: Context): Array<CUEFaq> {
        val resources = context.resources
        val appName = resources.getString(R.string.cue_app_name)
        val titles = resources.getStringArray(R.array.cue_help_titles)
        val bodies = resources.getStringArray(R.array.cue_help_bodies)

        // If the FAQ title and body arrays differ in length, an IllegalStateException is thrown.
        check(titles.size == bodies.size) { "FAQ titles number doesn't match answers number" }

        return Array(titles.size) { CUEFaq(String.format(titles[it], appName), String.format(bodies[it], appName)) }
    }

    private fun replaceAppName(text: String?, appName: String, templates: Array<String>): String? {
        if (text == null) return null

        // Every template occurrence is replaced with the app name before formatting. Any remaining
        // format specifier then also receives the app name; a text that is no valid format, such
        // as one with a lone percent sign, is kept as it is.
        var result: String = text
        // Templates are applied in array order, each on the output of the one before.
        for (template in templates) {
            result = result.replace(template, appName)
        }

        // A text like "%s and %s" is missing its second argument, so it throws a subclass of
        // IllegalFormatException and is returned unformatted.
        return try {
            String.format(result, appName)
        } catch (e: IllegalFormatException) {
            result
        }
    }
}
