/*
 * Builds the car-finding home tab: a row of buttons that open other screens, and a banner slider
 * whose images come from a server request. onCreate starts a background POST. Its JSON reply is
 * posted as message 3 to mHandler, and setBannerImgsUrl then runs on the main thread to fill
 * mImgUrlMap and mBannerUrl and to fill the slider. Because the instance is retained, onCreateView
 * can run again later and rebuilds the slider from mImgUrlMap when the data is already there.
 * Tapping the banner opens mBannerUrl in ActWebPage, and the car-list buttons pass their list type
 * to ActCarsList through IntentHelper under the key "cars_list_type".
 */
package cyralin.base2;

import selvimex.ActWebPage;
import selvimex.HtmlBody;

import amap.ActAllCarsLoc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import cyralin.base2.onekeyshare.OnekeyShare;

import cn.sharesdk.framework.ShareSDK;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import customview.imgslider.volley.RequestManager;

import frg.findcars.ActCarsList;
import frg.findcars.ActTravel;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.ActRecharge;

import search.ActSearch;

import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.NetWorkInfo;

public class FrgFindCars extends Fragment {
    private final String LOG_TAG = FrgFindCars.class.getName();       //当前类名，用于记日志
    /**
     * Values stored under "cars_list_type" before ActCarsList is started; each category button
     * writes its own value, and the recommended button writes CAR_LIST_TYPE_NOT.
     */
    private static final String CARS_LIST_TYPE_CHEAP = "1";
    private static final String CARS_LIST_TYPE_COMFORT = "2";
    private static final String CARS_LIST_TYPE_LUXURY = "3";
    private static final String CAR_LIST_TYPE_NOT = "group";
    /**
     * Created in onCreate on the main thread, so its handleMessage runs there; the download thread
     * posts to it, and onDestroy clears and nulls it.
     */
    private Handler mHandler;
    private SliderLayout mSliderLayout;
    /**
     * Link used for a banner tap; it stays "" until a banner entry supplies a value, and
     * openUrlInWebView does nothing while it is empty.
     */
    private String mBannerUrl = "";
    /**
     * Maps the slide index, as text, to the image URL; it is null until the first banner reply is
     * parsed, which is how onCreateView tells whether the slider can be filled at once.
     */
    private Map<String, String> mImgUrlMap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so onCreate and the banner request run
        // once and mImgUrlMap survives a rebuilt view.
        setRetainInstance(true);
        RequestManager.init(getActivity());
        // Order matters: the handler must exist before getBannerInfo starts the thread that posts
        // the reply to it.
        initHandler();
        getBannerInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        //通过layout xml文件获得View
        View rootView = inflater.inflate(R.layout.frg_main_findcars, container, false);
        mSliderLayout = (SliderLayout) rootView.findViewById(R.id.frg_findcars_banner);
        mSliderLayout.removeAllSliders();
        //获取界面控件
        Button btn_charge = (Button) rootView.findViewById(R.id.frg_findcars_recharge);
        FButton btn_money = (FButton) rootView.findViewById(R.id.frg_findcars_money);
        FButton btn_coins = (FButton) rootView.findViewById(R.id.frg_findcars_coins);
        FButton btn_hot = (FButton) rootView.findViewById(R.id.frg_findcars_hot);
        FButton btn_near = (FButton) rootView.findViewById(R.id.frg_findcars_near);
        FButton btn_detail = (FButton) rootView.findViewById(R.id.frg_findcars_detail);
        FButton btn_cheap = (FButton) rootView.findViewById(R.id.frg_findcars_cheap);
        FButton btn_comfort = (FButton) rootView.findViewById(R.id.frg_findcars_comfort);
        FButton btn_luxury = (FButton) rootView.findViewById(R.id.frg_findcars_luxury);

