/*
 * Sends one HTTP call through HttpURLConnection and wraps the result in an AXSResponse. The URL
 * gets the non-null query parameters appended, and headers are set from headerParams first and
 * then from addHeader, so an added header replaces one of the same name. Failing to open, send or
 * read is reported to the error factory as status -1 with the exception's message. executeAsync
 * runs the same call on the IO dispatcher.
 */
package com.belrelia.sdk.core.networking

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One HTTP request to a Belrelia backend: [execute] sends it and reads the body with [responseReader]
 * on success (2xx), or hands the error body and status to [error].
 */
class AXSRequest<T, E>(
    val url: String,
    val method: Method,
    val queryParams: Map<String, String?>? = null,
    val headerParams: Map<String, String>? = null,
    val body: String? = null,
    val contentType: String? = null,
    val responseReader: (InputStream) -> T,
    val error: (String, Int) -> E,
    val connectTimeoutMs: Int? = null,
    val readTimeoutMs: Int? = null
) {
    /**
     * The form the Java request builders call: bit i of [mask] set means parameter i takes its default.
     */
    constructor(
        url: String, method: Method, queryParams: Map<String, String?>?, headerParams: Map<String, String>?,
        body: String?, contentType: String?, responseReader: (InputStream) -> T, error: (String, Int) -> E,
        connectTimeoutMs: Int?, readTimeoutMs: Int?, mask: Int, marker: Any?
    ) : this(
        url, method, queryParams.takeIf { mask and 4 == 0 }, headerParams.takeIf { mask and 8 == 0 },
        body.takeIf { mask and 16 == 0 }, contentType.takeIf { mask and 32 == 0 }, responseReader, error,
        connectTimeoutMs.takeIf { mask and 256 == 0 }, readTimeoutMs.takeIf { mask and 512 == 0 }
    )

    /**
     * Kept in insertion order; adding a name twice replaces its value rather than sending it
     * twice.
     */
    private val extraHeaders = LinkedHashMap<String, String>()

    fun addHeader(name: String, value: String) {
        extraHeaders[name] = value
    }

    /**
     * Blocks the calling thread until the answer has been read.
     */
    fun execute(): AXSResponse<T, E> {
        val connection = try {
            // openConnection does not connect yet; a malformed URL throws MalformedURLException,
            // an IOException, and is caught below.
            URL(fullUrl()).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            // No connection exists yet, so this returns before the try/finally that disconnects.
            return AXSResponse(error = error(e.message.orEmpty(), -1))
        }
        return try {
            connection.requestMethod = method.name
            // A null timeout leaves the connection's default in place.
            connectTimeoutMs?.let { connection.connectTimeout = it }
            readTimeoutMs?.let { connection.readTimeout = it }
            headerParams?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            extraHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType ?: "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because the output stream
                // cannot be opened after the response has been requested.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Sends the request and waits for the status line; a network failure here throws
            // IOException.
            val status = connection.responseCode
            if (status in 200..299) {
                AXSResponse(data = connection.inputStream.use(responseReader))
            } else {
                // errorStream can be null, so the text falls back to empty. For example, a 404
                // with the body {"error":"x"} calls error with that body and 404.
                val text = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                AXSResponse(error = error(text, status))
            }
        } catch (e: IOException) {
            // Failures after connecting, such as a SocketTimeoutException, also get status -1.
            AXSResponse(error = error(e.message.orEmpty(), -1))
        } finally {
            // Closes the connection after every path through the try.
            connection.disconnect()
        }
    }

    /**
     * Cancelling the caller does not interrupt a blocking call already under way.
     */
    suspend fun executeAsync(): AXSResponse<T, E> = withContext(Dispatchers.IO) { execute() }

    private fun fullUrl(): String {
        // Parameters with null values are left out, and names and values are form-encoded: {q: "a
        // b", x: null} gives q=a+b.
        val query = queryParams.orEmpty().filterValues { it != null }.entries.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        // The query is joined with & when the URL already has one: /p?v=1 becomes /p?v=1&q=a+b.
        return if (query.isEmpty()) url else url + (if ('?' in url) "&" else "?") + query
    }

    enum class Method { GET, POST, PUT, DELETE }

    companion object {
        /**
         * Parses the body into an AXSApiError together with the status.
         */
        val defaultErrorReader: (String, Int) -> AXSApiError = { body, code -> AXSApiError().apply { parse(body, code) } }
    }
}
