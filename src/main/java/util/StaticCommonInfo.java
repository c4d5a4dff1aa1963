/*
 * Singleton of lookup tables that turn numeric string keys into Chinese display labels for car
 * displacement, mileage and seat count. Each category has a key-to-label map plus a list of labels
 * kept in insertion order. Displacement is filled in the constructor. Mileage and seat count stay
 * empty until their setters receive JSON arrays of key/value objects, so their lookups return null
 * before that.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticCommonInfo
{
    private ArrayList<String> displaceMentArr;
    
    private HashMap<String, String> displaceMentMap;
    
    private ArrayList<String> mileageArr;
    
    private HashMap<String, String> mileageMap;
    
    private static StaticCommonInfo instance = null;
    
    private ArrayList<String> seatCountArr;
    
    private HashMap<String, String> seatCountMap;
    
    /**
     * Mileage and seat-count tables start empty here and are filled later by the setters.
     */
    private StaticCommonInfo()
    {
        seatCountArr = new ArrayList<String>();
        seatCountMap = new HashMap<String, String>();
        mileageArr = new ArrayList<String>();
        mileageMap = new HashMap<String, String>();
        displaceMentArr = new ArrayList<String>();
        displaceMentMap = new HashMap<String, String>();
        
        displaceMentArr.add("1.5L及以下");
        displaceMentArr.add("1.6L-2.0L或1.6T及以下");
        displaceMentArr.add("2.1L-2.5L或1.7T-2.0T");
        displaceMentArr.add("2.6L或2.1T及以上");
        
        // Keys "1" to "4" match the list order above, so key "2" maps to the second label.
        displaceMentMap.put("1", "1.5L及以下");
        displaceMentMap.put("2", "1.6L-2.0L或1.6T及以下");
        displaceMentMap.put("3", "2.1L-2.5L或1.7T-2.0T");
        displaceMentMap.put("4", "2.6L或2.1T及以上");
        
    }
    
    public static StaticCommonInfo getInstance()
    {
        if (instance == null)
        {
            synchronized (StaticCommonInfo.class)
            {
                // Checked again under the lock so that two threads that both saw null do not each
                // build an instance.
                if (instance == null)
                {
                    instance = new StaticCommonInfo();
                }
            }
        }
        return instance;
    }
    
    public String getDisplaceMentValue(String key)
    {
        // Returns null for a key not in the map, for example "5".
        return displaceMentMap.get(key);
    }
    
    public String getMileageValue(String key)
    {
        return mileageMap.get(key);
    }
    
    public String getSeatCountValue(String key)
    {
        return seatCountMap.get(key);
    }
    
    public void setMileageArr(JSONArray jArray)
    {
        // Appends rather than replaces, so calling this twice adds the labels to the list again.
        // In the map, a repeated key keeps only the last value.
        for (int i = 0; i < jArray.length(); i++)
        {
            // The try sits inside the loop, so an element missing "key" or "value" is logged and
            // skipped while the rest still load. For example, [{"key":"1","value":"A"}] makes
            // getMileageValue("1") return "A".
            try
            {
                JSONObject obj = (JSONObject)jArray.get(i);
                String key = obj.getString("key");
                String value = obj.getString("value");
                mileageMap.put(key, value);
                mileageArr.add(value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void setSeatCountArr(JSONArray jArray)
    {
        for (int i = 0; i < jArray.length(); i++)
        {
            try
            {
                // Expects the same {"key","value"} element shape as the mileage array.
                JSONObject obj = (JSONObject)jArray.get(i);
                String key = obj.getString("key");
                String value = obj.getString("value");
                seatCountMap.put(key, value);
                seatCountArr.add(value);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
}
