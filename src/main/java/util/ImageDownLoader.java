/*
 * Fetches an image URL and decodes it into a Bitmap in one blocking call. A malformed URL, an IO
 * failure or undecodable data returns null.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URL;

public class ImageDownLoader {

    private static final String LOG_TAG = ImageDownLoader.class.getName();

    public static Bitmap loadImageFromNetwork(String imgUrl) {
        Bitmap bitmap = null;
        try {
                /* 封装一个 Url  */
            URL t_url = new URL(imgUrl);
                /* 获取联网用的urlConnection 对象 */
            bitmap = BitmapFactory.decodeStream(t_url.openConnection().getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
