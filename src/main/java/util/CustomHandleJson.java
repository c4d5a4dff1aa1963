/*
 * Reads a whole response body into a buffer and pulls fields out of org.json objects without
 * throwing. A failed lookup is logged under the caller's name and becomes "" for strings or null
 * for objects.
 */
package util;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHandleJson {

    private static final String LOG_TAG = CustomHandleJson.class.getName();
    /**
     * @description get string from BufferReader
     */
    public static StringBuffer getStringFromBufferReader(BufferedReader rd) throws IOException {
        String one_line = "";
        StringBuffer sb = new StringBuffer();
        // Line terminators are dropped, so lines are joined end to end, and the caller still owns
        // and closes the reader.
        while ((one_line = rd.readLine()) != null){
            sb.append(one_line);
        }
        return sb;
    }

    /**
     *
     * @param name JsonObject.getString(name)
     * @param callerName 调用该方法的context
     */
    public static String getJsonString(JSONObject jsonObject, String name, String callerName)
    {
        String result = "";
        try
        {
            // A missing key lands in the catch and yields "", and a found value has its
            // surrounding whitespace trimmed.
            result = jsonObject.getString(name);
            result = result.trim();
        } catch (JSONException e)
        {
            result = "";
            CustomLog.error(LOG_TAG, callerName + ", getJsonString() error" + e.toString());
        }

        return result;
    }

    /**
     * @description get object from jsonobject
     */
    // if error return null
    public static JSONObject getJsonObject(JSONObject jsonObject, String name, String callerName)
    {
        JSONObject t_object = null;
        try
        {
            t_object = jsonObject.getJSONObject(name);
        } catch (JSONException e)
        {
            e.printStackTrace();
            CustomLog.error(LOG_TAG, callerName + ", getJsonObject() error" + e.toString());
        }
        // t_object is typed JSONObject, so this test fails only when it is null after a failed
        // lookup, which then logs a second error.
        if (!(t_object instanceof JSONObject))
        {
            CustomLog.error(LOG_TAG, "getJsonObject() error, object is not an instanceof JSONObject");
            t_object = null;
        }
        return t_object;
    }

    public static String getFormattedUrl(String str)
    {
        // The regex matches one literal backslash, and every backslash is removed, turning a\/b
        // into a/b.
        return str.replaceAll("\\\\", "");
    }

}
