/*
 * init builds the queue on the application context, so no activity passed in is held. Later calls
 * leave the first queue and loader in place. getImageLoader returns null until init has run.
 */
package customview.imgslider.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import util.BitmapLruCache;

/**
 * The Volley queue and image loader of the image sliders, made once for the process.
 */
public class RequestManager {
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    private RequestManager() {
    }

    public static void init(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
            mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
        }
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
