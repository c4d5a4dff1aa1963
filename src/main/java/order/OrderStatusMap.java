/*
 * Maps numeric order status codes 0 to 10 to display texts, which are stored in an array filled
 * once by the constructor. getStatusString looks a code up by index and guards the range. For any
 * code outside the array it returns an empty string and logs an error instead of throwing. The RE_
 * constants hold names wrapped in double quotes, with the quotes as part of the value.
 */
package order;

import android.util.Log;

public class OrderStatusMap {
    private static final String LOG_TAG = "OrderStatusMap";
    private String[] mapArray;
    public static final int STATUS_0 = 0;
    public static final int STATUS_1 = 1;
    public static final int STATUS_2 = 2;
    public static final int STATUS_3 = 3;
    public static final int STATUS_4 = 4;
    public static final int STATUS_5 = 5;
    public static final int STATUS_6 = 6;
    public static final int STATUS_7 = 7;
    public static final int STATUS_8 = 8;
    public static final int STATUS_9 = 9;
    public static final int STATUS_10 = 10;

    public static final String RE_UNKNOWN_STATUS = "\"UNKNOWN_STATUS\"";
    public static final String RE_CAR_NOT_COLLECTED = "\"CAR_NOT_COLLECTED\"";
    public static final String RE_AUTHENICATION_ERROR = "\"AUTHENICATION_ERROR\"";
    public static final String RE_CAR_COLLECTED = "\"CAR_COLLECTED\"";
    public static final String RE_OWNER_RETURNED = "\"OWNER_RETURNED\"";
    public static final String RE_MEMBER_RETURNED = "\"MEMBER_RETURNED\"";
    public OrderStatusMap(){
        initMap();
    }

    private void initMap(){
        // Size 11 covers indices STATUS_0 through STATUS_10, and every slot is filled below. A new
        // status needs both a bigger array and a new entry.
        mapArray = new String[11];
        mapArray[STATUS_0] = "等待确认订单";
        mapArray[STATUS_1] = "等待支付租车押金及保险金";
        mapArray[STATUS_2] = "已支付押金及保险金，等待车主接受订单";
        mapArray[STATUS_3] = "useless";
        mapArray[STATUS_4] = "车主已接受订单，等待取车";
        mapArray[STATUS_5] = "正在用车过程中";
        mapArray[STATUS_6] = "订单已取消";
        mapArray[STATUS_7] = "订单已结束";
        mapArray[STATUS_8] = "车主已取消订单";
        mapArray[STATUS_9] = "订单过期，系统已自动取消";
        mapArray[STATUS_10] = "结算完成，订单结束";
    }

    /**
     * Example: getStatusString(4) returns the text stored at STATUS_4, while 11 or -1 logs "index
     * out of range" and returns "".
     */
    public String getStatusString(int index){
        // The empty string is the out-of-range result, so callers get "" rather than null or an
        // exception.
        String s = "";
        if(index < mapArray.length && index >= 0){
            s = mapArray[index];
        }else{
            Log.e(LOG_TAG ,"index out of range");
        }
        return s;
    }
}