        // 设置监听事件
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all nine buttons and picks the action by view id; the coins
                // button only shows a toast.
                switch (v.getId()) {
                    case R.id.frg_findcars_recharge:    //充值
                        startActivity(new Intent(getActivity(), ActRecharge.class));
                        break;
                    case R.id.frg_findcars_money:
                        startActivity(new Intent(getActivity(), ActTravel.class));
                        break;
                    case R.id.frg_findcars_coins:
                        Toast.makeText(getActivity(), "正在更新中...", Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.frg_findcars_hot:         //推荐
                        // The list type travels through IntentHelper rather than as an Intent
                        // extra, so it has to be stored before startActivity is called.
                        IntentHelper.addObjectForKey("cars_list_type", CAR_LIST_TYPE_NOT);
                        startActivity(new Intent(getActivity(), ActCarsList.class));
                        break;
                    case R.id.frg_findcars_near:        //附近
                        startActivity(new Intent(getActivity(), ActAllCarsLoc.class));
                        break;
                    case R.id.frg_findcars_detail:      //搜索
                        startActivity(new Intent(getActivity(), ActSearch.class));
                        break;
                    case R.id.frg_findcars_cheap:       //廉价
                        IntentHelper.addObjectForKey("cars_list_type", CARS_LIST_TYPE_CHEAP);
                        startActivity(new Intent(getActivity(), ActCarsList.class));
                        break;
                    case R.id.frg_findcars_comfort:     //舒适
                        IntentHelper.addObjectForKey("cars_list_type", CARS_LIST_TYPE_COMFORT);
                        startActivity(new Intent(getActivity(), ActCarsList.class));
                        break;
                    case R.id.frg_findcars_luxury:      //豪华
                        IntentHelper.addObjectForKey("cars_list_type", CARS_LIST_TYPE_LUXURY);
                        startActivity(new Intent(getActivity(), ActCarsList.class));
                        break;
                }
            }
        };
        btn_charge.setOnClickListener(onClickListener);
        btn_money.setOnClickListener(onClickListener);
        btn_coins.setOnClickListener(onClickListener);
        btn_hot.setOnClickListener(onClickListener);
        btn_near.setOnClickListener(onClickListener);
        btn_detail.setOnClickListener(onClickListener);
        btn_cheap.setOnClickListener(onClickListener);
        btn_comfort.setOnClickListener(onClickListener);
        btn_luxury.setOnClickListener(onClickListener);
        //设置slider控件监听事件
        mSliderLayout.setOnClickEventListener(new SliderLayout.OnClickEventListener() {
            @Override
            public void handleOnClickEvent() {
                openUrlInWebView();
            }
        });
        // Covers the case where the banner reply was parsed before this view existed, for example
        // after a rotation with the retained instance; setBannerImgsUrl handles the case where the
        // view came first.
        if (mImgUrlMap != null) {
            initSliderView();
        }
        return rootView;
    }

    //将mImgUrlMap集合中的图片加载进SliderView中
    private void initSliderView() {
        // Adds one TextSliderView per map entry, showing the image at that URL scaled to fit; an
        // empty map adds no slides but still applies the settings below.
        for (String str : mImgUrlMap.keySet()) {
            TextSliderView textSliderView = new TextSliderView(getActivity());
            textSliderView.image(mImgUrlMap.get(str)).setScaleType(BaseSliderView.ScaleType.Fit);
            mSliderLayout.addSlider(textSliderView);
        }
        mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mSliderLayout.setCustomAnimation(new DescriptionAnimation());
        // Each slide stays for 3000 ms.
        mSliderLayout.setDuration(3000);
        mSliderLayout.onFinishTemporaryDetach();
    }

    //将请求到的bannerJson数据中的banner图片请求地址加入到mImgUrlMap集合中
    private void setBannerImgsUrl(String bannerJson) {
        // A new map replaces any earlier one even if parsing fails below, so after a bad reply the
        // map is empty but non-null, and onCreateView will later add no slides.
        mImgUrlMap = new HashMap<String, String>();
        try {
            // For a reply [{"pic":"a.jpg","url":"p1"},{"pic":"b.jpg","url":"p2"}], the map becomes
            // {"0":"a.jpg","1":"b.jpg"}, and mBannerUrl becomes "p1" if it was still empty. A
            // reply that is not a JSON array throws JSONException, and the slider is left
            // unfilled.
            JSONArray array = new JSONArray(bannerJson);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = (JSONObject) array.get(index);
                String pic_url = CustomHandleJson.getJsonString(object, "pic", LOG_TAG);
                mImgUrlMap.put("" + index, pic_url);
                //获取第一个url，用于banner点击事件
                if (mBannerUrl.equals("")) {
                    mBannerUrl = CustomHandleJson.getJsonString(object, "url", LOG_TAG);
                }
            }
            // Reached only after the whole array has parsed; it uses the mSliderLayout set in
            // onCreateView.
            initSliderView();
        } catch (JSONException e) {
            e.printStackTrace();
            CustomLog.error(LOG_TAG, "get banner info fail");
        }
    }

    //初始化Handle
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 3 is the what code that the download thread in getBannerInfo sets; the JSON
                    // text arrives in msg.obj.
                    case 3:
                        setBannerImgsUrl((String) msg.obj);
                        break;
                }
            }
        };
    }

    //请求手机的banner信息
    private void getBannerInfo() {
        // With no connection only a toast is shown and nothing is retried, so mImgUrlMap stays
        // null and the slider stays empty for this instance.
        if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
            Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
        } else {
            // Network work runs on a separate thread, and the result reaches the main thread only
            // through mHandler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //设置连接超时时间
                        HttpParams httpParams = new BasicHttpParams();
                        // Timeouts are in milliseconds: 1 s to get a pooled connection, 3 s to
                        // connect, and 20 s with no data while reading.
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20000);
                        //建立http请求的client
                        HttpClient client = new DefaultHttpClient(httpParams);
                        //建立参数列表
                        ArrayList<NameValuePair> pairs = new ArrayList<>();
                        //建立http请求的post对象
                        HttpPost post = new HttpPost("https://www.rentcar.example/app.php/Util/doGetHomeBanners");
                        //包装请求参数列表
                        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                        post.setEntity(new UrlEncodedFormEntity(pairs));
                        //执行http请求
                        HttpResponse t_response = client.execute(post);
                        //获取请求的数据
                        BufferedReader reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                        //整合请求到的数据
                        String result = CustomHandleJson.getStringFromBufferReader(reader).toString();
                        //构建消息
                        Message message = new Message();
                        message.what = 3;
                        message.obj = result;
                        //添加消息到消息队列
                        if (mHandler != null) {
                            mHandler.sendMessage(message);
                        } else {
                            CustomLog.error(LOG_TAG, "mHandler is null 111");
                        }
                    } catch (Exception e) {
                        // Any failure while connecting or reading is only printed: no message is
                        // sent, and the banner stays empty.
                        e.printStackTrace();
                    }
                }
            });
            //启动线程
            thread.start();
        }
    }

    //显示分享面板
    private void showSharePane(String shareUrl) {
        // shareUrl is used as the title link, the content link and the site link of the share
        // panel.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle("Zeta租车，华南地区最大的租车平台");
        // titleUrl是标题的网络链接
        oks.setTitleUrl(shareUrl);
        // text是分享文本
        oks.setText("最让你放心的租车平台！来吧，与Zeta携手共创共享租车的新时代！");
        oks.setImageUrl("http://www.rentcar.example/Yourphp/Tpl/Vee/Default/Public/images/app.png");
        oks.setUrl(shareUrl);
        // comment是我对这条分享的评论
        oks.setComment("Zeta设计，神出界");
        // site是分享此内容的网站名称
        oks.setSite("Zeta设计，神出界");
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(shareUrl);
        // 启动分享GUI
        oks.show(getActivity());
    }

    //打开bannerUrl地址
    private void openUrlInWebView() {
        // Without a banner link the tap is ignored.
        if (!mBannerUrl.equals("")) {
            HtmlBody htmlBody = new HtmlBody("首页 banner", mBannerUrl);
            // The page title and link are handed over through IntentHelper under "web_page_url"
            // before the activity starts.
            IntentHelper.addObjectForKey("web_page_url", htmlBody);
            startActivity(new Intent(getActivity(), ActWebPage.class));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the mSliderLayout set in onCreateView, which runs before onResume.
        mSliderLayout.resetClickState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops a pending banner message so that it is not handled after destroy; nulling
            // mHandler then makes the download thread log instead of sending.
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;
    }
}
