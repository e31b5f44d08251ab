/*
 * Stand-in for the ImageLoader library, which no package registry serves: only the members that
 * this app calls, around an in-memory cache of decoded bitmaps.
 */
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    private static ImageLoader instance;

    /** Decoded bitmaps by URL */
    public final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static synchronized ImageLoader get(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Empties the in-memory cache */
    public synchronized void removeAllBitmaps() {
        bitmaps.clear();
    }
}
