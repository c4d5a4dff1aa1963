/*
 * Process-wide key-to-object store reached through getInstance(), where values stay until
 * overwritten or until clearCache() runs. Readers must cast what getCachedData returns.
 */
package util;

import java.util.Hashtable;

public class DataCache
{
    //for cars list fragment
    public static final String CAR_LIST_CHEAP = "CAR_LIST_CHEAP";
    public static final String CAR_INFO_FOR_AMAP = "CAR_INFO_FOR_AMAP";

    private static final String LOG_TAG = DataCache.class.getName();
    private static DataCache mInstance;

    /**
     * Static but assigned in the private constructor, so it exists once getInstance() has run.
     */
    private static Hashtable<String, Object> mHashtable;
    private DataCache()
    {
        mHashtable = new Hashtable<>();
    }

    /*双检锁机制*/
    public static DataCache getInstance()
    {
        if (mInstance == null)
        {
            synchronized (DataCache.class)
            {
                if (mInstance == null)
                {
                    mInstance = new DataCache();
                }
            }
        }
        return mInstance;
    }

    /*对象的键值不能为"",key建议用const String */
    public void cacheData(final String key, final Object object)
    {
        // A null key throws NullPointerException here. An empty key or a null object is logged and
        // ignored, and an existing key is overwritten.
        if (key.equals(""))
        {
            CustomLog.error(LOG_TAG, "key can't be empty");
            return;
        }
        if (object == null)
        {
            CustomLog.error(LOG_TAG, "object can't be empty");
            return;
        }
        mHashtable.put(key, object);
    }

    /*取实例时注意实例类的类型*/
    public Object getCachedData(final String key)
    {
        return mHashtable != null ? mHashtable.get(key) : null;
    }

    /*清空hashtable*/
    public void clearCache()
    {
        if (mHashtable != null)
        {
            mHashtable.clear();
        }
    }
}
