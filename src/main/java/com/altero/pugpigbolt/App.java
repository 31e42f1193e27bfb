/*
 * Holds the app's shared services in a single enum instance and starts them in two phases. init
 * runs once: it registers a locale-change receiver, checks a manifest meta-data entry, then
 * runImmediately builds the synchronous pieces (preferences, logging, session, bundle, config and
 * theme, analytics, auth, paywall, downloader, edition library, catalog feed, security) and waits
 * for a SecurityChecked local broadcast. That broadcast adds auth providers and starts runAsync on
 * a new thread. runAsync starts the local web server, derives the base URLs, URL rewriter and
 * saved timeline, then on the main thread registers an auth-change listener, releases the
 * runAsyncComplete latch and broadcasts AppIsReady. Static getters expose this state, and those
 * backed by runAsync return null until it finishes, which awaitReady and isReady let callers wait
 * for. FeedTimelines are cached per feed id, and handleDeepLink maps incoming URIs to activity
 * launches or external handlers.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.util.RunnableWith;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.audio.BoltAudioNotificationDelegate;
import com.altero.pugpigbolt.audio.BoltAudioUIEventListener;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.SavedTimeline;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.Timeline;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.domain.UpgradeCheck;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsLog;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.net.security.Security;
import com.altero.pugpigbolt.ui.AnalyticsConsentActivity;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.FeedSelectActivity;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.OnboardingActivity;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.UriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The single enum constant gives one instance per class loader; all state lives in instance fields
 * that the static getters read through INSTANCE.
 */
public enum App { INSTANCE;

    /**
     * Stays null until init or initForTesting runs; init uses this null check to run its setup
     * only once.
     */
    private Context applicationContext;
    private Auth auth;
    /**
     * Keyed by feed identifier and filled only by getOrCreateTimelineByFeedRef; the lookups also
     * read it as a fallback when the catalog feed has no reference for an id.
     */
    private Map<String, FeedTimeline> cachedFeedTimelines = new HashMap<>();
    private String sourceBaseUrl, localBaseURL, noxyBaseUrl;
    private URLRewriter urlRewriter;
    private BoltConfig config;
    private BoltTheme theme;
    private BoltTheme darkTheme;
    private SavedTimeline savedTimeline;
    private Session session;
    private Share share;
    /**
     * Registered at the end of runImmediately and unregistered by its own SecurityChecked handler.
     */
    private AppBroadcastReceiver localBroadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver languageChangeReceiver;
    private NewDownloader downloader;
    private EditionLibrary editionLibrary;
    private AnalyticsDispatcher analytics;
    private Device device;
    /**
     * boltWebVersion is only assigned through setBoltWebVersion; the two URL fields are set in
     * runAsync.
     */
    private String boltTimelineHtmlUrl, boltStorefrontHtmlUrl, boltWebVersion;
    private String authority, boltPropertiesUrl;
    private PaywallManager paywallManager;
    private Security security;
    private CatalogFeed catalogFeed;
    private Log log;
    /**
     * Held weakly so the singleton does not keep a destroyed activity reachable; it reads as null
     * once the activity is collected.
     */
    private WeakReference<Activity> foregroundActivity;
    /**
     * Snapshot of auth.isAuthorised(), taken after the security check and after each auth change;
     * the auth listener compares against it to react only to real transitions.
     */
    private boolean lastKnownIsAuthorisedState = false;

    /**
     * Both paths are appended to sourceBaseUrl for the timeline and storefront URLs and are
     * matched in handleDeepLink as plain app-open links.
     */
    private final static String BOLT_TIMELINE_PATH = "/bolt_timeline.html";
    private final static String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";


    // For running automated tests
    public void initForTesting(Context context) {
        // Sets only the context, preferences and a non-debug log, so every other getter returns
        // null in tests.
        applicationContext = context;
        // Uses the same preferences file name as runImmediately, so tests read and write the same
        // keys.
        UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        log = new Log(applicationContext, "PugpigBolt", false);
    }

    /***
    **** Bolt initialisation
   ***/

