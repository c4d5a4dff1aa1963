/*
 * Bitmap helpers for photos: finding the picked file's path, rotating, centre-cropping, scaling
 * and lossy re-encoding. No helper recycles the bitmap it is given, so the caller keeps that
 * choice.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class ImageUtil
{
    /*相册返回的 Uri 对应的文件路径*/
    public static String getRealPathFromUri(Context context, Uri uri)
    {
        if ("file".equals(uri.getScheme()))
        {
            return uri.getPath();
        }
        // Any scheme other than file goes through the media provider's DATA column. The result is
        // null when the resolver gives no cursor or no row, and the finally block closes the
        // cursor on both paths.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally
        {
            cursor.close();
        }
    }

    /*顺时针旋转 90 度*/
    public static Bitmap rotateBitmap90(Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // Filtering is on, and the result's width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /*从中间裁出宽高比为 wRatio:hRatio 的最大矩形*/
    public static Bitmap cropToRectWithScaleParam(Bitmap bitmap, int wRatio, int hRatio)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The ratios are compared by cross-multiplying so the arithmetic stays in integers.
        // 400x300 at 1:1 gives 400 > 300, so width becomes 300 and the crop starts at x 50, y 0;
        // integer division rounds the kept side down.
        if (width * hRatio > height * wRatio)
        {
            width = height * wRatio / hRatio;
        } else
        {
            height = width * hRatio / wRatio;
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    public static Bitmap adjustBitmapSize(Bitmap bitmap, int width, int height)
    {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /*按 quality（0-100）重新压缩为 JPEG*/
    public static Bitmap compressImage(Bitmap bitmap, int quality)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] bytes = stream.toByteArray();
        // Decoding the JPEG bytes brings back the quality loss in the returned bitmap, and any
        // transparency is gone because JPEG has no alpha.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
