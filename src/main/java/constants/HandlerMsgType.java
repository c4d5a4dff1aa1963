/*
 * Integer message codes grouped by screen or feature, most groups given a numeric span in their
 * heading. Codes are compared by value alone, so a new one needs a number not already taken,
 * ideally inside its group's span.
 */
package constants;

/**
 * 消息表
 * */
public class HandlerMsgType {

	/**
	 * 自定义消息类型
	 * 提示默认的来源都是networktool
	 * */
	public static final int CONNECT_NETWORK_TIMEOUT_1 = -1; // networktool接口报连接异常
	/**
	 * Both timeout codes are negative, below every other code here.
	 */
	public static final int CONNECT_NETWORK_TIMEOUT_2 = -2; // networktool接口报连接异常
	/**
	 * 1011 and 1012 lie outside all the numbered spans below.
	 */
	public static final int DATA_RESOLVE_ERROR = 1012; // 数据解析错误，暂时定义成服务端错误
	public static final int NET_SERVER_ERROR = 1011; // 服务端错误

	/**
	 * 启动相关
	 * */
	public static final int CHECK_APP_VERSION = 2; // 版本检测结果处理
	/**
	 * Startup codes 1, 2 and 1001 are scattered rather than sharing a span.
	 */
	public static final int LOAD_OWNER_CAR_DETAIL_DONE = 1001; // 车辆详情加载完成
	public static final int START_PLAYER = 1; // 启动播放器

	/**
	 * 页面相关
	 * */
	public static final int WEB_PAGE_BODY = 3; // webview的主题加载完成所需刷新的参数

	/**
	 * The Payments go from 31 to 40
	 * */
	public static final int SDK_PAY_FLAG = 31;
	/**
	 * Payments use 31 and 32, leaving 33 to 40 free.
	 */
	public static final int SDK_CHECK_FLAG = 32;

	/**
	 * 登陆相关
	 * 注册41~60
	 * */

	public static final int REGISTER_MEMBER_EXISTS = 41;
	/**
	 * Login and registration use 41 to 49, so 50 to 60 remain free.
	 */
	public static final int REGISTER_T_OK = 42;
	public static final int REGISTER_T_FAIL = 43;
	public static final int ALTER_PASSWORD = 44;
	public static final int LOGIN_FAILED = 45;
	public static final int LOGIN_SUCCESSS = 46;
	// 忘记密码部分
	public static final int FORGET_PWD_REQUEST_ALTER = 47;
	public static final int FORGET_PWD_AUTH_DONE = 48;
	public static final int REGISTER_SUBMIT_AUTHCODE_DONE = 49;

	/**
	 * The userInfo goes from 61 to 73
	 * */
	public static final int GET_INDENTITY_FRONT = 61;
	public static final int GET_INDENTITY_BACK = 62;
	public static final int GET_INDENTITY_LICENSE = 63;
	/**
	 * Submit codes are the matching get codes plus 10: front 61 becomes 71, back 62 becomes 72,
	 * license 63 becomes 73.
	 */
	public static final int SUB_IDENTITY_FRONT = 71;
	public static final int SUB_IDENTITY_BACK = 72;
	public static final int SUB_IDENTITY_LICENSE = 73;

	/**
	 * The carlist 11~20
	 * **/
	public static final int GET_CARS_LIST = 11;
	/**
	 * With GET_CARS_LIST at 11, this group takes 11 to 15 of its span.
	 */
	public static final int UNRENTABLE_TIME = 12;
	public static final int GET_SEAT_COUNT_MAP = 13;
	public static final int GET_MILEAGE_MAP = 14;
	public static final int GET_CARS_LIST_FORAMAP = 15;

	/**
	 * The GMap
	 * */
	public static final int GET_CARGPS_LATLNT=211;

    /**
     * The coupon goes from 21~30
     * */
    public static final int GET_AVAILABLE_COUPON = 25;

	/**
	 * The alipay goes from 21 to 30
	 * */

	public static final int ORDER_PLACE_ORDER = 21;
	/**
	 * With ORDER_PLACE_ORDER at 21 this group holds 21 to 24, and coupon code 25 sits in the same
	 * 21 to 30 span, so new codes there must start at 26.
	 */
	public static final int ORDER_PAY_ORDER = 22;
	public static final int REFRESH_USERINFO = 23;
	public static final int RECHARGE_OK = 24;

	/**
	 * The OrderActivity goes from 101 to 110
	 * */

	public static final int ORDER_LOAD_STEP5_INFO = 101;
	/**
	 * Order screen codes 101 and 102 leave 103 to 110 free.
	 */
	public static final int ORDER_RENTER_RETURNCAR = 102;

	/**
	 * Orders summary 列表详情
	 * 车主91~100
	 * */
	public static final int GET_ORDER_OWNER_WAITCONFIRM = 91;
	/**
	 * Owner order lists are numbered by status, from 91 waiting for confirmation up to 95
	 * canceled.
	 */
	public static final int GET_ORDER_OWNER_WAITGETCAR = 92;
	public static final int GET_ORDER_OWNER_WAITRETURNED = 93;

	public static final int GET_ORDER_OWNER_FINISHED = 94;
	public static final int GET_ORDER_OWNER_CANCELED = 95;

