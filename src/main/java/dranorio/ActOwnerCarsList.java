package dranorio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cyralin.base2.R;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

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

import constants.HandlerMsgType;

import dranorio.util.ItemOwnerCar;

import superclass.ActSuper;

import util.ActRequestCode;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;
import util.NetWorkInfo;

public class ActOwnerCarsList extends ActSuper
{
    private final String        LOG_TAG               = ActOwnerCarsList.class.getName();
    private Handler             mHandler;
    private ListView            mListView;
    private static final String CAR_ALREDAY_AUTH      = "1";
    private ArrayList<ItemOwnerCar> mItemCarList;
    private static JSONArray    mJsonArray;
    private static final int   NUM_EACH_LOAD         = 1;
    private LinearLayout        mLinearNoCars;
    private LinearLayout        mLinearHaveCars;
    private Boolean             mIsDownloading;
    private Object              mObjectLock;

    public static List<ItemOwnerCar> mAllCarsItemList;

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_owner_carslist);
        initHandler();
        initAll();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshListView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mAdaOwnerCarsList.stop();
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        else
        {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;

    }


    private AdaOwnerCarsList mAdaOwnerCarsList;
    private void initAll()
    {
        mIsDownloading     = false;
        mObjectLock        = new Object();
        mAllCarsItemList   = new ArrayList<>();
        mListView          = (ListView) findViewById(R.id.owner_cars_listview);
        mAdaOwnerCarsList  = new AdaOwnerCarsList(this);

        mListView.setAdapter(mAdaOwnerCarsList);
        mLinearNoCars = (LinearLayout) findViewById(R.id.owner_cars_linearnocar);
        mLinearHaveCars = (LinearLayout) findViewById(R.id.owner_cars_linearhavecar);

        FButton btnAddCar = (FButton) findViewById(R.id.owner_cars_addcar);
        btnAddCar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(ActOwnerCarsList.this, ActAddOrModifyCar.class));
            }
        });

        ImageButton imgButton = (ImageButton) findViewById(R.id.check_cars_add_car);
        imgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent t_intent = new Intent(ActOwnerCarsList.this, ActAddOrModifyCar.class);
                ActOwnerCarsList.this.startActivityForResult(t_intent, ActRequestCode.ACTCARSLIST_TO_ACTADDNEWCAR);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (mAllCarsItemList.size() > 0)
                {
                    ItemOwnerCar itemOwnerCar = mAllCarsItemList.get(position);
                    if (itemOwnerCar != null)
                    {
                        //在Map中放置数据为: "car_owner_specific_info"——> position
                        IntentHelper.addObjectForKey("car_owner_specific_info", position);

                        Intent t_intent;

                        if (itemOwnerCar.getAuthstatus().equals(CAR_ALREDAY_AUTH))
                        {
                            t_intent =new Intent(ActOwnerCarsList.this, ActCarDetail31.class);
                        }
                        else
                        {
                            t_intent = new Intent(ActOwnerCarsList.this, ActCarDetail.class);
                        }
                        ActOwnerCarsList.this.startActivityForResult(t_intent, ActRequestCode.ACTCARSLIST_TO_ACTCARDETAIL);
                    }
                }
            }
        });
    }


    private void loadOwnerJsonData()
    {

        if (!NetWorkInfo.getInstance().isNetWorkConnected(this))
        {
            Toast.makeText(this,"网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            return ;
        }
        Thread thread = new Thread(new Runnable()
        {
			@Override
			public void run()
            {
				Message t_msg = new Message();
                String result_str;
                try
                {
                    //开启超时
                    HttpParams httpParams = new BasicHttpParams();
                    ConnManagerParams.setTimeout(httpParams, 1000L);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20000);

                    HttpClient t_client           = new DefaultHttpClient(httpParams);
                    ArrayList<NameValuePair>  t_nameValuePair   = new ArrayList<>();
                    t_nameValuePair.add(new BasicNameValuePair("id", LoginInfo.getInstance().getId()));
                    t_nameValuePair.add(new BasicNameValuePair("epw",LoginInfo.getInstance().getPassword()));
                    HttpPost t_httppost           = new HttpPost("https://www.carshare.example/app.php/CarOwner/doGetOwnerCarList/");
                    t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                    HttpResponse t_response       = t_client.execute(t_httppost);
                    BufferedReader t_reader       = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                    result_str                    = CustomHandleJson.getStringFromBufferReader(t_reader).toString();

                    t_msg.what = HandlerMsgType.GET_OWNER_JSONDATA_DONE;
                    t_msg.obj  = result_str;
                }
                catch (SocketTimeoutException e)
                {
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }
                if (mHandler != null)
                    mHandler.sendMessage(t_msg);
                else
                    CustomLog.error(LOG_TAG, "mHandler is null 111");
            }
        });
        thread.start();
    }

    private void setListViewListener()
    {
        AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load more once the end of the list is visible
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                synchronized (mObjectLock) {
                    if (loadMore && !mIsDownloading && totalItemCount < mJsonArray.length()) {
                        mIsDownloading = true;
                        loadItemCarsInfo(totalItemCount);
                    }
                }
            }
        };
        mListView.setOnScrollListener(listScrollListener);
    }


	private void initHandler()
    {
        mHandler = new Handler()
        {
            public void handleMessage(android.os.Message msg)
            {
				switch (msg.what)
                {
                    case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                        Toast.makeText(ActOwnerCarsList.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                        break;
                    case HandlerMsgType.GET_OWNER_JSONDATA_DONE:
                        try
                        {
                            //检查是否存在车车
                            if ("\"NORESULT\"".equals(msg.obj))
                            {
                                mLinearHaveCars.setVisibility(View.GONE);
                                mLinearNoCars.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mLinearHaveCars.setVisibility(View.VISIBLE
                                );
                                mLinearNoCars.setVisibility(View.GONE);
                            }

                            mJsonArray                  = new JSONArray((String) msg.obj);

                            setListViewListener();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
						break;
                    case HandlerMsgType.LOAD_CARLIST_IMG_DONE:
                        synchronized (mObjectLock) {
                            mIsDownloading = false;
                            mObjectLock.notify();
                        }

						mItemCarList = (ArrayList<ItemOwnerCar>) msg.obj;
                        loadImgDone();
                        break;
					default:
						break;
				}
			}
		};
	}



    /**
     * 载入从startID开始的NUM_EACH_LOAD个元素
     * @param startID
     */
    public void loadItemCarsInfo(int startID)
    {
        ArrayList<ItemOwnerCar> resultsItemList = new ArrayList<>(NUM_EACH_LOAD);
        for (int i = 0; i < NUM_EACH_LOAD && startID < mJsonArray.length(); i++)
        {
            ItemOwnerCar t_item = new ItemOwnerCar();
            try
            {
                JSONObject t_object_1 = mJsonArray.getJSONObject(startID + i);

                // car_id
                t_item.setCar_id( getLionJsonString(t_object_1, "car_id") );
                // id
                t_item.setId( getLionJsonString(t_object_1, "id") );
                // member_id
                t_item.setMember_id(getLionJsonString(t_object_1, "member_id") );
                // licence_number
                t_item.setLicence_number(getLionJsonString(t_object_1, "licence_number"));
                // capacity
                t_item.setCapacity(getLionJsonString(t_object_1, "capacity"));
                // reg_time
                t_item.setReg_time(getLionJsonString(t_object_1, "reg_time"));
                // load
                t_item.setLoad(getLionJsonString(t_object_1, "load"));
                // gearbox
                t_item.setGearbox(getLionJsonString(t_object_1, "gearbox"));
                // road_life
                t_item.setRoad_life( getLionJsonString(t_object_1, "road_life"));
                // extra_config
                t_item.setExtra_config(getLionJsonString(t_object_1, "extra_config"));
                // rank
                t_item.setRank(getLionJsonString(t_object_1, "rank"));
                // price_day
                t_item.setPrice_day(getLionJsonString(t_object_1, "price_day"));
                // price_sys
                t_item.setPrice_sys(getLionJsonString(t_object_1, "price_sys"));

                // create_time
                t_item.setCreate_time(getLionJsonString(t_object_1, "create_time"));
                // update_time
                t_item.setUpdate_time( getLionJsonString(t_object_1, "update_time") );
                // status
                t_item.setStatus(getLionJsonString(t_object_1, "status"));
                // limite_time
                t_item.setLimite_time(getLionJsonString(t_object_1, "limite_time"));
                // authstatus
                t_item.setAuthstatus(getLionJsonString(t_object_1, "authstatus"));
                // limited_way
                t_item.setLimited_way(getLionJsonString(t_object_1, "limited_way"));
                // diff_way
                t_item.setDiff_way(getLionJsonString(t_object_1, "diff_way"));
                // notifiy_id
                t_item.setNotify_id(getLionJsonString(t_object_1, "notifiy_id"));
                // gps_car_id
                t_item.setGps_car_id(getLionJsonString(t_object_1, "gps_car_id"));
                // listorder
                t_item.setListorder(getLionJsonString(t_object_1, "listorder"));
                // position
                t_item.setPosition(getLionJsonString(t_object_1, "position"));
                // car_grade
                t_item.setCar_grade(getLionJsonString(t_object_1, "car_grade"));
                // order_accept_rate
                t_item.setOrder_accept_rate(getLionJsonString(t_object_1, "order_accept_rate"));
                // order_avg_time
                t_item.setOrder_avg_time(getLionJsonString(t_object_1, "order_avg_time"));
                // is_auto
                t_item.setIs_auto(getLionJsonString(t_object_1, "is_auto"));
                // auto_get_car
                t_item.setAuto_get_car(getLionJsonString(t_object_1, "auto_get_car"));
                // car_group
                t_item.setCar_group(getLionJsonString(t_object_1, "car_group"));
                // citycode
                t_item.setCitycode(getLionJsonString(t_object_1, "citycode"));
                // district
                t_item.setDistrict(getLionJsonString(t_object_1, "district"));
                // township
                t_item.setTownship(getLionJsonString(t_object_1, "township"));
                // street
                t_item.setStreet(getLionJsonString(t_object_1, "street"));
                // streetNumber
                t_item.setStreetNumber(getLionJsonString(t_object_1, "streetNumber"));
                // neighborhood
                t_item.setNeighborhood(getLionJsonString(t_object_1, "neighborhood"));
                // lng
                t_item.setLng(getLionJsonString(t_object_1, "lng"));
                // lat
                t_item.setLat(getLionJsonString(t_object_1, "lat"));

                String province            = getLionJsonString(t_object_1, "province");
                String city                = getLionJsonString(t_object_1, "city");
                String format_address      = getLionJsonString(t_object_1, "formattedAddress");

                t_item.setProvince(province);
                t_item.setCity(city);
                if (format_address.equals(province + city))
                {
                    t_item.setFormattedAddress(format_address);
                }
                else
                {
                    String t_string = format_address.replace(province + city, "");
                    t_item.setFormattedAddress(t_string);
                }

                // cover
                JSONObject t_object_2 = getLionJsonObject(t_object_1, "cover");
                if (t_object_2 != null)
                {
                    String img_url = "http://www.carshare.example" + getLionJsonString(t_object_2, "list_pic");
                    t_item.setCover_list(img_url);
                    img_url = "http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic");
                    t_item.setCover_app(img_url);
                }
                else
                {
                    t_item.setCover_list("");
                }

                // rbe_pic
                t_object_2 = getLionJsonObject(t_object_1, "rbe_pic");
                if (t_object_2 != null)
                {
                    t_item.setRbe_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setRbe_pic_app("");
                }
                // lba_pic
                t_object_2 = getLionJsonObject(t_object_1, "lba_pic");
                if (t_object_2 != null)
                {
                    t_item.setLba_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setLba_pic_app("");
                }

                // side_pic
                t_object_2 = getLionJsonObject(t_object_1, "side_pic");
                if (t_object_2 != null)
                {
                    t_item.setSide_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setSide_pic_app("");
                }
                // inner_pic
                t_object_2 = getLionJsonObject(t_object_1, "inner_pic");
                if (t_object_2 != null)
                {
                    t_item.setInner_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setInner_pic_app("");
                }

                // front_pic
                t_object_2 = getLionJsonObject(t_object_1, "front_pic");
                if (t_object_2 != null)
                {
                    t_item.setFront_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setFront_pic_app("");
                }

                // back_pic
                t_object_2 = getLionJsonObject(t_object_1, "back_pic");
                if (t_object_2 != null)
                {
                    t_item.setBack_pic_app("http://www.carshare.example" + getLionJsonString(t_object_2, "app_pic"));
                }
                else
                {
                    t_item.setBack_pic_app("");
                }

                // idcard_pic
                t_item.setIdcard_pic("http://www.carshare.example" + getLionJsonString(t_object_1, "idcard_pic"));
                // licence_pic
                t_item.setLicence_pic("http://www.carshare.example" + getLionJsonString(t_object_1, "licence_pic"));
                // insure_pic
                t_item.setInsure_pic("http://www.carshare.example" + getLionJsonString(t_object_1, "insure_pic"));
                // idcard_bpic
                t_item.setIdcard_bpic("http://www.carshare.example" + getLionJsonString(t_object_1, "idcard_bpic"));
                // description
                t_item.setDescription(getLionJsonString(t_object_1, "description"));
                // get_explain
                t_item.setGet_explain(getLionJsonString(t_object_1, "get_explain"));
                // brand_id
                t_item.setBrand_id(getLionJsonString(t_object_1, "brand_id"));
                // car_ver_id
                t_item.setCar_ver_id(getLionJsonString(t_object_1, "car_ver_id"));
                // brand
                t_item.setBrand(getLionJsonString(t_object_1, "brand"));
                // type
                t_item.setType(getLionJsonString(t_object_1, "type"));
                // ver
                t_item.setVer(getLionJsonString(t_object_1, "ver"));
                // licence_pro
                t_item.setLicence_pro(getLionJsonString(t_object_1, "licence_pro"));
                // licence_code
                t_item.setLicence_code(getLionJsonString(t_object_1, "licence_code"));
                // complated
                t_item.setComplated(getLionJsonString(t_object_1, "complated"));

                resultsItemList.add(t_item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Message t_msg = new Message();
        t_msg.what    = HandlerMsgType.LOAD_CARLIST_IMG_DONE;
        t_msg.obj     = resultsItemList;
        if (mHandler != null)
            mHandler.sendMessage(t_msg);
        else
            CustomLog.error(LOG_TAG, "mHandler is null 222");
    }

    private String getLionJsonString(JSONObject jsonObject, String name) {
        String result = "";
        try {
            result = jsonObject.getString(name);
        } catch (JSONException e) {
        }
        return result;
    }

    private JSONObject getLionJsonObject(JSONObject jsonObject, String name) {
        JSONObject object = null;
        try {
            object = jsonObject.getJSONObject(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!(object instanceof JSONObject))
            return null;
        else
            return object;
    }

    private void loadImgDone()
    {
        //获得整个数组数据
        mAdaOwnerCarsList.addDataList(mItemCarList);
        mAllCarsItemList.addAll(mItemCarList);
        mAdaOwnerCarsList.notifyDataSetChanged();

        //获取可视的position和它的top
        int index = mListView.getFirstVisiblePosition();
        int top = (mListView.getChildAt(0) == null) ? 0 : mListView.getChildAt(0).getTop();
        //刷新后设置listview的位置
        mListView.setSelectionFromTop(index, top);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            default:
                break;
        }
    }

    private void refreshListView()
    {
        mAllCarsItemList.clear();
        mAdaOwnerCarsList.removeAllItem();
        mAdaOwnerCarsList.notifyDataSetChanged();
        loadOwnerJsonData();
    }
}
