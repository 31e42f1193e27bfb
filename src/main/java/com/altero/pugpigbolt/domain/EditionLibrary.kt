/*
 * Keeps a JSON array of downloaded edition identifiers in the db file, schedules WorkManager jobs
 * that fetch those editions, and reports their progress. Construction reads the file and registers
 * the periodic BackgroundUpdate worker. download and undownload change the downloaded set and
 * rewrite the file at once. Progress comes in through updateProgress, which is cached and
 * broadcast locally; progress answers from that cache or counts cached asset URLs. Removing
 * editions trims the shared Cache, keeping only assets that still-downloaded editions reference.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.android.AppUtils
import com.altero.pugpigbolt.net.Cache
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.net.Timeout
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.writeAtomically
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.Headers
import okhttp3.HttpUrl
import org.json.JSONArray

/**
 * Class responsible for storing which editions are downloaded & an interface for the state of those downloads.
 */
class EditionLibrary(private val db: File, val cache: Cache, additionalHeaders: Headers) {
    val downloader = NewDownloader(cache, additionalHeaders)

    /**
     * Changed only by updateProgress, so it reflects what download workers last reported rather
     * than WorkManager state.
     */
    private val downloadingIdentifiers = mutableSetOf<String>()
    internal val downloadedIdentifiers: MutableSet<String>
    /**
     * Each pair is (assets cached, assets total); (0, 1) stands for nothing downloaded and keeps
     * the later division finite.
     */
    private val cachedProgress = mutableMapOf<String, Pair<Int, Int>>()

    init {
        // A missing file falls through with this default, so a first launch starts with an empty
        // set.
        var rawData = "[]"
        try {
            rawData = db.readText()
        } catch (e: FileNotFoundException) {
            // Ok to swallow, db simply doesn't exist yet
        }

        // Unparseable content is treated the same as an empty library.
        val jsonArray = JSONUtils.parseArray(rawData) ?: JSONArray()
        downloadedIdentifiers = (0 until jsonArray.length()).mapNotNull {
            jsonArray.optString(it)
        }.toMutableSet()

        // Runs on every construction, but the KEEP policy leaves an already scheduled periodic job
        // untouched.
        startPeriodicUpdate()
    }

    fun shouldDownload(identifier: String): Boolean {
        return downloadedIdentifiers.contains(identifier)
    }

    fun download(identifier: String) {
        val savedDataBuilder = Data.Builder()
        savedDataBuilder.putString("identifier", identifier)
        val savedDataRequest = OneTimeWorkRequestBuilder<EditionDownload>()
            .setInputData(savedDataBuilder.build())
            .build()

        // With the per-identifier unique name and KEEP, calling download again while work is
        // pending or running does not start a second job.
        WorkManager.getInstance(App.getContext()).enqueueUniqueWork("BoltDownload-${identifier}", ExistingWorkPolicy.KEEP, savedDataRequest)

        // Recorded as downloaded before the work finishes, so it survives restarts and is picked
        // up by BackgroundUpdate.
        downloadedIdentifiers.add(identifier)
        writeToDisk()
    }

    fun cancelDownload(identifier: String) {
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("BoltDownload-${identifier}")
    }

    private fun startPeriodicUpdate() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .build()