	public static final int ORDER_ADDACOUNT = 81;
	public static final int ORDER_GETDEPOSIT = 82;

	/**
	 * Order action codes 111 to 117 are listed out of numeric order; 111 is ORDER_OWNER_RETURNCAR.
	 */
	public static final int ORDER_CONFIRM_GETCAR = 116;
	public static final int ORDER_INOUT_DETAIL = 117;
	public static final int ORDER_OWNER_ACCEPT_ORDER = 112;
	public static final int ORDER_OWNER_REFUSE_ORDER = 113;
	public static final int ORDER_OWNER_RETURNCAR = 111;
	public static final int ORDER_PAY_RENTAL = 114;
	public static final int ORDER_PAY_RULE = 115;

	/**
	 * The GET_RENTER_ORDERLST 131~140
	 * */

	public static final int GET_ORDER_RENTER_WAITPAY = 131;
	/**
	 * Renter lists follow the owner lists' status order shifted by 40: 91 becomes 131 and 95
	 * becomes 135, with waiting for payment in place of waiting for confirmation.
	 */
	public static final int GET_ORDER_RENTER_WAITGETCAR = 132;
	public static final int GET_ORDER_RENTER_WAITRETURNED = 133;

	public static final int GET_ORDER_RENTER_FINISHED = 134;
	public static final int GET_ORDER_RENTER_CANCELED = 135;

	/**
	 * 
	 * The Member(Car Owner) goes from 141 to 150
	 * */

	public static final int GET_OWNER_JSONDATA_DONE = 141;

	public static final int LOAD_CARLIST_IMG_DONE = 142;
	public static final int GET_CAR_BRAND_LEVEL_1 = 142;
	public static final int GET_CAR_BRAND_LEVEL_2 = 143;
	public static final int GET_CAR_BRAND_LEVEL_3 = 144;

	public static final int ADD_NEW_CAR_RESPONSE = 145;

	public static final int SUB_AUTHFORCAR_ID_FRONT = 151;
	public static final int SUB_AUTHFORCAR_ID_BACK = 152;
	public static final int SUB_AUTHFORCAR_LICENCE = 153;
	public static final int SUB_AUTHFORCAR_INSURANCE = 154;

	/**
	 * Get codes are the submit codes plus 10, so 151 pairs with 161.
	 */
	public static final int GET_AUTHFORCAR_ID_FRONT = 161;
	public static final int GET_AUTHFORCAR_ID_BACK = 162;
	public static final int GET_AUTHFORCAR_LICENCE = 163;
	public static final int GET_AUTHFORCAR_INSURANCE = 164;

	public static final int LOAG_RENTABLE_TIME_DONE = 171;

	// 修改车辆信息模块，归总181-200
	public static final int SET_SETRENT_PRICE = 181;
	/**
	 * This 181 to 200 span also holds DOOR_OPEN 191 and DOOR_CLOSE 192, declared further down.
	 */
	public static final int SET_RENTABLE_TIME = 182;
	public static final int SUB_LOCANDDESCRIBE = 183;

	public static final int PHOTO_GET = 121;
	public static final int PHOTO_SUBMIT = 122;

	public static final int SUB_COMMONT = 123;

	// 上传车辆图片模块，归总221-240
	public static final int SUB_CARIMG_FRONT_LEFT = 221;
	public static final int SUB_CARIMG_BACK_RIGHT = 222;
	public static final int SUB_CARIMG_FRONTINNER = 223;
	public static final int SUB_CARIMG_BACK_INNER = 224;
	public static final int SUB_CARIMG_SIDE = 225;

	/**
	 * Each get code is its submit code plus 10, so SUB_CARIMG_SIDE 225 pairs with GET_CARIMG_SIDE
	 * 235.
	 */
	public static final int GET_CARIMG_FRONT_LEFT = 231;
	public static final int GET_CARIMG_BACK_RIGHT = 232;
	public static final int GET_CARIMG_FRONTINNER = 233;
	public static final int GET_CARIMG_BACK_INNER = 234;
	public static final int GET_CARIMG_SIDE = 235;

	// others
	public static final int GET_COUPON_LIST = 242;
	/**
	 * These codes, 241 to 243, sit between the car image span ending at 240 and the friends code
	 * 261.
	 */
	public static final int REFRESH_FRG_CENTER = 241;
	public static final int GET_COINS = 243;

	// friends list
	public static final int GET_FRIENDS_SET = 261;


	/**
	 * Brand list 251 and search 252 share the 250s with RECHARGE_ALERT_PAGE 256.
	 */
	public static final int GET_CAR_BRANDLIST=251;

	public static final int DOOR_OPEN=191;
	public static final int DOOR_CLOSE=192;

    /**
     * The activity, travel and coin-point codes below take 271 to 273.
     */
    public static final int GET_SEARCH_CARLIST=252;

    //定义首页活动列表拿值常量
    public static final int GET_ACTIVITY_LIST=273;

	/*购买行程产品*/
	public static final int TRAVEL_BUY = 271;

	/*用户中心： 每日签到数量*/
	public static final int GET_COIN_POINT = 272;
	
	/*充值弹框提示*/
	public static final int RECHARGE_ALERT_PAGE=256;

}
