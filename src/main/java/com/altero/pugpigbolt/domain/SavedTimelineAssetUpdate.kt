/*
 * A background worker that downloads every saved-timeline prefetch URL concurrently. It closes
 * each response at once, never reading its body here. It returns success after all downloads have
 * completed.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.internal.closeQuietly

/**
 * Responsible for fetching saved timeline article assets in the background
 */
class  SavedTimelineAssetUpdate(appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = coroutineScope {
        val prefetchUrls = App.getSavedTimeline().prefetchUrls
        // An empty URL list is reported as a failure.
        if (prefetchUrls.isEmpty()) return@coroutineScope Result.failure()

        try {
            // Each URL gets its own async download, and awaitAll waits for every one before
            // success is returned.
            prefetchUrls
                    .map { url ->
                        async { App.getEditionLibrary().downloader.download(url).closeQuietly() }
                    }
                    .awaitAll()

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
