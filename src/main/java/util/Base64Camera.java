package util;

import android.util.Base64;

/**
 * Base64 text of a photo for the upload forms, on one line.
 */
public class Base64Camera
{
    public static String encodeBytes(byte[] source)
    {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }
}
