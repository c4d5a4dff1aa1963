/*
 * Shows a renter's view of one rental order and moves it through its steps: payment, owner
 * acceptance, pickup and photos, return, and rating. The order JSON comes from IntentHelper or the
 * saved-state bundle. Its "flag" field picks which status method sets the visibility of each step
 * panel, while the pickup/return state is fetched from the server. Each network call runs on a new
 * thread as an HttpClient form POST and hands one Message to mHandler. The handler then turns the
 * reply into toasts, a refetch of the pickup state or a redraw on the main thread. onCreate must
 * bind the views before reading the order, because the header code writes into step-2 labels.
 */
package order.renter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import constants.HandlerMsgType;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import order.OrderParcel;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import beltevia.ActBelteVia;
import beltevia.BelteViaUtil;

import rangebar.RangeBar;

import superclass.ActSuper;

import util.ActRequestCode;
import util.BitmapLruCache;
import util.CalendarUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;

public class ActOrderRenterModel extends ActSuper
{
	private final String LOG_TAG = ActOrderRenterModel.class.getName();
	/**
	 * Request kinds for postMessageToServer; each selects an endpoint, a form body and the
	 * Message.what the worker thread reports back.
	 */
	private final int MSG_TYPE_PAYRENT = 0;
	private final int MSG_TYPE_PAYRULE = 1;
	private final int MSG_CONFIRM_GETCAR = 2;
	private final int MSG_CONFIRM_RETURNCAR = 3;
	private final int MSG_SUB_COMMENT = 4;
	/**
	 * Bundle key under which the text of mJsonObject is saved in onSaveInstanceState and parsed
	 * again in tryToRecoverData.
	 */
	private final String JSON_DATA = "json_data";
	
	/**
	 * Step panels; the status methods toggle their visibility to show how far the order has
	 * progressed.
	 */
	private RelativeLayout mContent4;
	private RelativeLayout mContent5;
	private RelativeLayout mContent6;
	private RelativeLayout mContent7;
	private RelativeLayout mContent10, mContent10Ebody;
	private RelativeLayout mContent11;
	private LinearLayout mContent2, mCon2PayStatusBody;
	private LinearLayout mCon5BtnLinear;
	
	/**
	 * Per-step state icons, switched to the checkmark image once that step is done.
	 */
	private ImageView mStep2Img, mStep4Img,
					mStep5Img, mStep6Img,
					mStep7Img, mStep10Img;
	private FButton mCon2BtnConfirmPay;
	private FButton mCon5BtnPhoto, mCon5BtnConfirmGet;
	private FButton mCon6BtnPhoto;
	private FButton mCon7BtnConfirmRet;
	private FButton mCon10BtnSubmit;
	
	private TextView mCon5Top;
	private TextView mCon5ConfirmGet;
	private TextView mCon7ConfirmRet;
	private TextView mCon10Finish;
	/**
	 * Step-2 labels; rent and insurance text is filled in initTopItemAndStep1, and status8/status9
	 * overwrite the pay-status text with a refund notice.
	 */
	private TextView mCon2RentPrice, mCon2Insurance, mCon2HavePay;
	private TextView mCon4HaveAccepted;
	private EditText mCon10Evaluate;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * The order record all methods read from; worker threads also read it to fill request fields
	 * such as order_sn and id.
	 */
	private JSONObject mJsonObject;
	/**
	 * Numeric value of the order's "flag" field, which resetOtherItem uses to choose the layout.
	 */
	private int mOrderStatusFlag;
	/**
	 * Rating bars; their right index is 0-based, so one is added before sending a mark.
	 */
	private RangeBar mRentMarkBar, mCarMarkBar;
	/**
	 * Last pickup/return reply from the server, kept as the raw body text including its JSON
	 * quotes, e.g. "\"CAR_COLLECTED\"".
	 */
	private String mStep5ResultStr;
	/**
	 * Receives results from all worker threads; cleared in onDestroy so late results are logged
	 * instead of delivered to a dead screen.
	 */
	private Handler mHandler;
	
