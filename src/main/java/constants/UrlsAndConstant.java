/*
 * Server endpoint strings and a few app constants. Most are host-less paths under /app.php/ that
 * need a host in front of them. DOMAIN_URL, APP_DOWNLOAD_URL and PING_PLUS_PLUS are full URLs, and
 * getShareUrl builds another. Each path is used exactly as written, so a trailing slash, present
 * on some and missing on others, changes the request path when a segment is appended.
 */
package constants;

import util.CustomLog;

public class UrlsAndConstant {
    /**
     * Tag for the debug log in getShareUrl, taken from the fully qualified class name.
     */
    private final static String LOG_TAG = UrlsAndConstant.class.getName();

	/**
	 * 登录相关
	 */
	public final static String DOMAIN_URL = "https://www.rental-app.example";
	
	//分享
	public static String getShareUrl(String corpId,String authcode){
		CustomLog.debug(LOG_TAG,"http://www.rental-app.example"+"/html/register2/recommend.php"+ "?sn="+ corpId
                + "&authcode=" + authcode);
        // corpId and authcode go in as given, with no URL encoding, so getShareUrl("7", "ab") ends
        // in index.php?corpId=7&authcode=ab, and a null argument appears as the text null.
        return "http://www.rental-app.example"+"/html/register2/index.php" + "?corpId="+ corpId
                + "&authcode=" + authcode;

	}
	
	public final static String LOG_IN_URL = "/app.php/Member/doLoginByLogin/";
	public final static String APP_CHECK_VERSION = "/app.php/Version/doCheckAndriod";
	
	/**
	 * A full URL, unlike the relative paths around it.
	 */
	public final static String APP_DOWNLOAD_URL="http://down.rental-app.example/?app.php";

	/**
	 * 获取首页banner
	 */
	public final static String FRG_MAIN_BANNER = "/app.php/Util/doGetHomeBanners";
	
	//上传行车证照片
		public final static String SUBMIT_CAR_AUTH_IMG = "/app.php/File/doCarOwnerFileUpload";
		//上传真实车辆照片
		public final static String SUBMIT_CAR_IMG = "/app.php/File/doCarFileUpload";
		//租客上传验证照片
		public final static String SUBMIT_RENTER_AUTH_IMG = "/app.php/File/doMemberFileUpload";

	// 注册
	public final static String LOG_IN_REGISTER = "/app.php/Member/doRegister";
	public final static String LOG_IN_REGISTER_CONFIRM = "/app.php/Member/doVerifySms";

	// 订单
	public final static String ORDER_PLACE_ORDER = "/app.php/Order/doPlaceOrder";
	public final static String ORDER_ADD_ACCOUT = "/app.php/Member/doBindBank";
	public final static String ORDER_GET_DEPOSIT = "/app.php/Member/doWithDraw";

	public final static String ORDER_RENTER_RETURNCAR = "/app.php/Order/doMemberReturnCar";
	public final static String ORDER_RENTER_COMMENT = "/app.php/Order/doMemberComment";

	public final static String ORDER_PAY_RENTTAL = "/app.php/Pay/doPayRental";
	
	public final static String ORDER_GETCAT_STATUS = "/app.php/Order/doGetCollectCarStatus";
	public final static String ORDER_CONFIRM_GETCAR = "/app.php/Order/doCollectCar";
	public final static String ORDER_OWNER_RETURNCAR = "/app.php/Order/doOwnerReturnCar";

	//预支付充值宝 成员等级   1(普通会员)  2(高级)
	public final static String MEMBER_LEVEL_NORMAL="1";
	/**
	 * Levels are strings, so they must be compared with equals against "1" or "2", not as ints.
	 */
	public final static String MEMBER_LEVEL_HIGH="2";
	//充值提示窗
	public final static String RECHARGE_ALERT_PAGE="/app.php/Util/doGetRecharge";
	
	public final static String RECHARGE_ALIPAY = "/app.php/Pay/doRechargeReturn";
	// member info
	public final static String REFRESH_MEMBERINFO = "/app.php/Member/doGetMember";
	public final static String OUR_PHONE_NUMBER = "4000000000";

	/**
	 * A JSON object whose fields are all strings; the key verison_no is spelled as written, so any
	 * parser reading it must use that exact key.
	 */
	public final static String DEF_VERSION_STRING = "{\"id\":\"0\",\"build_no\":\"-1\",\"verison_no\":\"1.1.1\",\"timestamp\":\"2999-01-01 00:00:00\"}";

	// 申请认证模块
	public final static String PHOTO_GET_INSUREIMG = "/app.php/File/doGetInsurancePhoto";
	/**
	 * Get and submit photo paths pair by name: doGetInsurancePhoto with doInsurancePhoto, and
	 * doGetCollectCarPhoto with doCollectCarPhoto.
	 */
	public final static String PHOTO_GET_CARIMG = "/app.php/File/doGetCollectCarPhoto";

	public final static String PHOTO_SUB_INSUREIMG = "/app.php/File/doInsurancePhoto";
	public final static String PHOTO_SUB_CARIMG = "/app.php/File/doCollectCarPhoto";


