package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.util.IRunnableWith2
import java.net.MalformedURLException
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads through the on-disk [Cache] by [CachePolicy]. Answers always arrive on a background
 * thread, never the caller's: `completion` gets the first answer (a response, or null and the
 * error). When a stale copy was served first, the network's later answer goes to `update`, or is
 * closed when there is none.
 */
class NewDownloader(val cache: Cache, private val additionalHeaders: Headers) {

    @JvmOverloads
    fun download(url: String, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD, timeout: Timeout = Timeout.distantFuture,
                 completion: IRunnableWith2<Response, Exception>, update: IRunnableWith2<Response, Exception>? = null) {
        // A URL OkHttp can't parse goes to completion with MalformedURLException, and no request
        // is made.
        val httpUrl = url.toHttpUrlOrNull() ?: return completion.run(null, MalformedURLException(url))
        download(httpUrl, cachePolicy, timeout, completion, update)
    }

    fun download(url: HttpUrl, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD, timeout: Timeout = Timeout.distantFuture,
                 completion: IRunnableWith2<Response, Exception>, update: IRunnableWith2<Response, Exception>? = null) {
        // additionalHeaders replace any headers the builder had. fetch adds the conditional ones
        // later.
        val request = Request.Builder().url(url).headers(additionalHeaders).build()
        executor.execute {
            // IGNORE_CACHE skips reading the cache, but fetch still stores the answer.
            val cached = if (cachePolicy == CachePolicy.IGNORE_CACHE) null else cache.fetch(request)?.first
            // Having no cached copy counts as stale.
            val stale = cached?.wasStaleAt(Date()) ?: true
            if (cached != null && cachePolicy.canServe(stale)) {
                if (cachePolicy.shouldRevalidate(stale)) {
                    // Revalidation runs on its own task, so completion isn't held up by the
                    // network.
                    executor.execute { deliver(update, fetch(request, cached)) }
                }
                completion.run(cached, null)
            } else if (cached != null && cachePolicy.canServeIfError) {
                // The stale copy is served if the network fails, or hasn't answered within the timeout
                val answer = executor.submit(Callable { fetch(request, cached) })
                val result = try {
                    // With distantFuture (Long.MAX_VALUE seconds) this waits as long as the
                    // network takes.
                    answer.get(timeout.seconds, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    null
                }
                // A network error also serves the stale copy. The error is dropped and update
                // isn't called.
                if (result?.first != null) {
                    // The fresh answer wins, so the stale body is closed.
                    cached.close()
                    completion.run(result.first, null)
                } else {
                    completion.run(cached, null)
                    if (result == null) {
                        // After a timeout, this thread waits for the network answer and hands it
                        // to update. fetch catches its exceptions, so this get doesn't throw them.
                        deliver(update, answer.get())
                    }
                }
            } else {
                // The body is closed before fetching. fetch only reads the copy's validator
                // headers.
                cached?.close()
                val (response, e) = fetch(request, cached)
                completion.run(response, e)
            }
        }
    }

    /**
     * For coroutines: the response by [CachePolicy.HTTP_STANDARD], or the download's error thrown.
     */
    suspend fun download(url: HttpUrl): Response = suspendCoroutine { continuation ->
        download(url, completion = IRunnableWith2 { response, e ->
            if (response != null) continuation.resume(response) else continuation.resumeWithException(e)
        })
    }

    /**
     * Network request, conditional on the cached copy's validators when there is one. The answer
     * is stored in the cache, and a 304 is merged into the cached copy.
     */
    private fun fetch(request: Request, cached: Response?): Pair<Response?, Exception?> = try {
        val conditional = request.newBuilder()
        // The validators let the server answer 304 when the copy is still current.
        cached?.header("ETag")?.let { conditional.header("If-None-Match", it) }
        cached?.header("Last-Modified")?.let { conditional.header("If-Modified-Since", it) }
        val response = client.newCall(conditional.build()).execute()
        (if (response.code == 304) merge(response, request) else cache.store(response, request)) to null
    } catch (e: Exception) {
        null to e
    }

    /**
     * The cached copy with the 304's headers set over its own, stored again. With no cached copy
     * left, the 304 itself is returned.
     */
    private fun merge(notModified: Response, request: Request): Response {
        // The copy is read again from the cache, because the one given to fetch may already be
        // closed or handed to completion.
        val stale = cache.fetch(request)?.first ?: return notModified
        val headers = stale.headers.newBuilder()
        for ((name, value) in notModified.headers) {
            // The body is the cached one, so its own length, type and encoding stay
            if (name.lowercase() !in setOf("content-length", "content-type", "content-encoding")) {
                // set replaces the cached value of that header rather than adding a second one.
                headers.set(name, value)
            }
        }
        // The 304 is closed here because its headers have been copied and it is not returned.
        notModified.close()
        return cache.store(stale.newBuilder().headers(headers.build()).build(), request)
    }

    private fun deliver(update: IRunnableWith2<Response, Exception>?, result: Pair<Response?, Exception?>) {
        // With no update, the response is closed so its connection is released.
        if (update != null) update.run(result.first, result.second) else result.first?.close()
    }

    companion object {
        /**
         * One client and one pool are shared by all instances. The cached pool reuses idle threads
         * and adds one when none is free.
         */
        private val client = OkHttpClient()
        private val executor = Executors.newCachedThreadPool()
    }
}
