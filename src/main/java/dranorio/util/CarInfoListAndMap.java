/*
 * Holds the option lists shown when entering car information, and the maps that turn a chosen
 * option back into its id. The constructor fills the fixed lists (province abbreviations, letters,
 * gearbox types, engine sizes and registration years). The server-driven lists start as null and
 * are built from JSONArrays of {"key","value"} objects by the setCarBrandLevel1/2/3,
 * setSeatCountArr and setMileageArr setters. Each setter must run before its matching getter or id
 * lookup, since the list and map are null until then. Each getter returns the live collection, so
 * changes made by a caller affect later lookups.
 */
package dranorio.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarInfoListAndMap {
    // 静态数据
    private ArrayList<String> provinceArr; //省简称列表
    private ArrayList<String> letterArr;    // 字母列表
    private ArrayList<String> gearBoxTypeArr; //档位列表
    private ArrayList<String> displaceMentArr; //排量范围
    private ArrayList<String> registerTimeArr; //上牌时间
    // 动态数据
    private ArrayList<String> carBrandLevel1; // 一级品牌
    /**
     * Filled together with carBrandLevel1: integer key to name, used by getBrandId.
     */
    private HashMap<Integer, String> carBrandLevel1Map; // 一级品牌id对应表map
    private ArrayList<String> carBrandLevel2; // 二级品牌
    private HashMap<Integer, String> carBrandLevel2Map; // 二级品牌id对应表map
    private ArrayList<String> carBrandLevel3; // 三级品牌
    private HashMap<Integer, String> carBrandLevel3Map; // 三级品牌id对应表map
    private Map<String, ArrayList<String>> carBrandTypeMap; // 品牌车<品牌，车型> 对应表map
    private ArrayList<String> seatCountArr;     // 座位数列表
    /**
     * Reverse map from shown text to id, so the text picked in a list can be sent back as its key.
     */
    private HashMap<String, String> seatCountMap;         // 座位数id对应表map
    private ArrayList<String> mileageArr;     // 公里范围列表
    private HashMap<String, String> mileageMap;         // 公里范围id对应表map
    /**
     * Separate from mileageMap; it is only set through setMailageMap and is not filled by
     * setMileageArr.
     */
    private Map<String, String> mailageMap; // 行驶公里数，可选项
    /**
     * 初始化本地数据
     */
    public CarInfoListAndMap() {
        this.initLocalData();
    }

    private void initLocalData() {
        // 省简称数组
        String[] proviceChar = {"京", "沪", "新", "津", "渝", "冀", "晋", "蒙", "辽", "吉", "黑",
                "苏", "浙", "皖", "闽", "赣", "鲁", "豫", "鄂", "湘", "桂", "琼", "川", "贵", "云",
                "藏", "陕", "甘", "宁", "青", "粤"};
        provinceArr = new ArrayList<>();
        // Keeps the order of the array, so an index into provinceArr matches the position in
        // proviceChar; 31 entries.
        for (int i = 0; i < proviceChar.length; i++) {
            provinceArr.add(proviceChar[i]);
        }
        letterArr = new ArrayList<>();
        // 初始化字母列表
        for (int i = 65; i <= 90; i++) {
            letterArr.add("" + (char) i);
        }
        // 初始化档位列表
        gearBoxTypeArr = new ArrayList<>();
        gearBoxTypeArr.add("自动档");
        gearBoxTypeArr.add("手动档");
        // 初始化排量列表
        displaceMentArr = new ArrayList<>();
        displaceMentArr.add("1.5L及以下");
        displaceMentArr.add("1.6L-2.0L或1.6T及以下");
        displaceMentArr.add("2.1L-2.5L或1.7T-2.0T");
        displaceMentArr.add("2.6L或2.1T及以上");

        // 初始化上牌时间
        registerTimeArr = new ArrayList<>();
        // A fixed list of eight year strings, 2008 to 2015; later years must be added here to
        // become choices.
        registerTimeArr.add("2008");
        registerTimeArr.add("2009");
        registerTimeArr.add("2010");
        registerTimeArr.add("2011");
        registerTimeArr.add("2012");
        registerTimeArr.add("2013");
        registerTimeArr.add("2014");
        registerTimeArr.add("2015");
    }

    public Map<String, ArrayList<String>> getCarBrandTypeMap() {
        return carBrandTypeMap;
    }

    public void setCarBrandTypeMap(Map<String, ArrayList<String>> carBrandTypeMap) {
        this.carBrandTypeMap = carBrandTypeMap;
    }

    public Map<String, String> getSeatCountMap() {
        return seatCountMap;
    }

    public Map<String, String> getMailageMap() {
        return mailageMap;
    }

    public void setMailageMap(Map<String, String> mailageMap) {
        this.mailageMap = mailageMap;
    }

    public ArrayList<String> getGearBoxTypeArr() {
        return gearBoxTypeArr;
    }

    public ArrayList<String> getDisplaceMentArr() {
        return displaceMentArr;
    }

    public ArrayList<String> getRegisterTimeArr() {
        return registerTimeArr;
    }

    public ArrayList<String> getProvinceArr() {
        return provinceArr;
    }

    public ArrayList<String> getLetterArr() {
        return letterArr;
    }

    public ArrayList<String> getCarBrandLevel1() {
        return carBrandLevel1;
    }

    /**
     * Builds a fresh list and map on each call, replacing earlier data. For
     * {"key":"12","value":"X"} the map gets 12 → "X" and the list gets "12.X". An entry lacking
     * key or value throws JSONException before anything is stored, so it is skipped and the loop
     * goes on. A non-numeric key throws NumberFormatException, which is not caught here. A
     * repeated key overwrites the map entry but adds a second list line.
     */
    public void setCarBrandLevel1(JSONArray levelOneBrandsArr) {
        this.carBrandLevel1 = new ArrayList<>();
        carBrandLevel1Map = new HashMap<>();
        String key;
        String value;
        for (int i = 0; i < levelOneBrandsArr.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) levelOneBrandsArr.get(i);
                key = jsonObject.getString("key");
                value = jsonObject.getString("value");
                carBrandLevel1Map.put(Integer.parseInt(key), value);
                carBrandLevel1.add(key + "." + value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<String> getCarBrandLevel2() {
        return carBrandLevel2;
    }

    /**
     * Same rules as setCarBrandLevel1, for the second brand level and getTypeId.
     */
    public void setCarBrandLevel2(JSONArray levelTwoBrandsArr) {
        this.carBrandLevel2 = new ArrayList<>();
        carBrandLevel2Map = new HashMap<>();
        String key, value;
        for (int i = 0; i < levelTwoBrandsArr.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) levelTwoBrandsArr.get(i);
                key = jsonObject.getString("key");
                value = jsonObject.getString("value");
                carBrandLevel2Map.put(Integer.parseInt(key), value);
                carBrandLevel2.add(key + "." + value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public ArrayList<String> getCarBrandLevel3() {
        return carBrandLevel3;
    }

    /**
     * Same rules as setCarBrandLevel1, for the third brand level and getVersionId.
     */
    public void setCarBrandLevel3(JSONArray levelThreeBrandsArr) {
        this.carBrandLevel3 = new ArrayList<>();
        carBrandLevel3Map = new HashMap<>();
        String key, value;
        for (int i = 0; i < levelThreeBrandsArr.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) levelThreeBrandsArr.get(i);
                key = jsonObject.getString("key");
                value = jsonObject.getString("value");
                carBrandLevel3Map.put(Integer.parseInt(key), value);
                carBrandLevel3.add(key + "." + value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据一级品牌的id获取品牌名称
     */
    public String getBrandId(String id) {
        // Parses the id as an int and looks it up; the + "" turns a missing entry into the text
        // "null". After loading key "12" as "X", getBrandId("12") gives "X" and getBrandId("99")
        // gives "null". A non-numeric id throws NumberFormatException.
        return carBrandLevel1Map.get(new Integer(Integer.parseInt(id))) + "";
    }

    /**
     * 根据二级品牌的id获取品牌名称
     */
    public String getTypeId(String id) {
        return carBrandLevel2Map.get(new Integer(Integer.parseInt(id))) + "";
    }

    /**
     * 根据三级品牌的id获取品牌名称
     */
    public String getVersionId(String id) {
        return carBrandLevel3Map.get(new Integer(Integer.parseInt(id))) + "";
    }

    public ArrayList<String> getSeatCountArr() {
        return seatCountArr;
    }
    /**
     * Unlike the brand setters, the list holds only the value text and the map goes from value to
     * key. For {"key":"2","value":"5座"}, the list gets "5座" and getSeatCountId("5座") returns "2".
     * A repeated value keeps the last key.
     */
    public void setSeatCountArr(JSONArray seaCountArr) {
        this.seatCountArr = new ArrayList<>();
        seatCountMap = new HashMap<>();
        String key, value;
        for (int i = 0; i < seaCountArr.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) seaCountArr.get(i);
                key = jsonObject.getString("key");
                value = jsonObject.getString("value");
                seatCountMap.put(value, key);
                // The parameter is named seaCountArr, so seatCountArr here is the field just
                // created.
                seatCountArr.add(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public ArrayList<String> getMileageArr() {
        return mileageArr;
    }

    /**
     * Same layout as setSeatCountArr; here the parameter shares the field's name.
     */
    public void setMileageArr(JSONArray mileageArr) {
        this.mileageArr = new ArrayList<>();
        mileageMap = new HashMap<>();
        String key, value;
        for (int i = 0; i < mileageArr.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) mileageArr.get(i);
                key = jsonObject.getString("key");
                value = jsonObject.getString("value");
                mileageMap.put(value, key);
                // this. is needed because the parameter mileageArr hides the field; without it the
                // value would go to the input JSONArray.
                this.mileageArr.add(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getMileageId(String value) {
        // Returns null, not "null", when the value was never loaded, unlike the brand lookups.
        return mileageMap.get(value);
    }

    public String getSeatCountId(String value) {
        return seatCountMap.get(value);
    }
}
