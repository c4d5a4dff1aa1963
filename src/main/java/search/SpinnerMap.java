/*
 * Holds the data for each of the four search choices: a list of display labels in dialog order and
 * a map from each label to the code sent in the search request. Gear, district and price are fixed
 * at construction, each with its "any" entry first. Brand data is filled only by setBrandInfo from
 * the server reply, so its list and map are null until then. The lookup methods turn a chosen
 * label back into its code and return null for an unknown label.
 */
package search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CustomHandleJson;

public class SpinnerMap {

    private final static String LOG_TAG = SpinnerMap.class.getName();
    /**
     * brandMap and brandList start as null; the other three maps and lists are built here.
     */
    private Map<String, String> brandMap,
                                priceMap = new HashMap<String, String>(),
                                areaMap = new HashMap<String, String>(),
                                gearMap = new HashMap<String, String>();
    private List<String> brandList,
                         priceList = new ArrayList<String>(),
                         areaList = new ArrayList<String>(),
                         gearList = new ArrayList<String>();

    /**
     * Each label goes into both its map and its list, and the list order is the order the dialog
     * shows.
     */
    public SpinnerMap() {
        // init gear spinner map/list
        gearMap.put("不限档位", "0");
        gearMap.put("自动档", "A");
        gearMap.put("手动档", "M");
        gearList.add("不限档位");
        gearList.add("自动档");
        gearList.add("手动档");

        // init district spinner map/list
        areaMap.put("不限地区", "A");
        areaMap.put("罗湖区", "LW");
        areaMap.put("福田区", "FT");
        areaMap.put("南山区", "NS");
        areaMap.put("宝安区", "BA");
        areaMap.put("龙岗区", "LG");
        areaMap.put("盐田区", "YT");
        areaList.add("不限地区");
        areaList.add("罗湖区");
        areaList.add("福田区");
        areaList.add("南山区");
        areaList.add("宝安区");
        areaList.add("龙岗区");
        areaList.add("盐田区");

        // price spinner
        priceMap.put("不限价格", "A");
        priceMap.put("100元或以下", "100");
        priceMap.put("101-200元", "200");
        priceMap.put("201-500元", "500");
        priceMap.put("501-1000元", "1000");
        priceList.add("不限价格");
        priceList.add("100元或以下");
        priceList.add("101-200元");
        priceList.add("201-500元");
        priceList.add("501-1000元");

    }

    /**
     * Replaces the brand data wholesale, so a second call drops the earlier brands, and the "any"
     * entry with code 0 always comes first. An element whose read throws JSONException is skipped.
     * Two brands with the same name leave one map entry, holding the later id, but both names in
     * the list.
     */
    public void setBrandInfo(JSONArray jsonArray) {
        brandMap = new HashMap<String, String>();
        brandList = new ArrayList<String>();

        // use unlimit as default value
        brandMap.put("不限品牌", "0");
        brandList.add("不限品牌");

        for (int counter = 0; counter < jsonArray.length(); ++counter) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(counter);
                String id = CustomHandleJson.getJsonString(jsonObject, "id", LOG_TAG),
                        brand = CustomHandleJson.getJsonString(jsonObject, "brand", LOG_TAG);
                brandMap.put(brand, id);
                brandList.add(brand);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a label not in the map, and throws NullPointerException if setBrandInfo has
     * not run yet.
     */
    public String getBrandValue(String key) {
        return brandMap.get(key);
    }

    public String getGearType(String key) {
        return gearMap.get(key);
    }

    public String getPriceValue(String key) {
        return priceMap.get(key);
    }

    public String getAreaValue(String key) {
        return areaMap.get(key);
    }

    /**
     * Returns the field itself, not a copy, and it is null before setBrandInfo has run.
     */
    public List<String> getBrandList() {
        return brandList;
    }

    public List<String> getGearList() {
        return gearList;
    }

    public List<String> getPriceList() {
        return priceList;
    }

    public List<String> getAreaList() {
        return areaList;
    }
}
