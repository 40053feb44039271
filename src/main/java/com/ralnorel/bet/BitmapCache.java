/*
 * Defines the cache contract: claim a key with start, then put, get, trim and clear bitmaps by
 * string key.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;

abstract class BitmapCache {

    public abstract boolean start(String key);


    public abstract Bitmap put(String key, Bitmap bitmap);

    public abstract Bitmap get(String key);

    public abstract void trim();

    public abstract void clear();
}
