/*
 * Passes objects between screens through a static table. A sender stores a value with
 * addObjectForKey and the receiver takes it with getObjectForKey, which removes it, so each stored
 * value can be read once. The string constants serve as key names, and the private getInstance
 * runs only to create the table.
 */
package util;

import java.util.Hashtable;

public class IntentHelper
{
    public static final String REGISTER_ACCOUNT = "register_account";
    public static final String REGISTER_PASSWORD = "register_password";
    public static final String REGISTER_PHONE_NUMBER = "register_phone_number";
    
    public static final String CARS_LIST_TYPE = "cars_list_type";
    //for cars list fragment
    public static final String CACHE_CARS_LIST = "cache_cars_list";

    //intent data name of car info json
    public static final String INTENT_CAR_INFO = "intent_car_info_json";
    public static final String WEB_PAGE_BODY = "web_page_url";
    // for order里要租的车的可以租赁的时间段
    public static final String CAR_UNRENT_DAY_LIST = "intent_car_rentable_time_arrlist";
    //for car owner get specific car info
    public static final String CAR_OWNER_SPECIFIC_INFO = "car_owner_specific_info";
    //for search car list activity
    public static final String GET_SEARCH_CARLIST = "get_search_carlist";
    public static final String ORDER_INFO = "order_info";
    public static final String PAY_PARCEL = "pay_parcel";

    private static IntentHelper mHelperInstance;
    public static final String LOG_TAG = IntentHelper.class.getName();

    public final static String RENTAL_TO_ORDERLIST="actrental_to_renter";
    public final static String ORDER_DETAIL_TO_TAKEPHOTO = "renterorder_to_takephoto";
    public final static String PHOTO_TITLE = "photo_title";
    public final static String SELECT_TIME = "select_time";
    /**
     * Created by the constructor, so every static method calls getInstance() before touching it,
     * or the first access would hit null.
     */
    private static Hashtable<String, Object> mHashtable;

    private IntentHelper()
    {
        mHashtable = new Hashtable<>();
    }

    /*双检锁机制*/
    private static IntentHelper getInstance()
    {
        if (mHelperInstance == null)
        {
            synchronized (IntentHelper.class)
            {
                if (mHelperInstance == null)
                {
                    mHelperInstance = new IntentHelper();
                }
            }
        }
        return mHelperInstance;
    }

    /*对象的键值不能为"",key建议用const String */
    public static void addObjectForKey(final String key, final Object object)
    {
        // A null key throws here. An empty key or a null object is logged and dropped, and a
        // repeated key replaces the earlier value.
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
        getInstance();
        mHashtable.put(key, object);
    }

    /*取出后即从缓存中移除*/
    public static Object getObjectForKey(final String key)
    {
        getInstance();
        // A second read of the same key, or a key never added, returns null.
        Object data=mHashtable.get(key);
        mHashtable.remove(key);
        return data;
    }
}
