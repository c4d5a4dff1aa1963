/*
 * The capacity and each entry's size are both counted in kilobytes. A 256 MB heap gives 262144 / 8
 * = 32768 KB, and each bitmap costs its byte count divided by 1024.
 */
package util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's ImageLoader, sized at an eighth of the heap.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
    public BitmapLruCache()
    {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
        return bitmap.getByteCount() / 1024;
    }

    /**
     * Volley's image loader looks entries up and stores them under the key it passes as url.
     */
    @Override
    public Bitmap getBitmap(String url)
    {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap)
    {
        put(url, bitmap);
    }
}
