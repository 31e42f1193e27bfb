package com.altero.pugpigbolt.domain

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigaudio.util.RunnableWith
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.net.Timeout
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

/**
 * Subscribes to the Catalog feed at startup, reporting status through a LiveData variable `state`.
 */

class CatalogFeed {

    val feedUrl: HttpUrl
    private val downloader: NewDownloader
    private val _state = MutableLiveData<FeedResult>()

    val state: LiveData<FeedResult>
        get() = _state

    /**
     * Read from any thread without waiting; it only changes inside the main-thread post in
     * setState, so it can lag behind the LiveData value briefly.
     */
    var synchronousState: FeedResult = FeedFailure("com.altero.pugpigbolt.domain.FeedResult.LOADING")

    constructor(feedUrl: URL, downloader: NewDownloader): this(feedUrl.toHttpUrlOrNull()!!, downloader)

    constructor(feedUrl: HttpUrl, downloader: NewDownloader) {
        this.feedUrl = feedUrl
        this.downloader = downloader
        setState(FeedFailure("com.altero.pugpigbolt.domain.FeedResult.LOADING"))
        // Stale-while-revalidate with a 2-unit timeout lets startup show a cached catalog quickly.
        downloader.download(
                feedUrl,
                CachePolicy.STALE_WHILE_REVALIDATE,
                Timeout(2),
                object : IRunnableWith2<Response, Exception> {
                    override fun run(response: Response?, e: Exception?) {
                        // The initial result waits for the app to be ready, because setState
                        // triggers syncUserWithFeeds, which reaches App.auth.
                        App.awaitReady()
                        if (response != null)
                            handleUpdate(response)
                        else {
                            // With neither a response nor an exception, the failure message is
                            // empty.
                            var errorMessage = ""
                            if (e != null)
                                // An exception with no message leaves the failure message empty.
                                errorMessage = e.localizedMessage ?: ""
                            setState(FeedFailure(errorMessage))
                        }
                    }
                }
        )
    }


    /**
     * Requests a new version of the catalog feed, and notifies the [state] LiveData of any changes.
     */
    fun update() {
        //Fail silently if there is no response
        downloader.download(feedUrl, completion = object : IRunnableWith2<Response, Exception> {
            override fun run(response: Response?, e: Exception?) {
                if (response != null)
                    handleUpdate(response)
                else if (e != null){  //fail silently, only logging the error
                    App.getLog().w("CatalogFeed: Failed to update %s", e.localizedMessage)
                }
            }
        })
    }

    private var responseHash: Int = 0

    private fun handleUpdate(response: Response) {
        // 304 means the cached copy is still current, so the state is left untouched; the response
        // is still closed to release its connection.
        if (response.code == 304) {
            response.close()
            return
        }

        if (!response.isSuccessful) {
            setState(FeedFailure("com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES"))
            response.close()
            return
        }
        val responseString = response.body?.string()
        response.close()

        //avoid doing further processing if the response isn't any different to the previous one
        if (synchronousState is FeedSuccess && responseString != null && responseString.hashCode() == responseHash)
            return

        var result: FeedResult = FeedFailure("com.altero.pugpigbolt.domain.FeedResult.NO_TIMELINES")
        if (responseString != null) {
            // The hash is recorded before parsing, so an identical body that parsed to no feeds is
            // parsed again on the next fetch, because the state is not a success.
            responseHash = responseString.hashCode()

            // Feed references are resolved against the URL of the request that produced the
            // response, which is not always the constructor's feedUrl.
            val feedUrl = URLUtils.URLWithString(response.request.url.toString())
            feedUrl.let {
                val json = JSONUtils.parse(responseString)
                val feedReferenceList = FeedReference.feedsFromJSON(it, json)
                feedReferenceList.let {
                    // Both null and an empty feed list count as NO_TIMELINES.
                    if (!feedReferenceList.isNullOrEmpty()) {
                        result = FeedSuccess(feedReferenceList)
                    }
                }
            }
        }
        setState(result)
    }

