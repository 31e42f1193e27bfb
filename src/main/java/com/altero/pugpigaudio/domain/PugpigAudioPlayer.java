/*
 * Static entry point holding the audio player's app-wide collaborators: a context delegate,
 * preferences, the application id, and the analytics, log, UI and notification callbacks. Every
 * callback starts as a do-nothing implementation, so components can call the getters without null
 * checks before the host app installs its own through the setters or setUp. setUp must run before
 * getContext, getApplicationName or getPreferences are used, because the context delegate and
 * preferences are set only there. setUp also initialises the player cache and the download
 * manager.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.altero.pugpigaudio.analytics.AudioEventLogListener;
import com.altero.pugpigaudio.analytics.AudioPlayerAnalytics;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigaudio.ui.UIEventListener;
import com.altero.pugpigaudio.ui.actions.AudioActionsBottomSheet;
import com.altero.pugpigaudio.ui.actions.AudioActionsPopupWindow;
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter;
import com.altero.pugpigaudio.ui.adapter.AudioViewHolder;
import com.altero.pugpigaudio.ui.adapter.HistoryHeaderViewHolder;
import com.altero.pugpigaudio.ui.adapter.QueueHeaderViewHolder;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigaudio.util.RunnableWith;

public class PugpigAudioPlayer {
    /**
     * Set only by setUp.
     */
    public static String applicationId = "";
    private static ContextDelegate applicationContextDelegate;
    private static AudioPreferences audioPreferences;
    /**
     * Default analytics sink that ignores every tracking call until setAnalyticsManager replaces
     * it.
     */
    private static AudioPlayerAnalytics analyticsManager = new AudioPlayerAnalytics() {
        public void trackAudioAddToQueue(AudioItem audioItem) {}
        public void trackAudioClear() {}
        public void trackAudioOfflineToggle(boolean isActive) {}
        public void trackAudioPlayerAppear(Activity context) {}
        public void trackAudioSkipNext(AudioItem audioItem, long currentPosition, long lastRegisteredPosition) {}
        public void trackAudioSkipPrevious(AudioItem audioItem, long currentPosition, long lastRegisteredPosition) {}
        public void trackAudioStartedPlaying(AudioItem audioItem, long currentPosition, long lastRegisteredPosition){}
        public void trackAudioPlay(AudioItem audioItem, long currentPosition, long lastRegisteredPosition) {}
        public void trackAudioPause(AudioItem audioItem, long currentPosition, long lastRegisteredPosition) {}
        public void trackAudioTrackComplete(AudioItem audioItem, long lastRegisteredPosition) {}
    };
    /**
     * Default log sink that drops all messages until setLogListener replaces it.
     */
    private static AudioEventLogListener logListener = new AudioEventLogListener() {
        public void logD(String s) {}
        public void logE(String s) {}
    };
    /**
     * Default UI hooks: the creation callbacks do nothing, and every getter returns null.
     */
    private static UIEventListener uiEventListener = new UIEventListener() {
        @Override
        public void onHistoryHeaderCreated(HistoryHeaderViewHolder viewHolder) {}

        @Override
        public void onQueueHeaderCreated(QueueHeaderViewHolder viewHolder) {}

        @Nullable
        @Override
        public String getQueuedHeaderSubtitle(int audioItemsCount, String formattedTotalDuration) {
            return null;
        }

        @Override
        public void onEmptyQueueCreated(AudioItemAdapter.EmptyQueueHolder viewHolder) {}

        @Override
        public void onQueuedAudioCreated(AudioViewHolder viewHolder) {}

        @Override
        public void onHistoryAudioCreated(AudioViewHolder viewHolder) {}

        @Nullable
        @Override
        public AudioPlayerFragment.AlertDialogText getClearAllAlertDialogText() {
            return null;
        }

        @Nullable
        @Override
        public AudioPlayerFragment.AlertDialogText getTrackSelectedAlertDialogText() {
            return null;
        }

        @Nullable
        @Override
        public Drawable getFallbackAudioViewHolderImage() {
            return null;
        }

        @Nullable
        @Override
        public Drawable getFallbackNowPlayingMiniImage() {
            return null;
        }

        @Nullable
        @Override
        public Drawable getFallbackNowPlayingImage() {
            return null;
        }

        @Nullable
        @Override
        public PendingIntent getAudioNotificationPendingIntent() {
            return null;
        }

        @Override
        public void onPlaybackRateUpdated(MaterialButton btnPlaybackRate, float value) {}

        // Completes immediately with a null bitmap, so callers waiting on the completion are not
        // left hanging when no loader is installed.
        public void retrieveBitmapFromUri(String imageUrl, Size formatSize, RunnableWith<Bitmap> completion) {
            completion.run(null);
        }

        @Override
        public void handleUrl(Context context, String url) {}

        @Override
        public void onOpenAudioPlayer(Context context) {

        }

        @Override
        public void onAudioPlayerCreated(AudioPlayerFragment fragment) {

        }

        @Override
        public void onMiniAudioPlayerCreated(MiniAudioPlayerFragment fragment) {

        }

        @Override
        public void onActionsBottomSheetCreated(AudioActionsBottomSheet bottomSheet) {

        }

        @Override
        public void onActionsPopupCreated(AudioActionsPopupWindow popupWindow) {

        }
    };

    /**
     * Default notification settings, with empty channel names, icon 0 and no fallback image; only
     * setUp replaces them, since there is no separate setter.
     */
    private static ServiceNotificationDelegate serviceNotificationDelegate = new ServiceNotificationDelegate() {
        @Override
        public String getDownloaderChannelName() {
            return "";
        }

        @Override
        public String getAudioPlayerChannelName() {
            return "";
        }

        @Override
        public int getSmallIcon() {
            return 0;
        }

        @Override
        public Bitmap getFallbackImage() {
            return null;
        }
    };

    public static void setUp(ContextDelegate delegate,
                             final String applicationResourceString,
                             final ServiceNotificationDelegate notificationDelegate) {
        // The delegate is stored first because AudioPreferences is built from getContext() just
        // below.
        applicationContextDelegate = delegate;
        applicationId = applicationResourceString;
        serviceNotificationDelegate = notificationDelegate;

        audioPreferences = new AudioPreferences(getContext());
        // The cache and download manager are initialised after the preferences exist, and every
        // call to setUp repeats these steps.
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    public interface ContextDelegate {
        Context getContext();
    }

    public static Context getContext() {
        // Throws NullPointerException if setUp has not yet supplied a delegate.
        return applicationContextDelegate.getContext();
    }

    /**
     * Returns null when the delegate yields no context. A labelRes of 0 means the label is a plain
     * string rather than a resource, so nonLocalizedLabel is used; otherwise the label resource is
     * resolved through the context.
     */
    public static String getApplicationName() {
        Context context = applicationContextDelegate.getContext();
        if (context == null) {
            return null;
        }
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static void populateViewWithMiniPlayer(int containerResId, FragmentManager fragmentManager) {
        FragmentTransaction tran = fragmentManager.beginTransaction();
        // Replaces whatever fragment is in the container with a new mini player, so calling this
        // again does not stack players.
        tran.replace(containerResId, new MiniAudioPlayerFragment());
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, but the change may be lost if the activity is later restored.
        tran.commitAllowingStateLoss();
    }

    public static AudioPreferences getPreferences() {
        // Null until setUp has run.
        return audioPreferences;
    }

    public static AudioPlayerAnalytics getAnalyticsManager() {
        return analyticsManager;
    }

    public static void setAnalyticsManager(AudioPlayerAnalytics manager) {
        analyticsManager = manager;
    }

    public static UIEventListener getUIEventListener() {
        return uiEventListener;
    }

    public static void setUIEventListener(UIEventListener listener) {
        uiEventListener = listener;
    }

    public static AudioEventLogListener getLogListener() {
        return logListener;
    }

    public static void setLogListener(AudioEventLogListener listener) {
        logListener = listener;
    }

    public static ServiceNotificationDelegate getServiceNotificationDelegate() {
        return serviceNotificationDelegate;
    }
}
