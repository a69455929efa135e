package com.dradenia.syndeca.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes, stores and places bitmaps on disk.
 */
public class BitmapUtils {

    /**
     * Decodes the file sampled down by a power of two so that it fits in maxWidth x maxHeight.
     * Returns null when the file can't be decoded.
     */
    public static Bitmap decodeBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Makes the folder name in the app's cache dir, or in its files dir when inCache is false, and
     * returns its path; null when it can't be made.
     */
    public static String createDir(Context context, String name, boolean inCache) {
        File dir = new File(inCache ? context.getCacheDir() : context.getFilesDir(), name);
        return (dir.isDirectory() || dir.mkdirs()) ? dir.getAbsolutePath() : null;
    }

    /**
     * Writes the bitmap as JPEG to path. A failed write is logged.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Logger.d(BitmapUtils.class.getSimpleName(), "saveBitmapToFile failed: " + e.getMessage());
        }
    }
}
