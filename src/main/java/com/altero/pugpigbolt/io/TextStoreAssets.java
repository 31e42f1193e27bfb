/*
 * A read-only TextStore that loads a text file from the app's bundled assets by name, returns its
 * full content, logs any failure as a warning, and refuses writes.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;

import com.altero.pugpigbolt.App;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TextStoreAssets extends TextStore {

    private final String assetsFileName;
    private final Context context;

    public TextStoreAssets(Context context, String fileName) {
        // No File backs this store; both read and write are overridden, so the parent never uses
        // the null file.
        super(null);
        this.context = context;
        assetsFileName = fileName;
    }

    @Override
    public String read() {
        StringBuilder stringBuilder = new StringBuilder();

        // Decodes with the platform default charset rather than the explicit UTF-8 of
        // TextStore.read; a missing asset is logged and gives an empty string.
        try (InputStream fis = context.getAssets().open(assetsFileName); InputStreamReader isr = new InputStreamReader(fis)) {
            //read up to 1M chars at a time
            char[] chunk = new char[1024*1024];
            int bytesRead = -1;

            while ((bytesRead = isr.read(chunk)) > 0) {
                stringBuilder.append(String.copyValueOf(chunk, 0, bytesRead));
            }
        } catch (Exception e) {
            App.getLog().w("read error: %s (%s)", e.getLocalizedMessage(), assetsFileName);
        }
        return stringBuilder.toString();
    }

    @Override
    public void write(String string) {
        // Every write attempt throws, so this store cannot be used anywhere content has to be
        // saved.
        throw new RuntimeException("TextAssetsStore does not support writes!");
    }
}
