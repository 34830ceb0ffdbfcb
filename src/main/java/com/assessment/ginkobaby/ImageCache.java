/*
 * Stores each bitmap as key plus ".png" in an "images" directory under the app's files dir and
 * reads it back by the same key.
 */
package com.assessment.ginkobaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps kept as PNG files in the app's files, so that they outlive the process.
 */
public class ImageCache {

    private final File dir;

    private ImageCache(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "images");
        // mkdirs does nothing when the directory already exists, so every new instance can call
        // it.
        dir.mkdirs();
    }

    /** A light wrapper over the application's own store, so a new one each time is cheap. */
    public static ImageCache getInstance(Context context) {
        return new ImageCache(context);
    }

    public Bitmap get(String key) {
        File file = new File(dir, key + ".png");
        // Null when nothing was stored under key; decodeFile also yields null for a file it can't
        // decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void put(String key, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, key + ".png"))) {
            // PNG is lossless, so the quality 100 has no effect; a failed write is only logged and
            // the caller gets no exception.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.logError(e);
        }
    }
}