    public void init(Context context, String authority) {
        // Makes init idempotent: later calls, even with a different authority, change nothing.
        if (applicationContext == null) {
            
            applicationContext = context;
            localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            // Anonymous receiver for system locale changes; it reads BoltBundle.activeBundle,
            // which runImmediately sets before the app is usable.
            languageChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Whenever the system locale changes, the active bundle picks its locale again
                    // and its localized strings replace the ones in use.
                    BoltBundle.activeBundle.resolveLocale();
                    StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
                }
            };
            // Registered on the application context for ACTION_LOCALE_CHANGED, so it follows the
            // process rather than any activity.
            applicationContext.registerReceiver(languageChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
            // Stored before runImmediately because Share is built from it later in runAsync.
            this.authority = authority;

            // Runs before any service is built, so a build lacking the meta-data entry fails at
            // once with IllegalStateException.
            checkManifestCanary();
            runImmediately();
        }
    }

    /**
     * Reads the application's manifest meta-data and requires the canary key to hold a String; a
     * missing key or a value of another type (for example an integer) leaves manifestOkay false.
     */
    private void checkManifestCanary() {
        boolean manifestOkay = false;

        PackageManager pm = applicationContext.getPackageManager();

        try {
            ApplicationInfo ai = pm.getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Object canary = ai.metaData.get("com.altero.manifestcanary");

            if (canary instanceof String)
                manifestOkay = true;
        } catch (PackageManager.NameNotFoundException exc) {
            // can't happen...
        }

        if (!manifestOkay) {
            throw new IllegalStateException("Missing manifest canary - build incomplete");
        }

    }

    /**
     * Order matters: Firebase is initialised before Crashlytics is used, preferences are set
     * before setActiveBundle reads the active configuration version, and setActiveBundle runs
     * before anything reads config. It ends by waiting for SecurityChecked instead of finishing
     * startup.
     */
    private void runImmediately() {
        // set up firebase SDK
        FirebaseApp.initializeApp(applicationContext);

        // Set up our Audio Player
        PugpigAudioPlayer.setUp(() -> applicationContext, applicationContext.getString(R.string.app_id), new BoltAudioNotificationDelegate(applicationContext));
        // The log listener reads the log field when called; log is assigned further down in this
        // method.
        PugpigAudioPlayer.setUIEventListener(new BoltAudioUIEventListener());
        PugpigAudioPlayer.setLogListener(new AudioEventLogListener() {
            @Override
            public void logD(String message) {
                // Debug audio messages are forwarded only in debug mode, while error messages are
                // always logged, as warnings.
                if (AppUtils.isDebugMode()) {
                    log.d("Audio - %s", message);
                }
            }

            @Override
            public void logE(String message) {
                log.w("Audio - %s", message);
            }
        });

        // Crashlytics is touched only when AppFirebase reports Firebase as available.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("BoltVersion", "3.6.3");
        }

        // 1b. Set up Shared Prefs
        UserDefaults.settings = applicationContext.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

        // 1c. Set up logging
        log = new Log(applicationContext, "PugpigBolt", AppUtils.isDebugMode());

        if (AppUtils.isDebugMode()) {
            log.i("debug mode");
            // Lets the platform's remote WebView inspector attach in debug builds only.
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 2. Sandbox reset - development and debug feature
        SandboxReset.sharedInstance().onApplicationCreate(applicationContext);

        // 3. Device info
        device = new Device(applicationContext);

        // 4. Session
        session = new Session(applicationContext, localBroadcastManager);

        // 4b. Load the currently active bundle
        try {
            // Version 0 is the stock bundle. If a stored non-zero version fails to load, the
            // stored version is reset to 0 and loading is retried once; a failure with version 0,
            // or on that retry, propagates and aborts startup.
            setActiveBundle(App.INSTANCE.activeConfigurationVersion());
        } catch (Exception e) {
            if (App.INSTANCE.activeConfigurationVersion() == 0) {
                throw e;
            } else {
                // can't launch with the dynamic bundle
                getLog().d("ERROR: failed to load dynamic bundle " + App.INSTANCE.activeConfigurationVersion() + " at startup. Reverting to stock bundle.\n" + e);
                App.INSTANCE.setActiveConfigurationVersion(0);
                // retry
                setActiveBundle(App.INSTANCE.activeConfigurationVersion());
            }
        }

        // config here is the field just filled by setActiveBundle.
        if (config.isPreviewBuild) {
            getLog().d("Running in preview mode");
        }

        ReviewManager.trackLaunch();

        new AppFirebase();

        // 8. Analytics
        addAnalyticsProviders();

        // 9. Auth
        auth = new Auth(applicationContext);

        // paywall manager for metered / standard
        BoltConfig config = App.getConfig();
        // Only standard and metered types build a manager; any other type leaves paywallManager
        // null, so getPaywallManager can return null.
        switch (config.paywall.type) {
            case standard:
                paywallManager = new StandardPaywallManager(config.paywall);
                break;
            case metered:
                paywallManager = new MeteredPaywallManager(config.paywall);
                break;
            default:
                break;
        }

        // When the config offers no dark mode the app is forced to MODE_NIGHT_NO; otherwise the
        // stored user choice applies, whose default of -1 is
        // AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
        boolean darkmode = config.darkModeIsAvailable();
        AppCompatDelegate.setDefaultNightMode(darkmode ? App.INSTANCE.userDarkmodeSetting() : AppCompatDelegate.MODE_NIGHT_NO);

        // 10. Downloader
        getLog().d("Starting downloader service...");

        // One Cache instance is shared by the downloader and the edition library; getCacheFile can
        // return null when no cache directory could be created.
        Cache cache = new Cache(getCacheFile("/bolt_cache/"));

        // Base headers for all requests: the WebView user agent and a reader marker header, plus a
        // preview header in preview builds.
        Headers.Builder headers = new Headers.Builder()
                .set("User-Agent", WebViewHelper.getUserAgent())
                .set("X-Pugpig-Bolt-Reader", "true");

        if (getConfig().isPreviewBuild) {
            headers.set("x-pugpig-preview", "true");
        }

        // Headers.Builder.build() returns an immutable Headers, so the user-agent change below
        // does not reach the downloader.
        downloader = new NewDownloader(cache, headers.build());

        // The edition library gets the same headers, including the preview flag, but the alternate
        // user agent from getUserAgent(true).
        headers.set("User-Agent", WebViewHelper.getUserAgent(true));

        editionLibrary = new EditionLibrary(getInternalFilesDir("library.json"), cache, headers.build());

        catalogFeed = new CatalogFeed(config.timeLinesURL, downloader);

        // The receiver map below holds SecurityChecked as its only action, and the rest of startup
        // waits for that local broadcast.
        security = new Security(localBroadcastManager);

        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> runnables = new HashMap<>();

        runnables.put(AppBroadcastReceiver.Action.SecurityChecked, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle p) {
                // Unregistering first means a repeated SecurityChecked broadcast cannot add the
                // auth providers again or start runAsync twice.
                localBroadcastReceiver.unregister();

                // Auth providers are only added once the security check is complete

                for (BoltConfig.AuthConfig auth : config.authProviders) {
                    // App.this.auth is needed because the loop variable named auth shadows the
                    // field.
                    App.this.auth.addPugpigAuth(auth.key, auth.type, auth.url, auth.allowRegistration, auth.getLoginProvider());
                }

                App.this.auth.addStoreAuths(config.googleStoreBaseUrl, config.googleSubscriptionSkus, config.activeGoogleSubscriptionSkus, config.amazonParentSubscriptionSku, config.amazonChildSubscriptionSkus, config.activeAmazonChildSubscriptionSkus);

                // Captured before the auth-change listener exists, so the listener's first
                // comparison starts from the state after providers were added.
                lastKnownIsAuthorisedState = App.this.auth.isAuthorised();

                // runAsync starts the web server and does file work, so it runs on a new thread
                // rather than the broadcast's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runAsync();
                    }
                }).start();
            }
        });

        localBroadcastReceiver = AppBroadcastReceiver.register(applicationContext, runnables);
    }

    /**
     * Slower start-up work, run on a background thread
     */

    private CountDownLatch runAsyncComplete = new CountDownLatch(1);

    /**
     * Runs on a background thread; everything it assigns is what getters such as getURLWriter,
     * getShare and getSavedTimeline return, and it hands the last steps to the main thread.
     */
    private void runAsync() {
        // set up website domain consts
        share = new Share(applicationContext, authority);

        sourceBaseUrl = "https://" + config.liveDomain;

        // 5. Noxy
        int port = App.getSharedPreferences().getInt("com.altero.pugpigbolt.webserver.port", config.internalServerPort);

        // startServer may bind a port other than the requested one, which the check below records
        // for the next launch.
        WebServer server = new WebServer(port, sourceBaseUrl).startServer();

        // If we were provided a port number to use which was not available
        if (server.port != port) {
            // Record the port number that we actually ended up running for future reference
            App.getSharedPreferences().edit().putInt("com.altero.pugpigbolt.webserver.port", server.port).apply();
        }

        // localBaseURL and noxyBaseUrl hold the same value from the running server.
        localBaseURL = server.getLocalBaseURL();

        // 6. Download Manager
        editionLibrary.runGarbageCollection();

        noxyBaseUrl = server.getLocalBaseURL();

        boltTimelineHtmlUrl = sourceBaseUrl + BOLT_TIMELINE_PATH;

        boltStorefrontHtmlUrl = sourceBaseUrl + BOLT_STOREFRONT_PATH;

        // Built from the config_domain string resource, not from the live domain, so properties
        // can come from another host.
        boltPropertiesUrl = "https://" + applicationContext.getString(R.string.config_domain) + "/bolt_properties.json";

        // The shared rewriter maps between remote and local URLs with a base path of "/"; per-feed
        // timelines get their own rewriter with the feed's path.
        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseURL, "/");

        getLog().d("Loading saved timeline...");

        // The saved timeline is stored as text under the app's internal files directory.
        savedTimeline = new SavedTimeline(getTextStore("timelines/SavedTimeline.json"), urlRewriter);

        getLog().d("App initialised");

        // back on the UI thread do any final things that need it
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        // Auth-listener registration, the latch release and the AppIsReady broadcast all happen on
        // the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                log.i("%s", WebViewHelper.getWebVersion(applicationContext));

                // logout auth and restart if required stuff need to be here on main thread
                auth.addOnAuthChanged(this.hashCode(), new IRunnableWith<String>() {
                    @Override
                    public void run(String data) {
                        // Compares against the stored snapshot so repeated notifications with no
                        // change in authorisation do nothing.
                        boolean authChanged = lastKnownIsAuthorisedState != auth.isAuthorised();
                        if (authChanged) {
                            // if logged out & access required - restart to get back to access code entry
                            if (App.getAuth().requiresLogin()) {
                                log.i("Signed out but access required - restarting");

                                Intent i = new Intent(applicationContext, LauncherActivity.class);
                                // NEW_TASK is required because the start comes from the
                                // application context; CLEAR_TASK drops the existing back stack.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                applicationContext.startActivity(i);
                            } else {
                                log.d("Authorisation state changed - scheduling timeline reload");
                                session.reset();
                            }
                        }
                        // Updated on every call so the next notification compares against the
                        // latest state.
                        lastKnownIsAuthorisedState = auth.isAuthorised();
                    }
                });

                // check props on start up and schedule future updates
                UpgradeCheck.schedulePropertiesUpdate();

                // trigger asyncComplete flag
                runAsyncComplete.countDown();

                getLog().d("App ready");

                AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
            }
        });
    }

    /**
     * Order matters: the bundle must exist before its strings, config and theme are read, and the
     * config must exist before the themes, which take it as an argument. A dark theme is loaded
     * only when the config has a darkmode settings item.
     */
    private void setActiveBundle(int bundleId) {
        // 4. Active bundle
        BoltBundle.activeBundle = new BoltBundle(bundleId);
        Map<String, String> bundleOverride = BoltBundle.activeBundle.loadLocalizedStringBundle();
        StringUtils.localizedOverrides = bundleOverride;
        // set up config and theme
        config = new BoltConfig(BoltBundle.activeBundle);
        theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");

        if (config.hasSettingsItem("darkmode")) {
            // load in alt theme
            darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
        }
    }

    /**
     * Joins the given relative name onto the context's internal files directory.
     */
    private File getInternalFile(Context ctx, String filename) {
        File result = new File(FileUtils.appendPath(ctx.getFilesDir().getAbsolutePath(), filename));

        return result;
    }

    /**
     * Returns a new TextStore on each call; two callers with the same name share the file, not the
     * object.
     */
    public TextStore getTextStore(String filename) {
        return new TextStore(getInternalFile(applicationContext, filename));
    }

    /***
     ****  timelines
     ***/

    private Set<String> feedIdsFromJSON(JSONObject json) {
        // Collects the distinct non-empty "id" values from the "timelines" array. For
        // {"timelines":[{"id":"a"},{"id":""},{"id":"a"}]} the result is {"a"}; a null json or a
        // missing array gives an empty set, null entries are skipped, and a non-object entry makes
        // the cast throw ClassCastException.
        Set<String> result = new HashSet<>();

        if (json != null) {
            JSONArray timelines = json.optJSONArray("timelines");
            if (timelines != null) {
                for (int i = 0; i < timelines.length(); i++) {
                    JSONObject timelineInfo = (JSONObject) timelines.opt(i);

                    // Get the identifier from the fetched info
                    if (timelineInfo != null) {
                        String identifier = JSONUtils.string(timelineInfo, "id", null);
                        if (!TextUtils.isEmpty(identifier)) {
                            result.add(identifier);
                        }
                    }
                }
            }
        }

        return result;
    }

    /***
     *   Analytics
     ***/

    protected void addAnalyticsProviders() {
        // The logging provider is always added first; config-driven providers follow in key order.
        analytics = new AnalyticsDispatcher();
        analytics.addProvider(new AnalyticsLog());

        // provider analytics
        Iterator<String> registeredProviders = config.analytics().keys();
        // Regular providers may become the push dispatcher, so they receive the config's push
        // provider name.
        while (registeredProviders.hasNext()) {
            String key = registeredProviders.next();
            addAnalyticsProvider(key, config.analytics().optJSONObject(key), config.pushProvider);
        }

        // aggregate analytics
        Iterator<String> aggregates = config.aggregateAnalytics().keys();
        while (aggregates.hasNext()) {
            String key = aggregates.next();
            // Aggregate providers pass null as the push name, so none of them can become the push
            // dispatcher.
            addAnalyticsProvider(key, config.aggregateAnalytics().optJSONObject(key), null);
        }

        // pass the analytics on to the audio player
        PugpigAudioPlayer.setAnalyticsManager(analytics);
    }

    private void addAnalyticsProvider(String name, JSONObject parameters, String pushProviderName) {

        // Providers are created by class name from the analytics package via ClassUtils; a null
        // result from that lookup adds nothing, and names the config does not list are only
        // logged.
        if (App.getConfig().hasProvider(name)) {
            Analytics analytics = ClassUtils.instanceFromName(name, "com.altero.pugpigbolt.net.analytics", Analytics.class, parameters);
            if (analytics != null) {
                this.analytics.addProvider(analytics);

                // first push capable provider wins
                if (this.analytics.pushDispatcher == null && name.equals(pushProviderName)) {
                    if (analytics instanceof Push) {
                        this.analytics.pushDispatcher = (Push) analytics;
                    }
                }
            }
        } else {
            getLog().d("Couldn't initialise analytics provider %s: not available", name);
        }
    }

    /***
     **** Singletons
     ***/

    public static int getVersionCode() {
        // Read from an integer resource, not from the package manager.
        return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
    }

    public static Context getContext() {
        return INSTANCE.applicationContext;
    }

    /**
     * Passing null clears the stored activity instead of wrapping null.
     */
    public static void setForegroundActivity(Activity activity) {
        if (activity == null) {
            INSTANCE.foregroundActivity = null;
        } else {
            INSTANCE.foregroundActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Returns null when no activity was set, when it was cleared, or once the referenced activity
     * was collected.
     */
    public static Activity foregroundActivity() {
        WeakReference<Activity> ref = INSTANCE.foregroundActivity;

        return ref != null ? ref.get() : null;
    }

    /**
     * The same preferences set up in init; null before init runs.
     */
    public static SharedPreferences getSharedPreferences() {
        return UserDefaults.settings;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return INSTANCE.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static Log getLog() {
        return INSTANCE.log;
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return INSTANCE.localBroadcastManager;
    }

    /***
     *  URL rewriting (where literal absolute URLs are necessary)
     ***/

    public static URLRewriter getURLWriter() {
        // Null until runAsync has run; handleDeepLink checks for that before rewriting.
        return INSTANCE.urlRewriter;
    }

    public static CatalogFeed getCatalogFeed() { return INSTANCE.catalogFeed; }

    public static BoltConfig getConfig() {
        return INSTANCE.config;
    }

    public static Share getShare() {
        return INSTANCE.share;
    }

    public static SavedTimeline getSavedTimeline() {
        return INSTANCE.savedTimeline;
    }

    public static NewDownloader getDownloader() {
        return INSTANCE.downloader;
    }

    public static EditionLibrary getEditionLibrary() {
        return INSTANCE.editionLibrary;
    }

    public static Session getSession() {
        return INSTANCE.session;
    }

    public static AnalyticsDispatcher getAnalytics() {
        return INSTANCE.analytics;
    }

    public static Device getDevice() {
        return INSTANCE.device;
    }

    public static BoltTheme getTheme() {
        // The dark theme is used only when it was loaded and the app is currently in dark mode;
        // otherwise the regular theme.
        return (INSTANCE.darkTheme != null && AppUtils.isAppInDarkmode()) ? INSTANCE.darkTheme : INSTANCE.theme;
    }

    public static Auth getAuth() {
        return INSTANCE.auth;
    }

    /**
     * Null when the configured paywall type is neither standard nor metered.
     */
    public static PaywallManager getPaywallManager() {
        return INSTANCE.paywallManager;
    }

    public static Security getSecurity() {
        return INSTANCE.security;
    }

    /**
     * Same value as the local base URL; null until runAsync has run.
     */
    public static String getNoxyBaseUrl() {
        return INSTANCE.noxyBaseUrl;
    }

    // https://content.example/bolt_timeline.html (non local)
    public static String getBoltTimelineHtmlUrl() {
        return INSTANCE.boltTimelineHtmlUrl;
    }

    public static String getBoltStorefrontHtmlUrl() { return INSTANCE.boltStorefrontHtmlUrl; }

    public static String getBoltPropertiesUrl() {
        return INSTANCE.boltPropertiesUrl;
    }

    public static String getBoltWebVersion() {
        return INSTANCE.boltWebVersion;
    }

    /**
     * Also records the version as a Crashlytics custom key when Firebase is available.
     */
    public static void setBoltWebVersion(String version) {
        INSTANCE.boltWebVersion = version;

        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("BoltTimelineVersion", version);
        }
    }

    public static String getConfigurationUrlForVersion(int version) {
        return INSTANCE.sourceBaseUrl + "/bolt/config/" + version + "/" + getContext().getString(R.string.platform) + "/bundle.zip";
    }

    /**
     * For example itemType story and id 42 gives the base URL plus /search/item/story/42.json.
     */
    public static String getSearchUrl(String itemType, String id) {
        return INSTANCE.sourceBaseUrl + "/search/item/" + itemType + "/" + id + ".json";
    }

    public static String getLiveDomain() {
        return INSTANCE.config.liveDomain;
    }

    /**
     * Blocks until the latch opens. The latch is released from a runnable posted to the main
     * looper, so calling this on the main thread before that runnable runs never returns; an
     * interrupt returns at once, possibly before startup is done.
     */
    public static void awaitReady() {
        try {
            INSTANCE.runAsyncComplete.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * True only after the main-thread part of runAsync has run.
     */
    public static boolean isReady() {
        return INSTANCE.runAsyncComplete.getCount() == 0;
    }

    /***
     *  push release and debug settings through to the runtime
     ***/

    public static boolean isConfigurationModeActive() {
        // Persisted flag, defaulting to false when never written.
        return App.getSharedPreferences().getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }

    public static void setConfigurationModeActive(boolean isActive) {
        App.getSharedPreferences().edit().putBoolean("com.altero.pugpigbolt.configurationmode", isActive).apply();
    }

    /**
     * 0, the default, is the stock bundle that runImmediately falls back to when a stored version
     * fails to load.
     */
    public static int activeConfigurationVersion() {
        return App.getSharedPreferences().getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
    }

    public static void setActiveConfigurationVersion(int newConfigurationVersion) {
        App.getSharedPreferences().edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", newConfigurationVersion).apply();
    }

    /**
     * Stored as a float and widened to double; 1.0 is the default when unset.
     */
    public static double activeFontSize() {
        return App.getSharedPreferences().getFloat("com.altero.pugpigbolt.fontsize", 1.0f);
    }

    public static void setActiveFontSize(double size) {
        // Narrowed to float for storage, so a value read back may differ slightly from the double
        // passed in.
        App.getSharedPreferences().edit().putFloat("com.altero.pugpigbolt.fontsize", (float) size).apply();
    }

    /**
     * The default -1 equals AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, which runImmediately
     * passes to setDefaultNightMode.
     */
    public static int userDarkmodeSetting() { return App.getSharedPreferences().getInt("com.altero.pugpigbolt.darkmode", -1); }

    public static void setUserDarkmodeSetting(int autoDarkMode) { App.getSharedPreferences().edit().putInt("com.altero.pugpigbolt.darkmode", autoDarkMode).apply(); }

    /***
     *  logging
     ***/

    public static void trackNonFatalException(Exception e) {
        // Recorded only when Firebase is available; otherwise the exception is dropped.
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /***
     *  cache and other local directories
    ***/

    public static File getCacheFile(String filename) {
        // Tries the external cache directory first, then the internal one, creating the
        // subdirectory in each; returns null when neither exists afterwards. For "/bolt_cache/"
        // the usual result is the external cache path followed by bolt_cache.
        File dir = null;

        // first try external cache directory
        File file = INSTANCE.applicationContext.getExternalCacheDir();

        if (file != null) {
            file = new File(FileUtils.appendPath(file.getAbsolutePath(), filename));

            // mkdirs returns false when the directory already exists, so success is judged by
            // exists() afterwards.
            file.mkdirs();

            dir = (file.exists()) ? file : null;
        }

        if (dir == null) {
            getLog().w("External Cache directory unavailable");
            // try cache directory
            file = INSTANCE.applicationContext.getCacheDir();

            if (file != null) {
                file = new File(FileUtils.appendPath(file.getAbsolutePath(), filename));

                file.mkdirs();

                dir = (file.exists()) ? file : null;
            }
        }

        if (dir == null) {
            getLog().w("Cache directory unavailable");
        }

        return dir;
    }

    /**
     * Same path rule as getTextStore, exposed statically for callers that need a File.
     */
    public static File getInternalFilesDir(String filename) {
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, filename);
    }

    /***
     * Timeline Utils
     */
    public static Timeline getTimelineByStory(Story story) {
        // Returns the story's feed timeline only if that timeline actually contains the story,
        // otherwise null.
        Timeline timeline = getTimelineByFeedIdSynchronously(story.getFeedId());
        boolean isTimelineIdMatch = timeline != null && timeline.containsStory(story);

        return isTimelineIdMatch ? timeline : null;
    }

    /**
     * The callback receives the catalog's timeline when the feed is known; otherwise it gets the
     * cached timeline for that id, which may be null.
     */
    public static void getTimelineByFeedId(final String feedId, final RunnableWith<FeedTimeline> callback) {
        getCatalogFeed().getFeedByFeedId(feedId, new RunnableWith<FeedReference>() {
                    @Override
                    public void run(FeedReference feedReference) {
                        // probably not downloaded, might be in the allowed set
                        if (feedReference == null) {
                            callback.run(INSTANCE.cachedFeedTimelines.get(feedId));
                        } else {
                            callback.run(App.getTimelineByFeedRef(feedReference));
                        }
                    }
                });
    }

    /**
     * Blocking counterpart of getTimelineByFeedId with the same fallback to the cache.
     */
    public static FeedTimeline getTimelineByFeedIdSynchronously(final String feedId) {
        FeedReference feedReference = getCatalogFeed().getFeedByFeedIdSynchronously(feedId);

        if (feedReference == null) {
            // probably not downloaded, might be in the allowed set
            return INSTANCE.cachedFeedTimelines.get(feedId);
        } else {
            return getTimelineByFeedRef(feedReference);
        }
    }

    public static FeedTimeline getTimelineByFeedRef(FeedReference feedReference) {
        return INSTANCE.getOrCreateTimelineByFeedRef(feedReference);
    }

    private FeedTimeline getOrCreateTimelineByFeedRef(FeedReference feedRef) {
        FeedTimeline timeline;
        timeline = cachedFeedTimelines.get(feedRef.identifier);
        if (timeline == null) {
            timeline = new FeedTimeline(App.INSTANCE.getTextStore("timelines/" + feedRef.identifier + ".json"), feedRef, new URLRewriter(sourceBaseUrl, localBaseURL, feedRef.url.getPath()), noxyBaseUrl + feedRef.url.getPath(), feedRef.url.toExternalForm());
            cachedFeedTimelines.put(feedRef.identifier, timeline);
        }
        return timeline;
    }

    /**
     * Does nothing when auth has no store product for the feed or the catalog has no reference for
     * it. With no foreground activity it retries once after 500 ms with retry false, so at most
     * two attempts; the selection is tracked before the purchase starts.
     */
    private void buyFeedId(final String feedId, boolean retry) {
        final String productId = getAuth().storeProductId(feedId);
        if (!TextUtils.isEmpty(productId)) {
            getCatalogFeed().getFeedByFeedId(feedId, new RunnableWith<FeedReference>() {
                @Override
                public void run(FeedReference feedReference) {
                    if (feedReference != null) {
                        Activity activity = foregroundActivity();

                        if (activity == null) {
                            // possibly just opening the app?
                            if (retry) {
                                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                                // The delayed retry runs on the main looper, giving a just-opening
                                // activity time to register as foreground.
                                handler.postDelayed(() -> {
                                    buyFeedId(feedId, false);
                                }, 500);
                            }
                        } else {
                            // starting purchase as requested, but we don't have a guarantee it ends in a purchase
                            getAnalytics().trackSinglePurchaseSelected(productId, null);

                            getAuth().storePurchase(activity, feedReference);
                        }
                    }
                }
            });
        }
    }

    /***
     *** handle deep linking, either from a push action or other entry point
     ***/

    public static boolean handleDeepLink(Context context, Uri uri, boolean fromPush) {
        // Returns true when it launched something or handled the link itself, false when the uri
        // is null or no intent resulted. fromPush decides whether launches get the tab container
        // placed beneath them.
        if (uri != null) {
            // 0. if we get a local URL handcrafted to take us to /somewhere/bolt_timeline.html#FEED
            if (WebServer.isProxyUrl(uri)) {
                if (getURLWriter() != null) {
                    // put it back to a remote URL
                    String representation = getURLWriter().sourceURL(uri.toString());

                    if (!TextUtils.isEmpty(representation)) {
                        Uri remoteUri = Uri.parse(representation);
                        getLog().i("handling deeplink: rewrote local > remote %s", uri);
                        // there's no Java tail recursion - heigh ho
                        return handleDeepLink(context, remoteUri, fromPush);
                    }
                }
            }

            getLog().i("handling deeplink %s", uri);

            Intent intent = null;

            // 1. if config says we should force an external webview to the URL, don't worry about anything else
            boolean forceExternalUrl = getConfig().isForcedExternalUrl(uri.toString());

            // A null path becomes empty so the comparisons below need no null checks.
            String path = (uri.getPath() != null) ? uri.getPath() : "";

            // 2. Treat any https:// with a path prefix of /, /index.html, /bolt_timeline.html and /bolt_storefront.html as a signal to launch the app contents normally,
            // then look for other special sauce, e.g.
            // https://contents/c/timelineset/all-feed-ids etc
            // https://contents/c/register  - redirect to registration

            if ("https".equals(uri.getScheme()) && INSTANCE.config.shouldOpenInternally(uri.getHost())) {
                // treat this as a link to app content
                if (path.equals("") || path.equals("/") || path.equals("/index.html") || path.equals(BOLT_TIMELINE_PATH) || path.equals(BOLT_STOREFRONT_PATH)) {
                    // normal app contents, nothing to launch here
                    getLog().i("non-content app open deeplink %s", uri);
                } else if (path.startsWith("/t/")) {
                    // timeline group deeplink https://content.example/t/<TIMELINE_GROUP_ID>/FEEDREF#STORYREF

                    Intent tabContainerIntent = new Intent(context, TabContainerActivity.class);
                    // An https link on a host the config opens internally with a path such as
                    // /t/news/feed1#story7 splits into ["", "t", "news", "feed1"], giving tab
                    // news, feed feed1 and story story7 from the fragment.
                    String[] parts = path.split("/");
                    String tabName = (parts.length > 2) ? parts[2] : null;
                    // An unknown or missing tab name leaves customTab null, so nothing is launched
                    // for this branch.
                    BoltConfig.CustomTab customTab = getConfig().tab(tabName);

                    if (customTab != null) {
                        // Only timeline tabs take a feed id from the path; other tab types ignore
                        // parts[3].
                        String feedId = (customTab.type == BoltConfig.TabType.timeline && parts.length > 3) ? parts[3] : null;
                        String storyId = uri.getEncodedFragment();

                        // check the tab is not hidden
                        if (!customTab.hidden) {
                            // For a settings tab, parts[3] names a menu entry; the first entry
                            // whose name matches produces the intent for that settings field.
                            if (customTab.type == BoltConfig.TabType.settings) {
                                if (customTab.parameters != null) {
                                    String field = (parts.length > 3) ? parts[3] : null;

                                    JSONArray menu = customTab.parameters.optJSONArray("menu");
                                    if (menu != null) {
                                        for (int i = 0; i < menu.length(); i++) {
                                            JSONObject menuItem = menu.optJSONObject(i);
                                            // A menu entry that is not a JSON object is skipped.
                                            if (menuItem == null) {
                                                continue;
                                            }
                                            String id = menuItem.optString("name", "");

                                            if (id.equals(field)) {
                                                intent = SettingsFragment.intentForField(id, tabName, menuItem.optString("type", ""), context);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // The tab container reads the selected tab, feed and story from these
                            // extras; feed and story may be null.
                            tabContainerIntent.putExtra("TCSA_SELECTED_TAB_NAME", tabName);
                            tabContainerIntent.putExtra("TCSA_SELECTED_FEED_ID", feedId);
                            tabContainerIntent.putExtra("TCSA_SELECTED_STORY_ID", storyId);

                            // The task stack puts the tab container first so Back from a settings
                            // screen lands in the app.
                            TaskStackBuilder tsb = TaskStackBuilder.create(context);
                            tsb.addNextIntent(tabContainerIntent);
                            // a matching settings field opens on top of the tab container
                            if (intent != null) {
                                tsb.addNextIntent(intent);
                            }
                            tsb.startActivities();

                            getLog().i("timeline group deeplink %s", uri);

                            // Visible tabs always return here, whether or not a settings field
                            // matched.
                            return true;
                        }

                        // hidden tabs open outside the tab container
                        intent = ExternalTabActivity.Companion.createIntent(context, tabName, feedId, storyId);
                    }

                    // Reached for unknown tabs, where intent stays null, and for hidden tabs,
                    // whose intent is launched by the common code at the end.
                    getLog().i("unrecognised timeline group deeplink %s", uri);
                } else if (path.startsWith("/d/id-")) {
                    // For /d/id-abc the id is abc. An empty id launches nothing and returns false,
                    // since this branch already excludes the plain /d/ branch below.
                    String dynamicId = path.substring("/d/id-".length());
                    if (!TextUtils.isEmpty(dynamicId)) {
                        intent = new Intent(context, TabContainerActivity.class);
                        intent.putExtra("TIMELINE_DYNAMIC_ID", dynamicId);

                        // From a push, the intent is started through a task stack; otherwise it is
                        // started directly.
                        if (fromPush) {
                            TaskStackBuilder.create(context).addNextIntent(intent).startActivities();
                        } else {
                            context.startActivity(intent);
                        }

                        return true;
                    }
                } else if (path.startsWith("/d/")) {
                    // dynamic timeline deeplink https://content.example/d/intent=topstories
                    intent = new Intent(context, TabContainerActivity.class);
                    // This test must come after the /d/id- test or those paths would land here.
                    // For /d/intent=topstories the extra holds intent=topstories.
                    intent.putExtra("TIMELINE_DYNAMIC", path.substring(3));

                    if (fromPush) {
                        TaskStackBuilder.create(context).addNextIntent(intent).startActivities();
                    } else {
                        context.startActivity(intent);
                    }

                    return true;
                } else if (path.startsWith("/c/")) {
                    // For /c/timelineset/a then command is timelineset and argument a. Java's
                    // split drops trailing empty strings, so /c/ alone leaves command null and
                    // nothing is launched.
                    String[] parts = path.split("/");
                    String command = (parts.length > 2) ? parts[2] : null;
                    String argument = (parts.length > 3) ? parts[3] : null;

                    if (command != null) {
                        switch (command) {
                            case "register":
                                intent = getAuth().getLinkSubscriptionIntent(context);
                                break;
                            case "signin":
                                // Sign-in is offered only when the user is not already authorised
                                // by a third party.
                                if (!getAuth().isAuthorisedByThirdParty()) {
                                    getAnalytics().trackLoginSelected(null, "Deeplink");
                                    intent = getAuth().getLoginIntent(context);
                                }
                                break;
                            case "timelineset":
                                if (argument != null) {
                                    intent = FeedSelectActivity.create(context, argument);
                                }
                                break;
                            case "onboarding":
                                intent = new Intent(context, OnboardingActivity.class);
                                break;
                            case "subscribe":
                                if (getAuth().isStoreEnabled()) {
                                    intent = new Intent(context, SubscribeActivity.class);
                                }
                                break;
                            case "analyticstracking":
                                if (getAnalytics().isConsentEnabled()) {
                                    intent = new Intent(context, AnalyticsConsentActivity.class);
                                }
                                break;
                            case "custom_icon":
                                intent =  new Intent(context, CustomIconsActivity.class);
                                break;
                            case "buy":
                                // not quite the regular old intent version
                                String requiredFeedId = (argument != null) ? argument : "";
                                // Handled without an intent: the purchase starts asynchronously,
                                // and the method returns true only for links that did not come
                                // from a push.
                                INSTANCE.buyFeedId(requiredFeedId, true);
                                return !fromPush;
                            case "voucher":
                                final String voucherCode = (argument != null) ? argument : "";
                                intent = getAuth().getVoucherCodeIntent(context, voucherCode);
                                break;
                            case "logs":
                                // Shows version info on whatever activity is in front 500 ms
                                // later; intent stays null, so the method returns false.
                                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                mainHandler.postDelayed(() -> {
                                    Activity activity = foregroundActivity();
                                    if (activity != null)
                                        SettingsFragment.showVersionInfo(activity);
                                }, 500);
                                break;
                            case "audioplayer":
                                intent = new Intent(context, AudioPlayerActivity.class);
                                break;
                        }
                    }
                } else if (!forceExternalUrl) {
                    // deeplink into a stock content page, e.g. https://contents/contact_us
                    getLog().i("opening deeplink content %s", uri);
                    // Any other internal path that is not forced external opens in the content
                    // screen, with the original link and a deeplink source label as extras.
                    intent = new Intent(context, ContentActivity.class);
                    intent.putExtra("DEEP_LINK", uri.toString());
                    intent.putExtra("SOURCE_SCREEN", "/Deeplink");
                } // otherwise we're going out external, e.g. to an article on the web or external content page
            } else if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                // mailto
                UriUtils.launchUri(context, uri, true);
                // mailto links are handed to UriUtils and always count as handled.
                return true;
            } else {
                // noxyBaseUrl is null until runAsync has run; until then no link is treated as
                // pointing to the local server.
                if (INSTANCE.getAuth().isRedirectUrl(uri) || (INSTANCE.getNoxyBaseUrl() != null && uri.toString()
                        .toLowerCase()
                        .startsWith(INSTANCE.getNoxyBaseUrl().toLowerCase()))) {
                    // a deeplink to create a redirect, or to our local server, should not bring about an external browser
                } else {
                    // otherwise, this is something that ought to go external
                    intent = UriUtils.getLaunchUriIntent(uri, forceExternalUrl, false);
                    // A null intent here means the link would reopen this app, and it is not
                    // launched.
                    if (intent != null) {
                        getLog().i("opening deeplink externally %s", uri);
                    } else {
                        getLog().i("opening deeplink externally aborted (self opening) %s", uri);
                    }
                }
            }

            // Shared launch for every branch that set intent without returning; from a push the
            // tab container sits beneath the target so Back returns into the app.
            if (intent != null) {
                if (fromPush) {
                    Intent tabContainerIntent = new Intent(context, TabContainerActivity.class);
                    TaskStackBuilder.create(context).addNextIntent(tabContainerIntent).addNextIntent(intent).startActivities();
                } else {
                    context.startActivity(intent);
                }

                return true;
            }
        }

        // Also reached when a branch only logged or found nothing to launch.
        return false;
    }

}
