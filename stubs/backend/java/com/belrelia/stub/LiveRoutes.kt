/*
 * Stand-in backend, the CUE endpoints of the live module: the CUE data of each API key, the media files
 * that data names, and the photos the share job uploads.
 */
package com.belrelia.stub

import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.imageio.ImageIO

class LiveStore {
    /** CUE data per API key, as JSON text; `{host}` stands for this server's URL. */
    val cueData = mutableMapOf(DEMO_KEY to DEMO_DATA)

    /** Media files by name, served at `cue/media/<name>`. */
    val media = mutableMapOf(
        "client.png" to png(0xC62828), "flash-1.png" to png(0xF9A825), "flash-2.png" to png(0x6A1B9A),
        "frame.png" to png(0x2E7D32), "ls-trigger.wav" to wav(250), "track.wav" to wav(1000)
    )

    /** Photos stored per API key, and every upload received per API key, stored or not. */
    val photos = HashMap<String, MutableList<Photo>>()
    val uploads = HashMap<String, Int>()

    class Photo(val serviceId: String, val deviceId: String, val type: String, val bytes: ByteArray)

    companion object {
        const val DEMO_KEY = "cue-demo"

        /** A square image of one colour. */
        fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
            ImageIO.write(image, "png", out)
        }.toByteArray()

        /** [ms] milliseconds of 8 kHz 8-bit mono silence. */
        fun wav(ms: Int): ByteArray {
            val samples = 8 * ms
            return ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(samples).put(ByteArray(samples) { 0x80.toByte() }).array()
        }

        private val DEMO_DATA = """
            {"clientImageUrl": "{host}cue/media/client.png", "clientThemeColor": -3790808,
             "demoTriggerLightShow": "{host}cue/media/ls-trigger.wav", "demoTriggerSelfieCam": "",
             "demoTriggerTrivia": "cue_bundle/trivia-trigger.wav", "demoTrackUrl": "{host}cue/media/track.wav",
             "services": {
               "lightShows": [
                 {"id": "ls-1", "trigger": "ls-trigger-03", "flashes": [
                   {"type": 1, "time": 0, "duration": 1.5, "url": "{host}cue/media/flash-1.png", "primaryProb": 0.5,
                    "secondaryProb": 0.3, "tertiaryProb": 0.2, "section": "A", "colors": ["#FF0000", "#00FF00"]},
                   {"type": 2, "time": 1500, "duration": 0.25, "url": "cue_bundle/cue_instruction_2.png", "sectionList": ["B", "C"]}]},
                 {"id": "ls-2", "trigger": "ls-trigger-07", "flashes": [{"url": "{host}cue/media/flash-2.png"}]}],
               "selfieCams": [{"id": "sc-1", "trigger": "sc-trigger-03", "frameUrl": "{host}cue/media/frame.png"}],
               "triviaGames": [{"id": "tg-1", "trigger": "trivia-trigger-03", "imageUrls": ["{host}cue/media/board.svg"]}]},
             "instructions": [
               {"title": "Turn it up for {app_name}", "subtitle": null, "image": "cue_bundle/cue_instruction_1.png"},
               {"title": null, "subtitle": "[APP] flashes with the band.", "image": "cue_bundle/cue_instruction_2.png"},
               {"title": "Lights up!", "image": "cue_bundle/cue_instruction_3.png"}]}
        """.trimIndent()
    }
}

internal fun StubBackend.liveRoutes() {
    route("GET", "cue/{}") {
        live.cueData[params[0]]?.let { Reply(200, it.replace("{host}", backend.url)) }
            ?: error(404, "not_found", "No CUE data for ${params[0]}")
    }
    route("GET", "cue/media/{}") {
        val type = if (params[0].endsWith(".png")) "image/png" else "audio/wav"
        live.media[params[0]]?.let { Reply(200, contentType = type, bytes = it) } ?: error(404, "not_found", "No file ${params[0]}")
    }
    route("POST", "cue/{}/photos") {
        live.uploads.merge(params[0], 1, Int::plus)
        if (params[0] !in live.cueData) return@route error(404, "not_found", "No CUE data for ${params[0]}")
        val fields = listOf("service-id", "device-id", "photo-bytes", "photo-type").map { (json?.get(it) as? JsonPrimitive)?.asString }
        val bytes = fields[2]?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        if (null in fields || bytes == null) return@route error(400, "invalid", "service-id, device-id, photo-type and base64 photo-bytes are required")
        live.photos.getOrPut(params[0]) { mutableListOf() } += LiveStore.Photo(fields[0]!!, fields[1]!!, fields[3]!!, bytes)
        backend.ok()
    }
}

private val Call.live get() = backend.live
