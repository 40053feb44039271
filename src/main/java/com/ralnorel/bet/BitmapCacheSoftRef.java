/*
 * Caches bitmaps by string key behind soft references, so the garbage collector may reclaim them
 * under memory pressure. start claims a key for a loader by storing a shared placeholder. get
 * hides that placeholder and drops entries whose bitmap was reclaimed, and put trims dead entries
 * before storing. The public methods are synchronized on the instance, on top of the synchronized
 * map.
 */
package com.ralnorel.bet;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class BitmapCacheSoftRef extends BitmapCache {
    private final ReferenceQueue<Bitmap> queue = new ReferenceQueue<Bitmap>();

    private Map<String, SoftReference<Bitmap>> hash = null;

    // Placeholder stored for keys whose bitmap is still being loaded
    private final Bitmap m_cBitmapNull;

    public BitmapCacheSoftRef ()
    {
        m_cBitmapNull = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        hash = Collections.synchronizedMap (new LinkedHashMap<String, SoftReference<Bitmap>>());
    }

    /**
     * Returns true only for the caller that finds no entry. The placeholder stays strongly
     * reachable through its field, so its reference is never cleared and the claim lasts until put
     * or clear.
     */
    public synchronized boolean start(String key)
    {
        if (hash.get(key)==null)
        {
            SoftReference<Bitmap> ref = new SoftReference<Bitmap>(m_cBitmapNull, queue);

            hash.put(key, ref);
            return true;
        }

        return false;
    }

    public synchronized Bitmap put(String key, Bitmap bitmap)
    {
        trim ();

        SoftReference<Bitmap> ref = new SoftReference<Bitmap>(bitmap, queue);
        SoftReference<Bitmap> previous = hash.put(key, ref);

        if (previous == null)
            return null;

        // After start, the previous value is the placeholder itself, so the caller gets the 1x1
        // bitmap back rather than null.
        return previous.get();
    }

    public synchronized Bitmap get(String key)
    {
        SoftReference<Bitmap> ref = hash.get(key);

        if (ref == null)
            return null;

        Bitmap result = ref.get();
        if (result != null)
        {
            if ((result == m_cBitmapNull)) {
                return null;
            }

            return result;
        }

        // A reclaimed bitmap removes its entry, so a later start on that key succeeds again.
        hash.remove(key);
        return null;
    }

    public synchronized void trim()
    {
        Reference<? extends Bitmap> cleared;
        while ((cleared = queue.poll()) != null) {
            hash.remove(cleared);
        }

        // Keys are gathered first and removed after the loop, because removing while iterating the
        // entry set would throw ConcurrentModificationException.
        Set<Map.Entry<String, SoftReference<Bitmap>>> s = hash.entrySet();

        Queue<String> queue = new LinkedList<String>();

        for (Map.Entry e: s)
        {
            SoftReference<Bitmap> cSoftReference = (SoftReference<Bitmap>)e.getValue();
            if (cSoftReference == null)
                continue;

            if (cSoftReference.get()==null)
                queue.add((String)e.getKey());
        }

        String key = null;
        while ((key = queue.poll())!=null)
        {
            hash.remove(key);
        }

        // Logs a bar of '=' half as long as the entry count, so 10 entries print five.
        char [ ] charArray = new char[hash.size() / 2];
        String stars = new String(charArray).replace("\0", "=");

        Log.e("ImageCacheManager", "MemCache Size/2:" + stars);
    }

    public synchronized void clear()
    {
        hash.clear();
    }
}
