/*
 * A content provider that serves as both an early startup hook and a file-sharing endpoint. The
 * framework calls attachInfo before onCreate. attachInfo rejects one placeholder-style authority
 * and stores the real one. onCreate then sets up WorkManager with a default configuration and
 * starts the App singleton with the application context and that authority. openFile and getType
 * hand off to App.getShare(). query, insert, delete and update change nothing and return null or
 * 0.
 */
package com.altero.pugpigbolt.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;

import java.io.FileNotFoundException;
import java.util.Objects;

@SuppressWarnings("ConstantConditions")
public class AppProvider extends ContentProvider {

    private String authority = null;

    @Override
    public boolean onCreate() {

        if (getContext() == null) {
            throw new IllegalStateException("AppProvider requires a valid context.");
        }

        Configuration configuration = new Configuration.Builder().build();
        // WorkManager is set up by hand with a default Configuration, before App.init runs.
        WorkManager.initialize(getContext(), configuration);

        // authority was stored by attachInfo, which the framework calls before onCreate, so App is
        // given the manifest's value here.
        App.INSTANCE.init(getContext().getApplicationContext(), authority);

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {

        // Fails at once with a message if the provider info is missing, before its authority is
        // read.
        Objects.requireNonNull(info, "AppProvider ProviderInfo cannot be null.");

        // address incorrect provider in manifest by build script setup
        if ((getClass().getPackage().toString() + ".provider").equals(info.authority)) {
            throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.");
        }
        // Stored before super.attachInfo, which goes on to trigger onCreate, where the value is
        // needed.
        authority = info.authority;

        super.attachInfo(context, info);
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {

        // Resolving the URI to a file is left entirely to the share component. A file it cannot
        // supply comes back as FileNotFoundException.
        return App.getShare().openFile(uri);
    }


    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        // Queries are not supported, and callers get a null cursor.
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return App.getShare().getType(uri);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