    /**
     * Helper method to ensure the CatalogFeed is only ever set from a main thread
     */
    private fun setState(state: FeedResult) {

        // Posting makes every state change land on the main thread in call order, so
        // synchronousState, the LiveData value and the user sync always move together.
        val mainThreadHandler = Handler(Looper.getMainLooper())
        mainThreadHandler.post {
            synchronousState = state
            _state.value = state
            syncUserWithFeeds()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    /**
     * By default, this is called everytime state.setValue() gets called. I.e. everytime the CatalogFeed changes state.
     * It syncs the user's stored products and the settings feed order with the latest feeds.
     */
    fun syncUserWithFeeds () {
        App.getAuth().storeRefreshProducts()
        FeedReference.refreshSettingsFeedOrder()
    }
    /**
     * Retrieves a single feed. If the feed doesn't exist, or null is passed in, the [RunnableWith]
     * function gets run with null as the result.
     *
     * @param feedId The identifier to retrieve
     * @param onCompletion The RunnableWith to run upon completion
     */

    fun getFeedByFeedId(feedId: String?, onCompletion: RunnableWith<FeedReference>) {

        if (feedId == null) {
            onCompletion.run(null)
            return
        }

        val localRef = this
        val observer = object : Observer<FeedResult> {
            override fun onChanged(feedResult: FeedResult) {
                feedResult.fold(
                        { feeds ->
                            feeds
                                    .filter    { // filter to the one we want
                                        it.identifier == feedId
                                    }.apply {
                                        if (isNotEmpty()) {
                                            onCompletion.run(get(0))
                                        } else {
                                            onCompletion.run(null)
                                        }
                                    }
                            // The observer removes itself after one answer, so onCompletion runs
                            // at most once per call.
                            localRef.state.removeObserver(this)
                        },
                        { failure ->
                            if (failure != "com.altero.pugpigbolt.domain.FeedResult.LOADING") {
                                onCompletion.run(null)
                                localRef.state.removeObserver(this)
                            }
                        }
                )
            }
        }

        // observeForever must be called on the main thread, so calls from other threads are posted
        // there. It delivers the current value at once if one is set.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val mainThreadHandler = Handler(Looper.getMainLooper())
            mainThreadHandler.post {
                state.observeForever(observer) }
        } else {
            state.observeForever(observer)
        }
    }

    /**
     * Suspends until the first non-loading state. If the catalog never leaves LOADING, this never
     * resumes.
     */
    suspend fun getFeedByFeedId(feedId: String?) : FeedReference? = suspendCoroutine { continuation ->
        getFeedByFeedId(feedId, object : RunnableWith<FeedReference> {
            override fun run(feed: FeedReference?) {
                continuation.resume(feed)
            }
        })
    }

    /**
     * Retrieves a single feed from the current state. If the feed hasn't been retrieved yet
     * or it does not exist, null is returned
     *
     * @param feedId The identifier to retrieve
     */
    fun getFeedByFeedIdSynchronously(feedId: String) : FeedReference? {

        return synchronousState.filteredById(feedId).fold(
                { feeds -> feeds.firstOrNull() },
                { null }
        )
    }

    /**
     * Retrieves a list of feeds based on a group. If the group doesn't exist, or null is passed in, the [RunnableWith]
     * function gets run with an empty list as the result
     *
     * The same rules regarding the usage of [onCompletion] apply as that of [getFeedByFeedId]
     *
     * @param groupName The group to retrieve feeds for
     * @param onCompletion The RunnableWith to run upon completion
     */

    private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: RunnableWith<List<FeedReference>>) {

        if (groupName == null) {
            onCompletion.run(listOf())
            return
        }

        var localRef = this
        val observer = object : Observer<FeedResult> {
            override fun onChanged(feedResult: FeedResult) {
                feedResult.filteredByAuthorisedOrderedFeedsForGroup(groupName).fold(
                    { feeds ->
                        onCompletion.run(feeds)
                        localRef.state.removeObserver(this)
                    },
                    { failure ->
                        if (failure != "com.altero.pugpigbolt.domain.FeedResult.LOADING") {
                            onCompletion.run(listOf())
                            localRef.state.removeObserver(this)
                        }
                    }
                )
            }
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            val mainThreadHandler = Handler(Looper.getMainLooper())
            mainThreadHandler.post {
                state.observeForever(observer) }
        } else {
            state.observeForever(observer)
        }
    }

    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> = suspendCoroutine { continuation ->
        getFilteredAuthorisedOrderedFeedsForGroup(groupName, object : RunnableWith<List<FeedReference>> {
            override fun run(feeds: List<FeedReference>?) {
                // The callback variant always passes a non-null list, either the feeds or an empty
                // list.
                continuation.resume(feeds!!)
            }
        })
    }



}