	@Override
	protected void onCreate(Bundle saveInstanceState)
	{
		super.onCreate(saveInstanceState);
		setContentView(R.layout.act_renterorder_model);
		initHandler();
		initOtherItem();
		initTopItemAndStep1(saveInstanceState);
		resetOtherItem(mOrderStatusFlag);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		} else {
			CustomLog.error(LOG_TAG, "warning, mHandler is null");
		}
		mHandler = null;
	}

	/**
	 * When a bundle exists, the saved copy replaces the order taken from IntentHelper; if the
	 * saved text fails to parse, the stack trace is printed and the current mJsonObject is kept.
	 */
	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				mJsonObject = new JSONObject(savedInstanceState.getString(JSON_DATA));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(JSON_DATA, mJsonObject.toString());
	}
	
	/**
	 * Loads the order, sets up Volley image loading, and fills the header (car picture, brand,
	 * order number, times) plus the step-1 detail rows and the step-2 price labels.
	 */
	private void initTopItemAndStep1(Bundle saveInstanceState)
	{
		// The order is read from the shared IntentHelper key first; tryToRecoverData runs
		// afterwards, so a saved bundle wins over it.
		Object json_object = IntentHelper.getObjectForKey("order_info");
		if (json_object != null) {
			mJsonObject = (JSONObject)json_object;
		}
		tryToRecoverData(saveInstanceState);
		mRequestQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
		
		// The flag must be a decimal integer string, because Integer.parseInt throws on anything
		// else.
		mOrderStatusFlag = Integer.parseInt(CustomHandleJson.getJsonString(mJsonObject, "flag", LOG_TAG));
		
		NetworkImageView imageView = (NetworkImageView) findViewById(R.id.order_renter_detail_carthumb);
		JSONObject object = CustomHandleJson.getJsonObject(mJsonObject, "cover", LOG_TAG);
		// The cover's list_pic value is a path that is appended to the site host to form the image
		// URL.
		String img_url = "http://www.carrental.example" +  CustomHandleJson.getJsonString(object, "list_pic", LOG_TAG);
		imageView.setImageUrl(img_url, mImageLoader);
		imageView.setDefaultImageResId(R.mipmap.car_owner_defaultcar);
		TextView carBrand = (TextView)findViewById(R.id.order_renter_detail_carbrand);
		TextView orderCode = (TextView)findViewById(R.id.order_renter_detail_ordercode);
		TextView orderTime = (TextView)findViewById(R.id.order_renter_detail_ordertime);
		TextView totalTime = (TextView)findViewById(R.id.order_renter_detail_totaltime);
		
		String pay_status = CustomHandleJson.getJsonString(mJsonObject, "pay_status", LOG_TAG);
		// Pay status "1" or "3" adds the owner's phone number in brackets after the brand; any
		// other value shows the brand alone.
		if (pay_status.equals("1") || pay_status.equals("3"))
			carBrand.setText(CustomHandleJson.getJsonString(mJsonObject, "brand", LOG_TAG) +
					"(车主手机号 : " + CustomHandleJson.getJsonString(mJsonObject, "owner_phone", LOG_TAG) + ")");
		else
			carBrand.setText(CustomHandleJson.getJsonString(mJsonObject, "brand", LOG_TAG));
		
		orderCode.setText("订单号:" + CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG));
		// Timestamps are passed to CalendarUtil as numbers; create_time goes through
		// Integer.parseInt and is widened to long, while start and stop use Long.parseLong.
		long order_time = Integer.parseInt(CustomHandleJson.getJsonString(mJsonObject, "create_time", LOG_TAG));
		orderTime.setText("下单时间:" + CalendarUtil.getTimeStrFromTimestamp(order_time));
		long starttime = Long.parseLong(CustomHandleJson.getJsonString(mJsonObject, "start_time", LOG_TAG));
		long endtime = Long.parseLong(CustomHandleJson.getJsonString(mJsonObject, "stop_time", LOG_TAG));
		// The duration text is computed once and reused for both the header and the step-1
		// total-time row.
		String diff_time = CalendarUtil.getDiffTimeString(starttime, endtime);
		totalTime.setText("租用总时长:" + diff_time);
		
		TextView start_time = (TextView)findViewById(R.id.orderrenter_step1_detail_starttime);
		TextView end_time = (TextView)findViewById(R.id.orderrenter_step1_detail_returntime);
		TextView total_time = (TextView)findViewById(R.id.orderrenter_step1_detail_totaltime);
		TextView rent_price = (TextView)findViewById(R.id.orderrenter_step1_detail_rentprice);
		TextView oil_type = (TextView)findViewById(R.id.orderrenter_step1_detail_oiltype);
		TextView total_price = (TextView)findViewById(R.id.orderrenter_step1_detail_allprice);
		
		start_time.setText(CalendarUtil.getTimeStrFromTimestamp(starttime));
		end_time.setText(CalendarUtil.getTimeStrFromTimestamp(endtime));
		total_time.setText(diff_time);
		String rent_price_str = CustomHandleJson.getJsonString(mJsonObject, "unit_price", LOG_TAG);
		rent_price.setText(rent_price_str + "元");
		
		// An oil_pay value of "1" selects the return-at-same-fuel-level label; any other value
		// selects the by-mileage label.
		if (CustomHandleJson.getJsonString(mJsonObject, "oil_pay", LOG_TAG).equals("1"))
			oil_type.setText("按原油位还车");
		else
			oil_type.setText("按里程计算");
		
		// The total is shown as a text expression, not summed: unit_price "300" and insure "50"
		// display as "300+50元".
		String total_price_str = rent_price_str + "+" + CustomHandleJson.getJsonString(mJsonObject, "insure", LOG_TAG) + "元";
		total_price.setText(total_price_str);
		
		mCon2RentPrice.setText("租车租金:" + rent_price_str + "元");
		mCon2Insurance.setText("租车保险费:" + CustomHandleJson.getJsonString(mJsonObject, "insure", LOG_TAG) + "元");
	}
	
	/**
	 * Binds every step view and sends all action buttons to one click listener that dispatches on
	 * view id.
	 */
	private void initOtherItem() {
		mContent2 = (LinearLayout)findViewById(R.id.orderrenter_step2_content);
		mContent4 = (RelativeLayout)findViewById(R.id.orderrenter_step4_content);
		mContent5 = (RelativeLayout)findViewById(R.id.orderrenter_step5_content);
		mContent6 = (RelativeLayout)findViewById(R.id.orderrenter_step6_content);
		mContent7 = (RelativeLayout)findViewById(R.id.orderrenter_step7_content);
		mContent10 = (RelativeLayout)findViewById(R.id.orderrenter_step10_content);
		mContent11 = (RelativeLayout)findViewById(R.id.orderrenter_step11_content);
		
		mStep2Img = (ImageView)findViewById(R.id.order_step2_stateimg);
		mStep4Img = (ImageView)findViewById(R.id.order_step4_stateimg);
		mStep5Img = (ImageView)findViewById(R.id.order_step5_stateimg);
		mStep6Img = (ImageView)findViewById(R.id.order_step6_stateimg);
		mStep7Img = (ImageView)findViewById(R.id.order_step7_stateimg);
		mStep10Img = (ImageView)findViewById(R.id.order_step10_stateimg);
		
		mCon2PayStatusBody = (LinearLayout)findViewById(R.id.orderrenter_step2_statusbody);
		mCon2RentPrice = (TextView)findViewById(R.id.orderrenter_step2_rentprice);
		mCon2Insurance = (TextView)findViewById(R.id.orderrenter_step2_insuranceprice);
		mCon2HavePay = (TextView)findViewById(R.id.orderrenter_step2_paystatus);
		mCon2BtnConfirmPay = (FButton)findViewById(R.id.orderrenter_step2_payconfirm);
		
		mCon4HaveAccepted = (TextView)findViewById(R.id.orderrenter_step4_isaccepted);
		
		mCon5BtnLinear = (LinearLayout)findViewById(R.id.orderrenter_step5_twobtn);
		mCon5Top = (TextView)findViewById(R.id.orderrenter_step5_top);
		mCon5BtnPhoto = (FButton)findViewById(R.id.orderrenter_step5_takephoto);
		mCon5ConfirmGet = (TextView)findViewById(R.id.orderrenter_step5_confirmget);
		
		mCon5BtnLinear = (LinearLayout)findViewById(R.id.orderrenter_step5_twobtn);
		mCon5BtnPhoto = (FButton)findViewById(R.id.orderrenter_step5_takephoto);
		mCon5BtnConfirmGet = (FButton)findViewById(R.id.orderrenter_step5_congetcar);
		mCon6BtnPhoto = (FButton)findViewById(R.id.orderrenter_step6_takephoto);
		
		mCon7ConfirmRet = (TextView)findViewById(R.id.orderrenter_confirmget);
		mCon7BtnConfirmRet = (FButton)findViewById(R.id.orderrenter_step7_conretcar);
		
		mContent10Ebody = (RelativeLayout)findViewById(R.id.orderrenter_step10_ebody);
		mCon10Finish = (TextView)findViewById(R.id.orderrenter_step10_finish);
		mCon10Evaluate = (EditText)findViewById(R.id.orderrenter_step10_evaluate);
		mCon10BtnSubmit = (FButton)findViewById(R.id.orderrenter_step10_submit);
		
		mRentMarkBar = (RangeBar)findViewById(R.id.orderrenter_step10_rate_1);
		mCarMarkBar = (RangeBar)findViewById(R.id.orderrenter_step10_rate_2);
		
		// A single listener serves six buttons; the switch on v.getId() picks the action for each.
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent t_intent;
				switch (v.getId())
				{
				case R.id.orderrenter_step2_payconfirm:
					comfirmPayOrder();
					break;
				case R.id.orderrenter_step5_takephoto:
					// The photo screen reads its title key and the order from IntentHelper, so
					// both entries must be stored before startActivity.
					IntentHelper.addObjectForKey("photo_title", "photo_car");
					IntentHelper.addObjectForKey("renterorder_to_takephoto", mJsonObject);
					t_intent = new Intent(ActOrderRenterModel.this, ActTakeCarPhoto.class);
					startActivity(t_intent);
					break;
				case R.id.orderrenter_step5_congetcar:
					// Confirms pickup with no payment fields; the request uses login credentials
					// and the order's order_sn and id.
					postMessageToServer(MSG_CONFIRM_GETCAR, null, null, null);
					break;
				case R.id.orderrenter_step6_takephoto:
					// Same photo screen as step 5, but with the insurance title key.
					IntentHelper.addObjectForKey("photo_title", "photo_insure");
					IntentHelper.addObjectForKey("renterorder_to_takephoto", mJsonObject);
					t_intent = new Intent(ActOrderRenterModel.this, ActTakeCarPhoto.class);
					startActivity(t_intent);
					break;
				case R.id.orderrenter_step7_conretcar:
					postMessageToServer(MSG_CONFIRM_RETURNCAR, null, null, null);
					break;
				case R.id.orderrenter_step10_submit:
					// Converts the 0-based right index into a 1-based mark; an index of 4 becomes
					// the string "5".
					int t_rent_mark = mRentMarkBar.getRightIndex() + 1;
					int t_car_mark = mCarMarkBar.getRightIndex() + 1;
					// Marks travel as strings; the server always receives composite_mark "10" from
					// sendCommentToServer.
					sendCommentToServer(mCon10Evaluate.getText().toString(), t_rent_mark + "", t_car_mark + "", "");
					break;
				}
			}
		};
		
		mCon2BtnConfirmPay.setOnClickListener(onClickListener);
		mCon5BtnPhoto.setOnClickListener(onClickListener);
		mCon5BtnConfirmGet.setOnClickListener(onClickListener);
		mCon6BtnPhoto.setOnClickListener(onClickListener);
		mCon7BtnConfirmRet.setOnClickListener(onClickListener);
		mCon10BtnSubmit.setOnClickListener(onClickListener);
	}
	
	/**
	 * Checks the member's balances before paying rent plus insurance, then shows either a recharge
	 * prompt or a payment confirmation.
	 */
	private void comfirmPayOrder()
	{
		// Both order amounts and both login balances must parse as doubles, or Double.parseDouble
		// throws.
		double unit_price = Double.parseDouble(CustomHandleJson.getJsonString(mJsonObject, "unit_price", LOG_TAG));
		double insure = Double.parseDouble(CustomHandleJson.getJsonString(mJsonObject, "insure", LOG_TAG));
		double enable_deposid = Double.parseDouble(LoginInfo.getInstance().getEnable_deposid());
		double unenable_deposid = Double.parseDouble(LoginInfo.getInstance().getUnenable_deposid());
		CustomLog.debug(LOG_TAG, 
				"enable_deposid = " + enable_deposid + ", unenable_deposid = " + unenable_deposid);
		// Either a usable balance below the order cost or a violation deposit below 2000 blocks
		// payment. Example: unit 300 and insure 50 against an available 320 fails, since 350 >
		// 320. If the deposit is also 1500, the deposit message replaces the balance message.
		if (unit_price + insure > enable_deposid || unenable_deposid < 2000) {
			String msg_str = "您的可用余额不足，请先到平台进行充值";
			if (unenable_deposid < 2000) {
				msg_str = "您的违章押金不足 2000 元，请先到平台进行充值";
			}
			rechargeDialog(msg_str);
		} else {
			String order_sn = CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG);
			// Both amounts are passed on so the confirm dialog can send their sum.
			buildConfirmDialogThenShow(order_sn, unit_price, insure);
		}
	}

	/**
	 * Offers a recharge; the positive button opens the payment screen with a recharge parcel whose
	 * amount is 0.0 and whose order number is built from the member id.
	 */
	private void rechargeDialog(String msg_str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg_str);
		builder.setTitle("提示");
		
		builder.setPositiveButton("现在去充值", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String order_str = BelteViaUtil.createOrderNumber(LoginInfo.getInstance().getId());
				OrderParcel orderParcel = new OrderParcel("平台充值", order_str, 0.0);
				// The payment screen reads the parcel from the shared "pay_parcel" key, so it is
				// stored before the activity starts.
				IntentHelper.addObjectForKey("pay_parcel", orderParcel);
				
				Intent t_intent_2 = new Intent(ActOrderRenterModel.this, ActBelteVia.class);
				startActivityForResult(t_intent_2, ActRequestCode.RENTANPAGE_TO_ALIPAY_RECHARGE);
			}
		});
		builder.setNegativeButton("暂不充值", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Asks the user to confirm a deduction from the platform balance; only the positive button
	 * sends the payment.
	 */
	public void buildConfirmDialogThenShow(final String order_sn, final double unit_price, final double insure)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认付款，系统将从平台上扣除相关费用，"
						+ "请小心操作，确认支付？");
		builder.setTitle("安全提示");
		
		builder.setPositiveButton("确认付款", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The payment POST runs on a new thread because Android forbids network calls on
				// the main thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The amount is the sum turned into a string: 300.0 + 50.0 becomes
						// "350.0".
						sendMsgToServer("" + (unit_price + insure), order_sn);
					}
				}).start();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消操作", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Toast.makeText(ActOrderRenterModel.this, "已取消付款", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	
	/**
	 * Runs on a worker thread and posts member credentials, amount and order number to the pay
	 * endpoint; the raw reply body goes to the handler as ORDER_PAY_ORDER.
	 */
	private void sendMsgToServer(final String amount, final String order_sn)
	{
		Message t_msg = new Message();
		HttpParams httpParams = new BasicHttpParams();
		// Timeouts in milliseconds: 1000 to get a pooled connection, 3000 to connect and 20000 to
		// wait for data.
		ConnManagerParams.setTimeout(httpParams, 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpClient t_client = new DefaultHttpClient(httpParams);
		ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
		try
		{
			// The message kind is set before the request, so a successful reply keeps it; a socket
			// timeout replaces both kind and text with the timeout notice.
			t_msg.what = HandlerMsgType.ORDER_PAY_ORDER;
			t_nameValuePair.add(new BasicNameValuePair("memberId", LoginInfo.getInstance().getId()));
			t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
			t_nameValuePair.add(new BasicNameValuePair("amount", amount));
			t_nameValuePair.add(new BasicNameValuePair("pay_way", "Alipay"));
			t_nameValuePair.add(new BasicNameValuePair("order_sn", order_sn));
			HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doPayRental");
			t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
			HttpResponse t_response = t_client.execute(t_httppost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
			// The reply is kept as raw text; the handler compares it with quoted tokens such as
			// "\"T_OK\"".
			t_msg.obj = CustomHandleJson.getStringFromBufferReader(reader).toString();
		} catch (SocketTimeoutException e)
		{
			t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
			t_msg.obj = "网络连接超时，请稍后重试";
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// After onDestroy the handler is null, so the result is logged instead of delivered.
		if (mHandler != null) {
			mHandler.sendMessage(t_msg);
		} else {
			CustomLog.error(LOG_TAG, "mHandler is null 111");
		}
	}
	
	/**
	 * Maps the order flag to a layout; flags with no case leave every panel as the layout file
	 * defines it.
	 */
	private void resetOtherItem(int statusFlag) {
		switch (statusFlag) {
		case 1: // 待支付
			status1();
			break;
		case 2: // 待车主受理
			status2();
			break;
		case 4:
			status4();
			break;
		case 5:
			// Flag 5 draws nothing yet: it fetches the pickup/return state, and the handler calls
			// setStatu5View when the reply arrives.
			loadStatus5Info();
			break;
		case 7: // 交易完成
			status7();
			break;
		case 8: // 车主拒绝接受
			status8();
			break;
		case 9: // 车主超时未接受
			status9();
			break;
		case 10:
			status10();
			break;
		}
	}

	/**
	 * Posts the rating and comment on a new thread; the reply reaches the handler as SUB_COMMONT.
	 */
	private void sendCommentToServer(final String rent_com, 
			final String rent_mark, final String car_mark, final String composite_mark) {
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message t_msg = new Message();
				try
				{
					HttpParams httpParams = new BasicHttpParams();
					ConnManagerParams.setTimeout(httpParams, 1000);
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					HttpClient t_client = new DefaultHttpClient(httpParams);
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					
					t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("order_sn", 
							CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));
					t_nameValuePair.add(new BasicNameValuePair("rent_com", rent_com));
					t_nameValuePair.add(new BasicNameValuePair("rent_mark", rent_mark));
					t_nameValuePair.add(new BasicNameValuePair("car_mark", car_mark));
					t_nameValuePair.add(new BasicNameValuePair("composite_mark", "10"));
					HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Order/doMemberComment");
					// The form is encoded as UTF-8 so Chinese comment text survives; without the
					// charset argument UrlEncodedFormEntity uses ISO-8859-1.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair, "UTF-8"));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
							new InputStreamReader(t_response.getEntity().getContent()));
					
					String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
					
					// The kind is set only after a reply is read, so a timeout reports the timeout
					// kind instead.
					t_msg.what = HandlerMsgType.SUB_COMMONT;
					t_msg.obj = result_str;
				} catch (SocketTimeoutException e)
				{
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (mHandler != null) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null 111");
				}
			}
		});
		thread.start();
	}

	/**
	 * Only the exact quoted token "\"T_OK\"" counts as success; it switches to the finished layout
	 * of status7 and offers the lottery dialog, and any other reply shows the failure toast.
	 */
	private void handleCommontRet(String result) {
		if ("\"T_OK\"".equals(result)) {
			Toast.makeText(this, "评价提交成功", Toast.LENGTH_SHORT).show();
			status7();
			showLotteryAlert();		// 评价送幸运抽奖机会
		} else {
			Toast.makeText(this, "评价提交操失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Lottery notice; both buttons only dismiss the dialog.
	 */
	private void showLotteryAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("亲！评论提交成功，您获得抽奖机会，马上去试试运气吧！");
		builder.setTitle("提示");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Sends one of four order actions on a new thread. Payment kinds take order_sn_seq, amount and
	 * status from the caller, while the pickup and return kinds pass nulls and use login
	 * credentials with the order's id.
	 */
	private void postMessageToServer(final int msg_type, final String order_sn_seq, 
			final String amount, final String status) {
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message t_msg = new Message();
				try
				{
					HttpParams httpParams = new BasicHttpParams();
					ConnManagerParams.setTimeout(httpParams, 1000);
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					HttpClient t_client = new DefaultHttpClient(httpParams);
					HttpPost t_httppost = null;
					ArrayList<NameValuePair> t_nameValuePair 
						= new ArrayList<NameValuePair>();
					
					// Each case picks the endpoint, fills the form and sets Message.what before
					// the request runs, so a timeout in the request can still override the kind.
					switch(msg_type) {
						case MSG_TYPE_PAYRENT:
							t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doPayRental");
							
							t_nameValuePair.add(new BasicNameValuePair("order_sn", 
									CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));
							t_nameValuePair.add(new BasicNameValuePair("method", "ALIPAY"));
							t_nameValuePair.add(new BasicNameValuePair("order_sn_seq", order_sn_seq));
							t_nameValuePair.add(new BasicNameValuePair("amount", amount));
							t_nameValuePair.add(new BasicNameValuePair("status", status));
							t_nameValuePair.add(new BasicNameValuePair("up_bank_tran_seq", ""));
							t_nameValuePair.add(new BasicNameValuePair("up_tran_seq", ""));
							t_nameValuePair.add(new BasicNameValuePair("bank_id", ""));
							t_nameValuePair.add(new BasicNameValuePair("is_pre", "0"));
							
							// Rent and rule payments send the same fields to different endpoints
							// and report under different kinds.
							t_msg.what = HandlerMsgType.ORDER_PAY_RENTAL;
							break;
						case MSG_TYPE_PAYRULE:
							t_httppost = new HttpPost("https://www.carrental.example/app.php/Pay/doPayRule");
							
							t_nameValuePair.add(new BasicNameValuePair("order_sn", 
									CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));
							t_nameValuePair.add(new BasicNameValuePair("method", "ALIPAY"));
							t_nameValuePair.add(new BasicNameValuePair("order_sn_seq", order_sn_seq));
							t_nameValuePair.add(new BasicNameValuePair("amount", amount));
							t_nameValuePair.add(new BasicNameValuePair("status", status));
							t_nameValuePair.add(new BasicNameValuePair("up_bank_tran_seq", ""));
							t_nameValuePair.add(new BasicNameValuePair("up_tran_seq", ""));
							t_nameValuePair.add(new BasicNameValuePair("bank_id", ""));
							t_nameValuePair.add(new BasicNameValuePair("is_pre", "0"));
							
							t_msg.what = HandlerMsgType.ORDER_PAY_RULE;
							break;
						case MSG_CONFIRM_GETCAR:
							t_httppost = new HttpPost("https://www.carrental.example/app.php/Order/doCollectCar");
								
							t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
							t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
							t_nameValuePair.add(new BasicNameValuePair("order_sn", 
									CustomHandleJson.getJsonString(mJsonObject, "order_sn", LOG_TAG)));
							t_nameValuePair.add(new BasicNameValuePair("oid", 
									CustomHandleJson.getJsonString(mJsonObject, "id", LOG_TAG)));
							
							t_msg.what = HandlerMsgType.ORDER_CONFIRM_GETCAR;
							break;
						case MSG_CONFIRM_RETURNCAR:
							// Return confirmation sends only credentials and the order id, without
							// order_sn.
							t_httppost = new HttpPost("https://www.carrental.example/app.php/Order/doMemberReturnCar");
							
							t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
							t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
							t_nameValuePair.add(new BasicNameValuePair("oid", 
									CustomHandleJson.getJsonString(mJsonObject, "id", LOG_TAG)));
							
							t_msg.what = HandlerMsgType.ORDER_RENTER_RETURNCAR;
							break;
					}

					// Uses the default form encoding, which suits these ASCII fields.
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(
					new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
					t_msg.obj = result_str;
				} catch (SocketTimeoutException e)
				{
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (mHandler != null) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null 111");
				}
			}
		});
		thread.start();
	}
	
	private void initHandler() {
		// The no-argument Handler binds to the looper of the thread that creates it; since
		// initHandler runs in onCreate, every message is handled on the main thread, where views
		// may be changed.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1: // 网络超时
					Toast.makeText(ActOrderRenterModel.this,
							(String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				case HandlerMsgType.ORDER_PAY_ORDER: // 平台扣款结果
					handlePayAlipayResult((String) msg.obj);
					break;
				case HandlerMsgType.ORDER_LOAD_STEP5_INFO: // 取还车状态
					// Stores the reply before redrawing, because setStatu5View reads
					// mStep5ResultStr rather than taking it as an argument.
					mStep5ResultStr = (String)msg.obj;
					setStatu5View();
					break;
				case HandlerMsgType.ORDER_RENTER_RETURNCAR: // 确认还车
					// After a successful return the pickup/return state is fetched again, so the
					// step panels are redrawn from the server's view.
					if ("\"T_OK\"".equals(msg.obj)) {
						Toast.makeText(ActOrderRenterModel.this, 
								"确认还车操作成功", Toast.LENGTH_SHORT).show();
						loadStatus5Info();
					} else {
						Toast.makeText(ActOrderRenterModel.this, 
								"确认还车操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				// Payment reports only toast the outcome and leave the layout unchanged.
				case HandlerMsgType.ORDER_PAY_RENTAL:
					if ("\"T_OK\"".equals(msg.obj)) {
						Toast.makeText(ActOrderRenterModel.this, 
								"支付结果已成功提交到系统", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActOrderRenterModel.this, 
								"支付结果无法提交到系统", Toast.LENGTH_SHORT).show();
					}
					break;
				case HandlerMsgType.ORDER_PAY_RULE:
					if ("\"T_OK\"".equals(msg.obj)) {
						Toast.makeText(ActOrderRenterModel.this, 
								"支付结果已成功提交到系统", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActOrderRenterModel.this, 
								"支付结果无法提交到系统", Toast.LENGTH_SHORT).show();
					}
					break;
				case HandlerMsgType.ORDER_CONFIRM_GETCAR: // 确认取车
					// Same flow as the return case: on success the pickup/return state is reloaded
					// to redraw steps 5 to 7.
					if ("\"T_OK\"".equals(msg.obj)) {
						Toast.makeText(ActOrderRenterModel.this, 
								"确认取车操作成功", Toast.LENGTH_SHORT).show();
						loadStatus5Info();
					} else {
						Toast.makeText(ActOrderRenterModel.this, 
								"确认取车操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case HandlerMsgType.SUB_COMMONT: // 提交评价
					handleCommontRet((String)msg.obj);
					break;
				}
			};
		};
	}
	
	/**
	 * "\"T_OK\"" moves the screen to the paid-and-waiting layout; the two shortage tokens toast a
	 * recharge hint, and any other reply shows nothing.
	 */
	private void handlePayAlipayResult(String result) {
		if ("\"T_OK\"".equals(result)) {
			status2();
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
		} else if ("\"AMOUNT_NOT_ENOUGH\"".equals(result)) {
			Toast.makeText(this, "余额不足，请先到平台上充值", Toast.LENGTH_SHORT).show();
		} else if ("\"FROZEN_AMOUNT_NOT_ENOUGH\"".equals(result)) {
			Toast.makeText(this, "押金不足，请先到平台上充值", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Awaiting payment: the step-2 panel is shown with its pay button and without the paid-status
	 * body, and every later panel is hidden.
	 */
	private void status1()
	{
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.GONE);
		mContent4.setVisibility(View.GONE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Paid and waiting for the owner: step 2 is checked with its pay button hidden, and the step-4
	 * panel appears without being marked done.
	 */
	private void status2()
	{
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.VISIBLE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Owner accepted: steps 2 and 4 are checked and step 5 shows its pickup controls, with the
	 * picked-up label hidden.
	 */
	private void status4()
	{
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent5.setVisibility(View.VISIBLE);
		mCon5ConfirmGet.setVisibility(View.GONE);
		
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Fetches the pickup/return state for this order id; the reply goes to the handler as
	 * ORDER_LOAD_STEP5_INFO, which stores it and redraws. Called for flag 5 and after each
	 * successful pickup or return confirmation.
	 */
	private void loadStatus5Info() {
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Message t_msg = new Message();
				try
				{
					HttpParams httpParams = new BasicHttpParams();
					ConnManagerParams.setTimeout(httpParams, 1000);
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
					HttpConnectionParams.setSoTimeout(httpParams, 20000);
					HttpClient t_client = new DefaultHttpClient(httpParams);
					ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
					t_nameValuePair.add(new BasicNameValuePair("member_id", LoginInfo.getInstance().getId()));
					t_nameValuePair.add(new BasicNameValuePair("epw", LoginInfo.getInstance().getPassword()));
					t_nameValuePair.add(new BasicNameValuePair("oid", 
							CustomHandleJson.getJsonString(mJsonObject, "id", LOG_TAG)));

					HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Order/doGetCollectCarStatus");
					t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
					HttpResponse t_response = t_client.execute(t_httppost);
					BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
					String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();
					t_msg.what = HandlerMsgType.ORDER_LOAD_STEP5_INFO;
					t_msg.obj = result_str;
				} catch (SocketTimeoutException e)
				{
					t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
					t_msg.obj = "网络连接超时，请稍后重试";
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (mHandler != null) {
					mHandler.sendMessage(t_msg);
				} else {
					CustomLog.error(LOG_TAG, "mHandler is null 111");
				}
			}
		});
		thread.start();
	}

	/**
	 * Draws the pickup/return stage from mStep5ResultStr on top of a base of checked steps 2 and 4
	 * and a visible step 5.
	 */
	private void setStatu5View()
	{
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent5.setVisibility(View.VISIBLE);
		
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
		
		// Before any reply has been stored, only the base layout is drawn and the step-6 and
		// step-7 panels keep their current state.
		if (mStep5ResultStr == null) {
			return;
		}
		
		// Picked up: step 5 is checked, the photo panel appears and step 7 shows its
		// confirm-return button.
		if (mStep5ResultStr.equals("\"CAR_COLLECTED\"")) // 已取车
		{
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.mipmap.order_checkmark);

			mContent6.setVisibility(View.VISIBLE);
			
			mContent7.setVisibility(View.VISIBLE);
			mCon7ConfirmRet.setVisibility(View.GONE);
			mCon7BtnConfirmRet.setVisibility(View.VISIBLE);
		}
		else if (mStep5ResultStr.equals("\"CAR_NOT_COLLECTED\"")) // 车未取
		{
			// Not picked up yet: the photo and confirm-pickup buttons are shown and steps 6 and 7
			// stay hidden.
			mCon5Top.setVisibility(View.VISIBLE);
			mCon5ConfirmGet.setVisibility(View.GONE);
			mCon5BtnLinear.setVisibility(View.VISIBLE);

			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
		}
		else if (mStep5ResultStr.equals("\"MEMBER_RETURNED\"")) // 已还车
		{
			// Renter returned: steps 5 to 7 are checked, then the rating state decides between the
			// rating form and the finished layout.
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.mipmap.order_checkmark);

			mContent6.setVisibility(View.VISIBLE);
			mCon6BtnPhoto.setVisibility(View.GONE);
			mStep6Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent7.setVisibility(View.VISIBLE);
			mCon7ConfirmRet.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
			mStep7Img.setImageResource(R.mipmap.order_checkmark);
			
			mStep10Img.setVisibility(View.VISIBLE);
			
			mContent10.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			// A rent_mark_status of "0" means no rating has been given, so the rating form is
			// shown; any other value falls to status7.
			if (CustomHandleJson.getJsonString(mJsonObject, "rent_mark_status", LOG_TAG).equals("0"))
			{
				mContent2.setVisibility(View.VISIBLE);
				mCon2PayStatusBody.setVisibility(View.VISIBLE);
				mCon2BtnConfirmPay.setVisibility(View.GONE);
				mStep2Img.setImageResource(R.mipmap.order_checkmark);
				
				mContent4.setVisibility(View.VISIBLE);
				mCon4HaveAccepted.setText("车主已接受订单");
				mStep4Img.setImageResource(R.mipmap.order_checkmark);
				
				mContent5.setVisibility(View.VISIBLE);
				mCon5ConfirmGet.setVisibility(View.VISIBLE);
				mCon5BtnLinear.setVisibility(View.GONE);
				mStep5Img.setImageResource(R.mipmap.order_checkmark);
				
				mContent6.setVisibility(View.VISIBLE);
				mCon6BtnPhoto.setVisibility(View.GONE);
				mStep6Img.setImageResource(R.mipmap.order_checkmark);
				
				mContent7.setVisibility(View.VISIBLE);
				mCon7BtnConfirmRet.setVisibility(View.GONE);
				mStep7Img.setImageResource(R.mipmap.order_checkmark);
				
				mContent10.setVisibility(View.VISIBLE);
				mCon10Finish.setVisibility(View.GONE);
				mCon10Evaluate.setVisibility(View.VISIBLE);
				mCon10BtnSubmit.setVisibility(View.VISIBLE);
				mCon10Finish.setVisibility(View.GONE);
				mContent11.setVisibility(View.GONE);
			}
			else
			{
				status7();
			}
		}
		else if (mStep5ResultStr.equals("\"OWNER_RETURNED\"")) // 车主已还车
		{
			// Owner marked the car returned: step 7 shows its label instead of the confirm-return
			// button.
			mCon5Top.setVisibility(View.GONE);
			mCon5ConfirmGet.setVisibility(View.GONE);
			mCon5BtnLinear.setVisibility(View.GONE);

			mContent6.setVisibility(View.VISIBLE);
			mContent7.setVisibility(View.VISIBLE);
			mCon7ConfirmRet.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
		}
		else if (mStep5ResultStr.equals("\"UNKNOWN_STATUS\""))
		{
			// Unknown status and authentication errors hide steps 5 to 7 and log the token; any
			// other reply leaves the base layout.
			mContent5.setVisibility(View.GONE);
			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
			Log.e(LOG_TAG, "+++ UNKNOWN_STATUS");
		}
		else if (mStep5ResultStr.equals("\"AUTHENICATION_ERROR\""))
		{
			mContent5.setVisibility(View.GONE);
			mContent6.setVisibility(View.GONE);
			mContent7.setVisibility(View.GONE);
			Log.e(LOG_TAG, "+++ AUTHENICATION_ERROR");
		}
	}

	/**
	 * Finished layout: every step through 7 is checked, the step-10 rating body is hidden behind
	 * the finish label, and the step-11 panel is shown.
	 */
	private void status7()
	{
		Log.e(LOG_TAG, "--- rent_mark_status = " 
					+ CustomHandleJson.getJsonString(mJsonObject, "rent_mark_status", LOG_TAG));

		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.VISIBLE);
		mCon4HaveAccepted.setText("车主已接受订单");
		mStep4Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent5.setVisibility(View.VISIBLE);
		mCon5ConfirmGet.setVisibility(View.VISIBLE);
		mCon5BtnLinear.setVisibility(View.GONE);
		mStep5Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent6.setVisibility(View.VISIBLE);
		mCon6BtnPhoto.setVisibility(View.GONE);
		mStep6Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent7.setVisibility(View.VISIBLE);
		mCon7BtnConfirmRet.setVisibility(View.GONE);
		mStep7Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent10.setVisibility(View.VISIBLE);
		mContent10Ebody.setVisibility(View.GONE);
		mCon10Finish.setVisibility(View.VISIBLE);
		mStep10Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent11.setVisibility(View.VISIBLE);
	}

	/**
	 * Owner rejected: step 2 shows a refund notice and step 4 stays visible while later panels are
	 * hidden.
	 */
	private void status8(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2HavePay.setText("您已支付租车租金和保险费，车主已拒绝订单，平台将退回您的租金和保险费");
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.VISIBLE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}

	/**
	 * Timed out without acceptance: like status8, but with the auto-cancel refund text and with
	 * step 4 also hidden.
	 */
	private void status9(){
		mContent2.setVisibility(View.VISIBLE);
		mCon2PayStatusBody.setVisibility(View.VISIBLE);
		mCon2HavePay.setText("您已支付租车租金和保险费，由于车主超过30分钟没有接受订单，订单已被系统自动取消，平台将如数返回您的租金和保险费");
		mCon2BtnConfirmPay.setVisibility(View.GONE);
		mStep2Img.setImageResource(R.mipmap.order_checkmark);
		
		mContent4.setVisibility(View.GONE);
		mContent5.setVisibility(View.GONE);
		mContent6.setVisibility(View.GONE);
		mContent7.setVisibility(View.GONE);
		mContent10.setVisibility(View.GONE);
		mContent11.setVisibility(View.GONE);
	}
	
	/**
	 * Rating stage: shows the rating form while rent_mark_status is "0", and the finished layout
	 * of status7 for any other value.
	 */
	private void status10()
	{
		Log.e(LOG_TAG, "+++ rent_mark_status = " 
					+ CustomHandleJson.getJsonString(mJsonObject, "rent_mark_status", LOG_TAG));
		if (CustomHandleJson.getJsonString(mJsonObject, "rent_mark_status", LOG_TAG).equals("0"))
		{
			mContent2.setVisibility(View.VISIBLE);
			mCon2PayStatusBody.setVisibility(View.VISIBLE);
			mCon2BtnConfirmPay.setVisibility(View.GONE);
			mStep2Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent4.setVisibility(View.VISIBLE);
			mCon4HaveAccepted.setText("车主已接受订单");
			mStep4Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent5.setVisibility(View.VISIBLE);
			mCon5ConfirmGet.setVisibility(View.VISIBLE);
			mCon5BtnLinear.setVisibility(View.GONE);
			mStep5Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent6.setVisibility(View.VISIBLE);
			mCon6BtnPhoto.setVisibility(View.GONE);
			mStep6Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent7.setVisibility(View.VISIBLE);
			mCon7BtnConfirmRet.setVisibility(View.GONE);
			mStep7Img.setImageResource(R.mipmap.order_checkmark);
			
			mContent10.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			mCon10Evaluate.setVisibility(View.VISIBLE);
			mCon10BtnSubmit.setVisibility(View.VISIBLE);
			mCon10Finish.setVisibility(View.GONE);
			mContent11.setVisibility(View.GONE);
		}
		else
			status7();
	}
	
	/**
	 * Handles only the rental payment result code; other request codes fall to the default branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case ActRequestCode.ACTORDERRENTERMODEL_TO_ACTALIPAY_RENTAL: // 支付宝支付返回
			// Without result data no report is sent, since both the payment number and the price
			// come from the extras.
			if (data != null)
			{
				String alipay_order_num = data.getStringExtra("alipay_order_num");
				String total_price = data.getStringExtra("alipay_pay_price");
				if (RESULT_OK == resultCode)
				{
					Toast.makeText(this, "支付成功，等待车主接受订单", Toast.LENGTH_SHORT).show();
					
					// Reports the outcome to the server in the background and switches to the paid
					// layout at once, without waiting for the server's reply.
					postMessageToServer(MSG_TYPE_PAYRENT, alipay_order_num, total_price, "SUCCESS");
					status2();
				}
				else
				{
					Toast.makeText(this, "支付失败，请稍后重试", Toast.LENGTH_SHORT).show();
					
					// A failed payment is also reported, with status "FAIL", and the layout is
					// left unchanged.
					postMessageToServer(MSG_TYPE_PAYRENT, alipay_order_num, total_price, "FAIL");
				}
			}
			break;
		default:
			break;
		}
	}
}
