/*
 * Downloads every asset of one catalogue edition as a WorkManager background job and reports
 * progress to the edition library. The worker reads the edition identifier from its input data,
 * looks the edition up in the catalogue feed and fetches its asset list. It then starts one
 * coroutine per asset; these coroutines share an atomic success flag and an atomic counter. After
 * all of them finish, it posts the final progress and returns success only if no asset failed. Any
 * exception thrown outside the asset coroutines posts (0, 1) progress and returns failure.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.internal.closeQuietly

internal class EditionDownload(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * The non-null assertion throws when the input data carries no "identifier" string, so the
     * worker cannot be built without it.
     */
    val identifier = workerParams.inputData.getString("identifier")!!

    override suspend fun doWork(): Result = coroutineScope {
        App.getLog().i("Starting download for $identifier")

        // Shared by every asset coroutine, which run concurrently, so reads and writes go through
        // the atomic.
        var succeeded = AtomicBoolean(true)

        try {
            // If the edition is not in the feed, the job fails without posting any progress.
            val feedItem = App.getCatalogFeed().getFeedByFeedId(identifier) ?: return@coroutineScope Result.failure()
            // Counts only successful assets; for example, if 3 of 5 assets succeed, the final
            // progress is (3, 5).
            val progress = AtomicInteger(0)
            // Posts (0, 1) before the asset count is known, with the flag set to true.
            App.getEditionLibrary().updateProgress(feedItem.identifier, true, Pair(0, 1))
            val timeline = App.getEditionLibrary().assetsFor(feedItem.identifier)
            // A null asset list and an empty one both fail with (0, 1) progress, but they are
            // logged differently.
            if (timeline == null) {
                App.getLog().i("Failed download for $identifier : couldn't get timeline")
                App.getEditionLibrary().updateProgress(feedItem.identifier, false, Pair(0, 1))
                return@coroutineScope Result.failure()
            }

            if (timeline.isEmpty()) {
                App.getLog().i("Failed download for $identifier : no assets");
                App.getEditionLibrary().updateProgress(feedItem.identifier, false, Pair(0, 1))
                return@coroutineScope Result.failure()
            }

            // Download every asset concurrently; any failure marks the whole download as unsuccessful
            val deferredActions = timeline.map { asset ->
                async {
                    try {
                        val response = App.getEditionLibrary().downloader.download(asset)
                        response.closeQuietly()
                        // A non-successful response does not count as progress and clears
                        // succeeded, so the result is failure when fewer than total assets are
                        // done.
                        if (response.isSuccessful) {
                            // The flag turns false once any asset has failed or the scope is no
                            // longer active; for example, the second success out of 4 posts (2,
                            // 4).
                            App.getEditionLibrary().updateProgress(
                                feedItem.identifier,
                                succeeded.get() && this.isActive,
                                Pair(progress.incrementAndGet(), timeline.size)
                            )
                        } else {
                            succeeded.set(false)
                        }
                    } catch (exception: Exception) {
                        succeeded.set(false)
                        // Logs the exception's cause when one exists, and otherwise the exception
                        // itself.
                        App.getLog().i("Failing download for $identifier : ${exception.cause ?: exception}")
                    }
                }
            }

            // Wait for every asset download to finish
            deferredActions.awaitAll()
            // The final update always passes false, with however many assets succeeded.
            App.getEditionLibrary().updateProgress(
                feedItem.identifier,
                false,
                Pair(
                    progress.get(),
                    timeline.size
                )
            )

            if (succeeded.get()) {
                App.getLog().i("Completed download for $identifier")
                Result.success()
            } else {
                App.getLog().i("Failed download for $identifier")
                Result.failure()
            }
        } catch (exception: Exception) {
            App.getLog().i("Failed download for $identifier : ${exception.cause ?: exception}")
            succeeded.set(false)
            // Resets progress to (0, 1) using the raw input identifier.
            App.getEditionLibrary().updateProgress(identifier, false, Pair(0, 1))
            Result.failure()
        }
    }
}
