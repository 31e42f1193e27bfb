package com.altero.pugpigaudio.util;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpigaudio.domain.AudioItem;

public class ViewUtils {
    /**
     * Opens a share chooser with the item's title and its user URL as plain text.
     */
    public static void shareAudio(Context context, AudioItem audioItem) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, audioItem.getTitle());
        // The URL is the whole shared text, with nothing added to it.
        sendIntent.putExtra(Intent.EXTRA_TEXT, audioItem.getUserDefineUrl());
        sendIntent.setType("text/plain");
        // A null title leaves the chooser with the system's default heading.
        context.startActivity(Intent.createChooser(sendIntent, null));
    }
}
