/*
 * Shows one car's details from a JSON object read from IntentHelper, and lets the user call
 * support, open the car's location or go on to rent it. The activity only hosts a retained
 * HolderFragment. In onCreate the fragment reads the car JSON, shows a loading dialog and starts a
 * background POST for the car's rented days. onCreateView builds the photo slider and fills the
 * text fields from the same JSON. The worker thread reports back through mHandler, which either
 * finishes the activity on a socket timeout or turns the returned array into mUnRentaleDayArrList,
 * then dismisses the dialog; the rent button passes that list on, so it is only set once the
 * handler has run.
 */
package cardetail;

import amap.ActRenterCheckLoc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import customview.CreateDialogContent;
import customview.imgslider.volley.RequestManager;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dranorio.ActSubmitIdentity;

import beltevia.ActRentalPage;

import registerlogin.ActLogin;

import superclass.ActSuper;

import util.CalendarUtil;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;
import util.ResultCode;
import util.StaticCommonInfo;

public class ActCarDetailPage extends ActSuper {
	private static final String LOG_TAG = ActCarDetailPage.class.getSimpleName();
    /**
     * Marker string that stands in for the whole unrentable-day list when no array came back;
     * HolderFragment declares its own copy with the same text and uses that one.
     */
    public static final String UNRENTAL_LIST_EMPTY = "******";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_common_model);
		// On recreation the fragment manager restores the retained HolderFragment by itself, so
		// adding it only on a fresh start keeps a second instance out of the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container,
					new HolderFragment()).commit();
		}
	}
	public static class HolderFragment extends Fragment {
	    public static final String UNRENTAL_LIST_EMPTY = "******";
	    /**
	     * Loading dialog shown while the rented-days request runs; onDestroyView replaces it with
	     * what keepForRecreation returns, and onCreateView shows it again if it is non-null and
	     * not showing.
	     */
	    private Dialog mDialog = null;
        /**
         * Maps each photo key from mKeyStringArr to a full image URL; only keys whose nested
         * app_pic is non-empty get an entry.
         */
        private Map<String, String> mImgUrlMap;
        private String[] mKeyStringArr;
        private JSONObject mJsonObject;
        private Handler mHandler;
        /**
         * Raw array from the rented-days reply, or null when the request failed or the status was
         * not OK.
         */
        private JSONArray mUnRentableTimeJsonArray;
        /**
         * Days the car cannot be rented, as strings; null until the handler has processed
         * UNRENTABLE_TIME, and holding only UNRENTAL_LIST_EMPTY when no array arrived.
         */
        private ArrayList<String> mUnRentaleDayArrList;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained across configuration changes, so the key array and the network request run
			// once. onCreateView runs again for each new activity, reuses mJsonObject and shows the
			// loading dialog again while it is up.
			setRetainInstance(true);
			RequestManager.init(getActivity());
			mImgUrlMap = new HashMap<String, String>();
			// May be null, which onCreateView and initSliderLayout treat as fatal; the request is
			// still started, and getString on null then lands in the worker's catch-all, so a null
			// array is posted.
			mJsonObject = (JSONObject) IntentHelper.getObjectForKey("intent_car_info_json");
            popupLoadingDialog();
            // The key array must be set here because initSliderLayout, called from onCreateView,
            // loops over it.
            setValueKeyStringArr();
            // The handler is created before the thread starts so the worker normally finds it
            // non-null when it posts its result.
            initHandler();
            getUnRentableTime();
		}
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.act_cardetailpage, container, false);
            // The loading dialog that onDestroyView took down with the old activity is shown again
            // in this one.
            if (mDialog != null && !mDialog.isShowing()) {
                popupLoadingDialog();
            }
            TextView carBrandText = (TextView) rootView.findViewById(R.id.act_cardetail_brandandnum);
            RelativeLayout imgRecommand = (RelativeLayout) rootView.findViewById(R.id.act_cardetail_recommand);
            SliderLayout sliderLayout = (SliderLayout) rootView.findViewById(R.id.act_cardetail_slider);
            initSliderLayout(sliderLayout);
            // With no car JSON the page is finishing and has nothing to show.
            if (mJsonObject == null) {
                return rootView;
            }
            TextView priceDay = (TextView) rootView.findViewById(R.id.act_cardetail_dayprice);
            TextView priceHour = (TextView) rootView.findViewById(R.id.act_cardetail_hourprice);
            TextView priceWeek = (TextView) rootView.findViewById(R.id.act_cardetail_weekprice);
            TextView locText = (TextView) rootView.findViewById(R.id.act_cardetail_loctext);
            FButton btnCallUs = (FButton) rootView.findViewById(R.id.act_cardetail_callus);
            Button btnCarLocation = (Button) rootView.findViewById(R.id.act_cardetail_carloc);
            TextView isAuto = (TextView) rootView.findViewById(R.id.act_cardetail_isauto);
            TextView capacity = (TextView) rootView.findViewById(R.id.act_cardetail_capacity);
            TextView milege = (TextView) rootView.findViewById(R.id.act_cardetail_mileage);
            TextView carAge = (TextView) rootView.findViewById(R.id.act_cardetail_carage);
            TextView hasGps = (TextView) rootView.findViewById(R.id.act_cardetail_gps);
            TextView hasMp3 = (TextView) rootView.findViewById(R.id.act_cardetail_mp3);
            TextView load = (TextView) rootView.findViewById(R.id.act_cardetail_load);
            TextView ownerName = (TextView) rootView.findViewById(R.id.act_cardetail_ownername);
            TextView acceptRate = (TextView) rootView.findViewById(R.id.act_cardetail_acceptrate);
            TextView actionTime = (TextView) rootView.findViewById(R.id.act_cardetail_actiontime);
            TextView descript = (TextView) rootView.findViewById(R.id.act_cardetail_descript);
            TextView mustKnown = (TextView) rootView.findViewById(R.id.act_cardetail_mustknown);
            FButton btnRentTheCar = (FButton) rootView.findViewById(R.id.btn_rent_the_car);
            
            // One listener serves all three buttons and branches on the view id.
            View.OnClickListener btnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    case R.id.act_cardetail_callus:
                        showCallUsDialog();
                        break;
                    case R.id.act_cardetail_carloc:
                        IntentHelper.addObjectForKey("intent_car_info_json", mJsonObject);
                        startActivity(new Intent(getActivity(), ActRenterCheckLoc.class));
                        break;
                    case R.id.btn_rent_the_car:
                        // Renting needs a login first and then rent_status "1" (verified
                        // identity); otherwise the identity prompt or the login screen is shown
                        // instead.
                        if (LoginInfo.getInstance().getIsLogin()) {
                            if (LoginInfo.getInstance().getRent_status().equals("1")) { // 已经实名认证
                                IntentHelper.addObjectForKey("intent_car_info_json", mJsonObject);
                                // If the rented-days reply has not been handled yet, this passes
                                // null.
                                IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", mUnRentaleDayArrList);
                                startActivity(new Intent(getActivity(), ActRentalPage.class));
                            } else {
                                showAlertDialog();
                            }
                        } else {
                            startActivity(new Intent(getActivity(), ActLogin.class));
                        }
                        break;
                    }
                }
            };
            // 设置点击事件
            btnCarLocation.setOnClickListener(btnClickListener);
            btnRentTheCar.setOnClickListener(btnClickListener);
            btnCallUs.setOnClickListener(btnClickListener);
            
            // 设置填充数据
            String isRecommand = CustomHandleJson.getJsonString(mJsonObject, "position", LOG_TAG);
            // Position "1" marks a recommended car and shows the badge; any other value leaves the
            // layout's default visibility.
            if (isRecommand.equals("1")) {
                imgRecommand.setVisibility(View.VISIBLE);
            }
            // A JSONException on any key stops filling here, so fields set before the missing key
            // keep their text and the rest keep the layout defaults.
            try {
                String key_str, value_str;
                key_str = mJsonObject.getString("formattedAddress");
                // The display address is formattedAddress with the province+city prefix removed;
                // for example province "P", city "C" and address "PCRoad 1" give "Road 1".
                value_str = key_str.replace(mJsonObject.getString("province")+mJsonObject.getString("city"), "");
                // The delivery label is added when the full address contains any of the three
                // district names; otherwise the plate is followed by the fixed suffix.
                if (key_str.contains("罗湖") || key_str.contains("福田") || key_str.contains("南山")) { //所在城区为罗湖，福田，南山，显示  送车上门
                	carBrandText.setText(mJsonObject.getString("brand")+"(" +
                            mJsonObject.getString("licence_pro")+
                            mJsonObject.getString("licence_code")+" 送车上门"+")");
				}else {
				    carBrandText.setText(mJsonObject.getString("brand")+"(" +
				                         mJsonObject.getString("licence_pro")+
				                         mJsonObject.getString("licence_code")+"***)");
                   }
                //日租金
                float day_price = Float.parseFloat(mJsonObject.getString("price_day"));
                //小时租金
                float hour_price = day_price / 8;
                //周租金
                float week_price = day_price * 6;
                // Hour price is day price / 8 and week price is day price * 6; for price_day "200"
                // that gives 25.00 per hour and 1200 per week. The pattern has no integer digit,
                // so a value under 1 prints as ".50".
                DecimalFormat decimalFormat = new DecimalFormat(".00");
                String hour_price_str = decimalFormat.format(hour_price);
                
                // The casts truncate, so a day price of 199.9 shows as 199.
                priceDay.setText((int)day_price+"元/天");
                priceHour.setText(hour_price_str+"元/小时");
                priceWeek.setText((int)week_price+"元/周");
                
                locText.setText(value_str+" >");
                // Gearbox "1" means automatic; any other value, including an empty string, shows
                // manual.
                if (mJsonObject.getString("gearbox").equals("1")) {
                    isAuto.setText("档位：自动档");
                } else {
                    isAuto.setText("档位：手动档");
                }
                key_str = mJsonObject.getString("capacity");
                value_str = StaticCommonInfo.getInstance().getDisplaceMentValue(key_str);
                capacity.setText("排量："+value_str);
                key_str = mJsonObject.getString("road_life");
                value_str = StaticCommonInfo.getInstance().getMileageValue(key_str);
                milege.setText("里程："+value_str);
                carAge.setText("车龄："+CalendarUtil.getCarAgeString(mJsonObject.getString("reg_time"))+"年");
                value_str = mJsonObject.getString("extra_config");
                // extra_config "0" means neither extra, "1" navigation only, "2" MP3 only, and any
                // other value both.
                if (value_str.equals("0")) {
                    hasGps.setText("无导航仪");
                    hasMp3.setText("无外接MP3");
                } else if (value_str.equals("1")) {
                    hasGps.setText("有导航仪");
                    hasMp3.setText("无外接mp3");
                } else if (value_str.equals("2")) {
                    hasGps.setText("无导航仪");
                    hasMp3.setText("有外接mp3");
                } else {
                    hasGps.setText("有导航仪");
                    hasMp3.setText("有外接mp3");
                }
                key_str = mJsonObject.getString("load");
                value_str = StaticCommonInfo.getInstance().getSeatCountValue(key_str);
                load.setText("可载人数："+value_str);
                //车主名字
                ownerName.setText(mJsonObject.getString("real_name"));
                // 接单率
                acceptRate.setText("接单率98%");
                //流水时间
                actionTime.setText("");
                // 描述
                descript.setText(mJsonObject.getString("description"));
                // 取车注意
                mustKnown.setText(mJsonObject.getString("get_explain"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
			return rootView;
		}
        /**
         * Replaces mDialog with a new dialog each time; it can be cancelled with Back but not by
         * touching outside, so with no network, when no reply ever comes, Back is the only way to
         * close it.
         */
        private void popupLoadingDialog() {
            LinearLayout dialogContent = new CreateDialogContent().createContent(getActivity(), "正在加载数据...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            mDialog.show();
        }
        /**
         * Confirming starts ACTION_CALL, which places the call directly rather than opening the
         * dialer.
         */
        private void showCallUsDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("拔打客服热线号码："+"400-0000000");
            builder.setTitle("联系客服");
            builder.setPositiveButton("拔打", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:"+"4000000000"));
                    startActivity(intent);
                    
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            builder.create().show();
        }
        /**
         * Shown when the user is logged in but rent_status is not "1"; the positive button opens
         * identity submission.
         */
        private void showAlertDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("您的租客户信息还未通过认证，请先进行认证哦！");
            builder.setTitle("提示");
            builder.setPositiveButton("立即认证", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(new Intent(getActivity(), ActSubmitIdentity.class));
                }
            });
            builder.setNegativeButton("暂不认证", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            builder.create().show();
        }

        private void initHandler() {
            // Created on the main thread in onCreate, so messages posted from the worker thread
            // run here on the main thread.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    // A socket timeout finishes the activity after the toast; no list is built, so
                    // the rent page is never reached with this data.
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        break;
                    case HandlerMsgType.UNRENTABLE_TIME: // 不可租日期加载完成
                        mUnRentableTimeJsonArray = (JSONArray) msg.obj;
                        afterGetUnRentDayDone();
                        break;
                    }
                    // Runs after every message, whichever case matched, so the loading dialog
                    // closes on success, failure or timeout.
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            };
        }
        private void afterGetUnRentDayDone() {
            getUnRentableTimeFromJsonObject(mUnRentableTimeJsonArray);
        }
        /**
         * JSON keys of the six car photo objects; each one holds an app_pic path.
         */
        private void setValueKeyStringArr() {
            mKeyStringArr = new String[6];
            mKeyStringArr[0] = "rbe_pic";
            mKeyStringArr[1] = "lba_pic";
            mKeyStringArr[2] = "side_pic";
            mKeyStringArr[3] = "inner_pic";
            mKeyStringArr[4] = "front_pic";
            mKeyStringArr[5] = "back_pic";
        }
        private void initSliderLayout(SliderLayout sliderLayout) {
            // With no car JSON the activity is finished and no slide is added.
            if (mJsonObject == null) {
                Toast.makeText(getActivity(), "系统错误", Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }
            // A key missing from the car JSON throws JSONException and only that photo is skipped.
            for (int i = 0; i < mKeyStringArr.length; i++) {
                try {
                    JSONObject picObject = mJsonObject.getJSONObject(mKeyStringArr[i]);
                    String appPic =picObject.getString("app_pic");
                    if (appPic.length() > 0) {
                        mImgUrlMap.put(mKeyStringArr[i], "http://www.carrent.example"+picObject.getString("app_pic"));
                    } else {
                        CustomLog.debug(LOG_TAG, "no this image, imge type = "+mKeyStringArr[i]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
            // 初始化图片滑动容器
            for(String key:mImgUrlMap.keySet()){
                TextSliderView textSliderView = new TextSliderView(getActivity());
                textSliderView.image(mImgUrlMap.get(key)).setScaleType(BaseSliderView.ScaleType.Fit);
                sliderLayout.addSlider(textSliderView);
            }
            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            sliderLayout.setCustomAnimation(new DescriptionAnimation());
            // Each slide stays for 3000 ms before the slider moves on.
            sliderLayout.setDuration(3000);
            sliderLayout.onFinishTemporaryDetach();
        }
        private void getUnRentableTimeFromJsonObject(JSONArray jsonArray) {
            mUnRentaleDayArrList = new ArrayList<String>();
            // Each element is cast to String, and an element that raises JSONException is left
            // out; a null array yields the one-element list holding UNRENTAL_LIST_EMPTY.
            if (jsonArray != null) {
                for(int index = 0;index < jsonArray.length(); index++){
                    try {
                        mUnRentaleDayArrList.add((String)jsonArray.get(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mUnRentaleDayArrList.add(UNRENTAL_LIST_EMPTY);
            }
        }
        private void getUnRentableTime() {
            // With no network no thread starts and no message is sent, so only the toast appears
            // and the loading dialog stays until the user cancels it.
            if (NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Thread t_thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray t_jsonArray = null;
                            // what starts at 0 and is set to the timeout code only by the
                            // SocketTimeoutException branch; any other failure leaves t_jsonArray
                            // null and falls through to UNRENTABLE_TIME.
                            Message t_msg = new Message();
                            try {
                                HttpParams httpParams = new BasicHttpParams();
                                // Waits up to 1 s for a pooled connection, 3 s to connect and 20 s
                                // between reads.
                                ConnManagerParams.setTimeout(httpParams, 1000);
                                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                                HttpConnectionParams.setSoTimeout(httpParams, 20000);
                                HttpClient t_client = new DefaultHttpClient(httpParams);
                                ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                                t_nameValuePair.add(new BasicNameValuePair("car_id", mJsonObject.getString("car_id")));
                                HttpPost t_httppost = new HttpPost("https://www.carrent.example/app.php/Car/doGetRentedDays");
                                t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                                HttpResponse t_response = t_client.execute(t_httppost);
                                // Only an OK status is parsed; any other status is logged and a
                                // null array is posted, which becomes the UNRENTAL_LIST_EMPTY
                                // list.
                                if (ResultCode.REQUEST_RESULT_OK == t_response.getStatusLine().getStatusCode()) {
                                    InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                                    BufferedReader t_bReader = new BufferedReader(t_inReader);
                                    String t_jsonStr = CustomHandleJson.getStringFromBufferReader(t_bReader).toString();
                                    t_jsonArray = new JSONArray(t_jsonStr);
                                } else {
                                    CustomLog.error(LOG_TAG, "error in loadCarsListJsonData(), result code = "+t_response.getStatusLine().getStatusCode());
                                }
                                
                            } catch (SocketTimeoutException e) {
                                t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                t_msg.obj = "数据加载失败，请稍后重试";
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 超时的错误消息不被覆盖
                            if (t_msg.what != HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1) {
                                t_msg.what = HandlerMsgType.UNRENTABLE_TIME;
                                t_msg.obj = t_jsonArray;
                            }
                            // onDestroy sets mHandler to null, so a reply that arrives after the
                            // fragment is destroyed is logged and dropped rather than delivered.
                            if (mHandler != null) {
                                mHandler.sendMessage(t_msg);
                            } else {
                                CustomLog.error(LOG_TAG, "mHandler is null");
                            }
                        }
                    });
                t_thread.start();
            } else {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                }
        }
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The returned dialog, possibly a different object or null, is what onCreateView
            // checks before showing the loading dialog again.
            mDialog = CreateDialogContent.keepForRecreation(mDialog);
        }
	    @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHandler != null) {
                // Clears queued messages so handleMessage cannot run against a fragment that has
                // been destroyed.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }
            
            mHandler = null;
            // Closes the loading dialog in case no reply arrived before the fragment went away.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
 
	}
}