	public final static String GET_OWNER_ORDERLIST="/app.php/Order/doGetOwnerOrderList";
	public final static String GET_RENTER_ORDERLIST="/app.php/Order/doGetMemberOrderList";
	
	//get cars list 
	public final static String GET_OWNER_CAR_LIST="/app.php/CarOwner/doGetOwnerCarList/";
	public final static String GET_SEATCOUNT_MAP="/app.php/NV/doGetSeatList/";
	public final static String GET_MILEAGE_MAP="/app.php/NV/doGetMileageList/";
	public final static String RENTABLE_TIME="/app.php/Car/doGetRentedDays";
	public final static String GET_CARGPS_LATLNG="/app.php/Car/doGetRealPosition";
	public final static String GET_CARSLIST_BYTYPE="/app.php/Car/doGetCarList/";

	//brands list
	public final static String CAR_BRAND_LEVEL_ONE="/app.php/NV/doGetBrandList";
	/**
	 * Brand levels chain by path: level one lists brands, level two lists car types by brand id,
	 * and level three lists versions by car type id.
	 */
	public final static String CAR_BRAND_LEVEL_TWO="/app.php/NV/doGetCarTypeListByBrandId/";
	public final static String CAR_BRAND_LEVEL_THREE="/app.php/NV/doGetCarVersionListByCarTypeId";

	//add/modify new car 
	public final static String ADD_NEWCAR_REQUEST="/app.php/CarRegistration/doRegCar";
	/**
	 * Car registration updates are split across four paths: basic info, price, disabled dates and
	 * description.
	 */
	public final static String MODIFY_CAR_BASEINFO="/app.php/CarRegistration/doUpdateCarBasicInfo";
	
	public final static String SET_CARRENT_PRICE="/app.php/CarRegistration/doUpdateCarPrice";
	public final static String SET_UNRENTABLE_TIME="/app.php/CarRegistration/doUpdateDisableDate";
	public final static String SET_CARADDR_DESCRIPT="/app.php/CarRegistration/doUpdateCarDescription";
	public final static String ORDER_PAY_DETAIL="/app.php/Member/doGetMemberAccountDetail/";
	public final static String ORDER_PAY_DETAIL_MINE="/app.php/Member/doGetWithDrawDetail";
	public final static String ORDER_PAY_RULE="/app.php/Pay/doPayRule";
	/**
	 * Same string as ORDER_PAY_RENTTAL, so both constants reach one endpoint.
	 */
	public final static String ORDER_PAY_ALIPAY="/app.php/Pay/doPayRental";
	
	public final static String ORDER_OWNER_ACCEPT="/app.php/Order/doOwnerAcceptOrder";
	public final static String ORDER_OWNER_REFUSE="/app.php/Order/doOwnerRejectOrder";
	
	// 付款
	public final static String PING_PLUS_PLUS="https://www.rental-app.example/pingpp/work/pay.php";
	//open the car door
	public final static String DOOR_OPEN="/app.php/Car/doOpenDoor";
	//close the car door
	public final static String DOOR_CLOSE="/app.php/Car/doCloseDoor";

	//alter passowrd
	/*登陆后 修改密码*/
	public final static String ALTER_PASSWORD="/app.php/Member/doModifyPassword";

	/*忘记密码*/
	public final static String FORGET_PWD_ALTER_REQUEST="/app.php/Member/doSendSMSForgetPassword/";
	public final static String FORGET_PWD_SUBMIT_AUTH="/app.php/Member/doForgetPasswordByLogin";

    //总车辆品牌列表
    public final static String GET_CARS_BRANDLIST="/app.php/Car/doGetAvailableBrandList";

    public final static String GET_AVAILABLE_COUPON="/app.php/Member/doGetAvailableCoupon/";

    //获取所有优惠券
    public final static String GET_COUPON_LIST="/app.php/Member/doGetAllCoupon";

    /*用户中心： 每日签到*/
    public final static String GET_COINS="/app.php/Member/doCheckIn";


	/*用户中心： 每日签到数量*/
	public final static String GET_COIN_POINT="/app.php/Member/doGetCoinAndPoint";

	//获取朋友圈记录列表
	public final static String GET_FRINEDS_SET="/app.php/Member/doGetRelatedMembers/";

	/*获取邀请语*/
	public final static String GET_INVITE_CODE="/app.php/Member/doShare";

	/*获取旅行产品*/
	public final static String GET_TRAVEL_CONTENT="/app.php/Util/doGetPackageList";
	/*获取购买产品*/
	public final static String BUY_PRODUCT="/app.php/Order/doBuyPackage";

	/*购买产品相关页面*/
	public final static String BUY_DETAIL_PRODUCT="/app/product001/index.html";
	/**
	 * Like BUY_DETAIL_PRODUCT above, a static HTML page path outside /app.php/.
	 */
	public final static String INTRODUCE_PRODUCT_PAGE="/app/membership/membership1/index.html";

}
