/*
 * Passes error and debug messages straight to android.util.Log under the caller's tag.
 */
package util;

import android.util.Log;

public class CustomLog
{
    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
