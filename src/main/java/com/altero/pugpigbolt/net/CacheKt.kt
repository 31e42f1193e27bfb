/*
 * Decides which responses may be cached and turns a stored response file back into an OkHttp
 * response, for Cache's fetch and its re-read after writing.
 */
@file:JvmName("CacheKt")

package com.altero.pugpigbolt.net

import java.io.File
import java.nio.channels.FileChannel
import java.util.Date
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.source

val cacheableStatusCodes = setOf(200, 203, 204, 300, 301, 302, 303, 404, 405, 410, 414, 501)

/**
 * Any exception, from a missing file to a malformed status line, becomes a failed Result; the body
 * is whatever follows the headers, and the file's modification time becomes
 * receivedResponseAtMillis.
 */
fun responseFromHTTPResponseFile(file: File, request: Request): Result<Pair<Response, FileChannel>> = runCatching {
    val inputStream = file.inputStream()
    val lastModified = Date(file.lastModified())

    val bufferedSource = inputStream.source().buffer()

    val headersReader = HeadersReader(bufferedSource)
    val statusLine = StatusLine.parse(headersReader.readLine())
    val headers = headersReader.readHeaders()

    Response.Builder()
            .request(request)
            .protocol(statusLine.protocol)
            .code(statusLine.code)
            .message(statusLine.message)
            .headers(headers)
            .receivedResponseAtMillis(lastModified.time)
            .body(bufferedSource.asResponseBody())
            .build()
            .setLastModified(lastModified) to inputStream.channel
}

/**
 * A 200 marked no-store, or any 500, is not cacheable.
 */
val Response.cacheable: Boolean get() = !cacheControl.noCache && !cacheControl.noStore && (code in cacheableStatusCodes)
