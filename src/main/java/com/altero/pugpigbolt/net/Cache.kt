/*
 * Writes HTTP responses to disk as status line, headers, a blank line and raw body, one file per
 * URL, and reads them back as OkHttp responses. Both store and update write a temp file in
 * baseDir, re-read it through responseFromHTTPResponseFile, then rename it onto the path
 * cacheFileFor derives, so a reader at that path finds the old file or the new one. Trimming walks
 * the same tree, mapping files back to URLs to honour a keep-set.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.createDirectoriesWithIntermediatesAndFileReplacement
import com.altero.pugpigbolt.util.lastAccessed
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.sink
import okio.source

/*
 * Disk store of raw HTTP responses (status line, headers and body), laid out under baseDir by host and path
 */
class Cache(private val baseDir: File) {
    // We store cache files just relative to base based on request url.
    private fun cacheFileFor(url: HttpUrl) = File(baseDir, url.host + url.pathSegments.mapIndexed { index, segment ->
        if ('/' in segment || File.separatorChar in segment) url.encodedPathSegments[index] else segment
    }.joinToString(File.separator, File.separator))

    /**
     * Inverts cacheFileFor by reading the path below baseDir as host then path, always under
     * https, so a file at h/a/b maps back to host h and path /a/b, or null if it does not parse.
     */
    private fun remoteURLForCacheFile(cacheFile: File) = "https://${baseDir.toURI().relativize(cacheFile.toURI()).rawPath}".toHttpUrlOrNull()

    fun isInCache(remoteUrl: HttpUrl) = cacheFileFor(remoteUrl).exists()

    fun fetch(request: Request): Pair<Response, FileChannel>? {
        val cacheFile = cacheFileFor(request.url)
        // A missing file or parse failure yields null; on success the file stream stays open
        // behind the body and the returned channel.
        return responseFromHTTPResponseFile(cacheFile, request).getOrNull()
    }

    fun store(response: Response, request: Request): Response {
        if (!response.cacheable) {
            return response
        }

        val tempFile = File.createTempFile("bolt_cache_response", null, baseDir)
        tempFile.sink().buffer().use {
            val responseHeaders = response.headers

            it.writeUtf8(StatusLine.get(response).toString()).writeUtf8("\r\n")

            for (index in 0 until responseHeaders.size) {
                it.writeUtf8(responseHeaders.name(index))
                        .writeUtf8(": ")
                        .writeUtf8(responseHeaders.value(index))
                        .writeUtf8("\r\n")
            }
            it.writeUtf8("\r\n")

            // Copying the body to disk consumes and closes it, so the response handed back is
            // rebuilt from the temp file.
            response.body?.use { body ->
                body.source().readAll(it)
            }
        }
        // getOrThrow turns a written file that cannot be parsed back into an exception before it
        // is moved into place.
        val backedByTempFile = responseFromHTTPResponseFile(tempFile, request).getOrThrow().first

        // The open stream keeps reading the same file after the rename, since renaming moves
        // rather than copies it.
        if (!prepareDestinationAndStoreAtomically(tempFile, cacheFileFor(response.request.url))) {
            throw IOException("failed to prepare or store atomically")
        }

        // OkHttp rejects a networkResponse that carries a body, so this copy has its body and
        // linked responses cleared.
        return backedByTempFile.newBuilder()
                .networkResponse(
                        backedByTempFile.newBuilder()
                        .body(null)
                        .networkResponse(null)
                        .cacheResponse(null)
                        .priorResponse(null)
                        .build())
                .build()
    }

    /**
     * Precondition: staleResponseBody must be at the start of the stored file, since its status
     * line and headers are parsed and skipped before the body is copied.
     */
    fun update(staleResponseStatus: StatusLine, staleResponseHeaders: Headers, staleResponseBody: FileInputStream, notModifiedResponse: Response, request: Request): Response {
        return notModifiedResponse.use {
            val tempFile = File.createTempFile("bolt_cache_response", null, baseDir)
            tempFile.sink().buffer().use {
                // addAll appends rather than replaces, so with stale ETag a and 304 ETag b both
                // lines are written, and Headers.get returns the later b.
                val updatedResponseHeaders = staleResponseHeaders.newBuilder().addAll(notModifiedResponse.headers).build()

                it.writeUtf8(staleResponseStatus.toString()).writeUtf8("\r\n")

                for (index in 0 until updatedResponseHeaders.size) {
                    it.writeUtf8(updatedResponseHeaders.name(index))
                            .writeUtf8(": ")
                            .writeUtf8(updatedResponseHeaders.value(index))
                            .writeUtf8("\r\n")
                }
                it.writeUtf8("\r\n")

                // Skip the stale status line and headers, then copy the stale body
                staleResponseBody.source().buffer().apply {
                    HeadersReader(this).apply {
                        StatusLine.parse(this.readLine())
                        this.readHeaders()
                    }
                    this.readAll(it)
                }
            }
            val backedByTempFile = responseFromHTTPResponseFile(tempFile, request).getOrThrow().first // this first is ok, in case of fail we throw either way

            if (!prepareDestinationAndStoreAtomically(tempFile, cacheFileFor(request.url))) {
                throw IOException("failed to prepare or store atomically")
            }

            // The 304 becomes the networkResponse while the body streams from the merged file.
            backedByTempFile.newBuilder()
                    .networkResponse(
                            notModifiedResponse.newBuilder()
                                    .body(null)
                                    .networkResponse(null)
                                    .cacheResponse(null)
                                    .priorResponse(null)
                                    .build())
                    .build()
        }
    }

    private fun prepareDestinationAndStoreAtomically(item: File, destination: File): Boolean {
        // The lock covers only directory creation, serialising it across threads sharing this
        // Cache; the rename runs outside it.
        synchronized(this) {
            destination.parentFile?.apply {
                createDirectoriesWithIntermediatesAndFileReplacement()
            }
        }
        return item.renameTo(destination)
    }

    fun reduceCacheSizeByRemovingOldestItems(targetSize: Long, preservingRemoteURLs: Set<HttpUrl>) {
        var destinationSize = 0L
        var deletedItems = 0

        // Files that do not map back to a URL, and preserved ones, are neither deleted nor counted
        // toward destinationSize.
        val filesByAge = baseDir.walkTopDown()
                .mapNotNull { item -> (if (item.isFile) remoteURLForCacheFile(item) else null)?.let { it to item } }
                .filterNot { preservingRemoteURLs.contains(it.first) }
                .map { it.second to it.second.lastAccessed }
                .sortedByDescending { it.second }
                .dropWhile { val afterItem = destinationSize + it.first.length()
                    // The first file that does not fit ends the kept run: target 100 with newest
                    // sizes 60, 30, 20, 5 keeps 60 and 30 and deletes 20 and 5.
                    if (afterItem <= targetSize) {
                        destinationSize = afterItem
                        true
                    } else {
                        false
                    }
                }

        // The sequence is lazy after sorting, so destinationSize is only final once this loop
        // ends.
        for (compactableItem in filesByAge) {
            compactableItem.first.delete()
            deletedItems++
        }

        App.getLog().i("Cleared %d files, cache now %d bytes (target %d bytes)", deletedItems, destinationSize, targetSize)
    }


}
