package app.garrero;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Sizes are counted in kilobytes, for both the limit and each entry, so sizeOf must keep that
 * unit.
 */
public class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {
    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    // Default memory cache size in kilobytes
    public static int defaultCacheSize() {
        // For example, a 256 MB heap gives 262144 KB, and the cache gets 131072 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/2th of the available memory for this memory cache.
        return maxMemory / 2;
    }

    protected int sizeOfBitmap(String url, Bitmap bitmap) {
        // A 100x100 ARGB_8888 bitmap has 400 row bytes: 400*100/1024 = 39 KB. Bitmaps under 1 KB
        // count as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return (Bitmap) get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return sizeOfBitmap((String) key, (Bitmap) value);
    }
}