        // Debug builds repeat every 30 minutes, others every 6 hours, in both cases only on
        // unmetered networks with battery not low.
        val interval = if (AppUtils.isDebugMode()) 30L else 6L
        val timeUnit = if (AppUtils.isDebugMode()) TimeUnit.MINUTES else TimeUnit.HOURS
        val saveRequest = PeriodicWorkRequestBuilder<BackgroundUpdate>(interval, timeUnit)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(App.getContext()).enqueueUniquePeriodicWork("background_edition_update",
            ExistingPeriodicWorkPolicy.KEEP, saveRequest)
    }

    /**
     * Returns (downloading, fraction). Example: an edition with 40 prefetch URLs of which 30 are
     * in the cache gives 30/40 = 0.75.
     */
    fun progress(identifier: String): Pair<Boolean, Double> {
        val progress = cachedProgress[identifier] ?: run {
            if (!downloadingIdentifiers.contains(identifier) && !downloadedIdentifiers.contains(identifier)) {
                return@run Pair(0, 1)
            }

            // These early (0, 1) results are not stored, because only the runBlocking result is
            // cached below.
            App.getTimelineByFeedIdSynchronously(identifier) ?: return@run Pair(0, 1)
            // Blocks the calling thread until the timeline's content download completes and
            // assetsFor resumes.
            return@run runBlocking {
                val assets = async { assetsFor(identifier) }.await()
                if (assets == null || assets.isEmpty()) return@runBlocking Pair(0, 1)

                val count = assets.sumOf { if (cache.isInCache(it)) 1 else 0 }
                return@runBlocking Pair(count, assets.size)
            }.also {
                cachedProgress[identifier] = it
            }
        }

        return Pair(downloadingIdentifiers.contains(identifier), progress.first.div(progress.second.toDouble()))
    }

    /**
     * Replaces the cached pair, so later progress calls skip the asset count for this identifier.
     */
    internal fun updateProgress(identifier: String, downloading: Boolean, progress: Pair<Int, Int>) {
        cachedProgress[identifier] = progress
        if (downloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }

        val data = Bundle()
        data.putString(IdentifierKey, identifier)
        data.putBoolean(DownloadingKey, downloading)
        data.putDouble(ProgressKey, progress.first.div(progress.second.toDouble()))
        AppBroadcastReceiver.sendBroadcast(
            LocalBroadcastManager.getInstance(App.getContext()),
            AppBroadcastReceiver.Action.EditionUpdate,
            data
        )
    }

    /**
     * Turns the two callback APIs into one suspend call, resuming with null if there is no
     * timeline or the download Bundle flags an error.
     */
    suspend fun assetsFor(identifier: String?): List<HttpUrl>? = suspendCoroutine { continuation ->
        App.getTimelineByFeedId(identifier) { timeline: FeedTimeline? ->
            if (timeline == null) return@getTimelineByFeedId continuation.resume(null)

            timeline.downloadContent(Timeout.distantFuture) { data: Bundle ->
                val error = data.getBoolean("FeedTimeline.DOWNLOAD_ERROR")
                continuation.resume(if (error) null else timeline.prefetchUrls)
            }
        }
    }

    /**
     * Cancels first so the worker stops, persists the removal, broadcasts zero progress, then
     * trims the cache without this edition's assets in the keep set.
     */
    fun undownload(identifier: String) {
        cancelDownload(identifier)
        downloadedIdentifiers.remove(identifier)
        writeToDisk()

        updateProgress(identifier, false, Pair(0, 1))
        runGarbageCollection()
    }

    /**
     * Every downloaded edition gets a zero-progress broadcast before the set is cleared, so
     * listeners reset their state.
     */
    fun undownloadAll() {
        for (identifier in downloadingIdentifiers) {
            cancelDownload(identifier)
        }

        for (identifier in downloadedIdentifiers) {
            updateProgress(identifier, false, Pair(0, 1))
        }

        downloadedIdentifiers.clear()
        writeToDisk()

        runGarbageCollection()
    }

    private fun writeToDisk() {
        val rawData = JSONArray()
        for (identifier in downloadedIdentifiers) {
            rawData.put(identifier)
        }

        val data = rawData.toString().encodeToByteArray()
        db.writeAtomically(data)
    }

    fun runGarbageCollection() {
        // A snapshot is taken so the background thread does not iterate the live mutable set.
        val identifiers = downloadedIdentifiers.toList()
        Thread {
            runBlocking {
                // Assets of downloaded editions are kept, the rest of the cache is trimmed
                val assets = identifiers.flatMap { identifier ->
                    assetsFor(identifier).orEmpty()
                }

                // 200 * 1024 * 1024 = 209,715,200 bytes.
                val maxSize = 200 * 1024 * 1024.toLong()
                downloader.cache.reduceCacheSizeByRemovingOldestItems(maxSize, assets.toSet())
            }
        }.start()
    }

    /**
     * Periodic worker that gathers downloaded editions, viewed feeds and the first authorised feed
     * of the first timeline tab, then queues a download for each plus one saved-timeline asset
     * update.
     */
    class BackgroundUpdate(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
        override suspend fun doWork(): Result = coroutineScope {
            // Copied so that adding viewed and featured identifiers does not change the library's
            // own set.
            val identifiersToDownload = App.getEditionLibrary().downloadedIdentifiers.toMutableSet()

            identifiersToDownload.addAll(FeedReference.getViewedFeedIds())

            val featuredIdentifier = App.getConfig().tabs.find { it.type == BoltConfig.TabType.timeline }?.let { feedTab ->
                App.getCatalogFeed().getFilteredAuthorisedOrderedFeedsForGroup(feedTab.name).firstOrNull()
            }?.identifier

            if (featuredIdentifier != null) identifiersToDownload.add(featuredIdentifier)


            if (identifiersToDownload.isNotEmpty()) {
                // These requests are plainly enqueued, not under the BoltDownload- unique names
                // that download uses.
                identifiersToDownload.map {
                    val downloadBuilder = Data.Builder()
                    downloadBuilder.putString("identifier", it)
                    App.getLog().i("Background download scheduled for $it")

                    return@map OneTimeWorkRequestBuilder<EditionDownload>()
                        .setInputData(downloadBuilder.build())
                        .build()
                }.also { WorkManager.getInstance(context).enqueue(it) }
            }

            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<SavedTimelineAssetUpdate>().build()
            )

            // Reports success regardless of how the queued downloads turn out, since it only
            // schedules them.
            return@coroutineScope Result.success()
        }
    }

    companion object {
        /**
         * Keys of the Bundle sent with the EditionUpdate broadcast in updateProgress.
         */
        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"
    }
}
