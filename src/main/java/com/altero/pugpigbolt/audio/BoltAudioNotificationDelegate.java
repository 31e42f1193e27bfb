/*
 * Supplies the audio service with its notification settings: localised channel names for the
 * player and the downloader, a fixed small icon, and a fallback artwork bitmap.
 */
package com.altero.pugpigbolt.audio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altero.pugpigaudio.service.ServiceNotificationDelegate;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.util.StringUtils;

public class BoltAudioNotificationDelegate implements ServiceNotificationDelegate {

    final Context context;

    public BoltAudioNotificationDelegate(Context context){
        this.context = context;
    }

    @Override
    public String getAudioPlayerChannelName() {
        return StringUtils.getNamedLocalisableString("notification_channel_name_audio_player");
    }

    @Override
    public String getDownloaderChannelName() {
        return StringUtils.getNamedLocalisableString("notification_channel_name_audio_downloader");
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.notification_icon;
    }

    @Override
    public Bitmap getFallbackImage() {
        Resources resources = context.getResources();

        // The fallback image is looked up by name at runtime, so a build without a
        // fallback_audio_image drawable gets identifier 0 and this returns null instead of
        // failing.
        int identifier = resources.getIdentifier(
                "fallback_audio_image",
                "drawable",
                context.getPackageName()
        );

        return identifier != 0 ? BitmapFactory.decodeResource(resources, identifier) : null;
    }
}
