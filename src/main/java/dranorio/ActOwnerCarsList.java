/*
 * Shows the signed-in owner's cars as a list that fills in one item at a time. onResume calls
 * refreshListView, which empties the list and starts loadOwnerJsonData. That method posts the
 * login id and password on a background thread and sends the response text to mHandler. The
 * handler parses the text into the shared mJsonArray and installs a scroll listener. Whenever the
 * end of the list is visible, the listener calls loadItemCarsInfo, which turns the next array
 * entry into an ItemOwnerCar and hands it back through mHandler for loadImgDone to append.
 */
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
    /**
     * Compared with each car's authstatus field to choose the detail screen for a tapped row.
     */
    private static final String CAR_ALREDAY_AUTH      = "1";
    private ArrayList<ItemOwnerCar> mItemCarList;
    /**
     * Holds the whole car array from the last successful response. Items are built from it lazily
     * by index, and onScroll compares the list's row count with its length to know when everything
     * is shown.
     */
    private static JSONArray    mJsonArray;
    /**
     * Upper bound on how many array entries one loadItemCarsInfo call turns into items, so the
     * list grows one row per load.
     */
    private static final int   NUM_EACH_LOAD         = 1;
    private LinearLayout        mLinearNoCars;
    private LinearLayout        mLinearHaveCars;
    /**
     * True from the moment onScroll starts a load until the handler receives
     * LOAD_CARLIST_IMG_DONE, so repeated scroll callbacks in between do not request the same index
     * twice. Reads and writes happen inside synchronized blocks on mObjectLock.
     */
    private Boolean             mIsDownloading;
    private Object              mObjectLock;

    /**
     * Filled by loadImgDone with the same items, in the same order, as the adapter. Both are
     * cleared together in refreshListView, so a clicked row's position is also a valid index here.
     */
    public static List<ItemOwnerCar> mAllCarsItemList;

    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.act_owner_carslist);
        initHandler();
        // initAll creates mAllCarsItemList and the adapter. onResume runs after onCreate, so
        // refreshListView finds both already created.
        initAll();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each return to this screen, including coming back from the add or detail screens,
        // reloads the whole list from the server.
        refreshListView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removing pending messages and then nulling mHandler means a late reply from a background
        // request is logged and dropped at the mHandler null checks instead of being delivered.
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
        // The adapter receives items only through addDataList in loadImgDone and is emptied by
        // removeAllItem in refreshListView.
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
                // Starts the add-car screen without a request code. The header image button below
                // opens the same screen with ACTCARSLIST_TO_ACTADDNEWCAR.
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
                // Guards against clicks while the list data is empty, for example between
                // refreshListView clearing it and the first item arriving.
                if (mAllCarsItemList.size() > 0)
                {
                    ItemOwnerCar itemOwnerCar = mAllCarsItemList.get(position);
                    if (itemOwnerCar != null)
                    {
                        //在Map中放置数据为: "car_owner_specific_info"——> position
                        IntentHelper.addObjectForKey("car_owner_specific_info", position);

                        // Before this point the clicked position was stored in IntentHelper under
                        // a fixed key rather than put on the Intent, so the started screen must
                        // look it up there.
                        Intent t_intent;

                        // Example: authstatus "1" opens ActCarDetail31, and any other value,
                        // including an empty string from a missing field, opens ActCarDetail.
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


    /**
     * Fetches the owner's full car list in one request and always ends by sending exactly one
     * message, either the response body or an error text, to mHandler on the main thread.
     */
    private void loadOwnerJsonData()
    {

        // With no connection, nothing is sent to the handler, so the list stays as refreshListView
        // left it: empty.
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
                    // In the Apache HTTP params these are milliseconds: 1 s to get a pooled
                    // connection, 3 s to connect and 20 s of socket inactivity before
                    // SocketTimeoutException.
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
                    // The whole body is read into one string and passed on unparsed. JSON parsing
                    // happens on the main thread in the handler.
                    result_str                    = CustomHandleJson.getStringFromBufferReader(t_reader).toString();

                    t_msg.what = HandlerMsgType.GET_OWNER_JSONDATA_DONE;
                    t_msg.obj  = result_str;
                }
                catch (SocketTimeoutException e)
                {
                    // Both catch branches send the same message type and text, so every failure,
                    // not only a timeout, shows the timeout toast.
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                    t_msg.obj = "网络连接超时，请稍后重试";
                }
                // mHandler is nulled in onDestroy, so this check keeps a reply that arrives after
                // the screen is closed from being sent.
                if (mHandler != null)
                    mHandler.sendMessage(t_msg);
                else
                    CustomLog.error(LOG_TAG, "mHandler is null 111");
            }
        });
        thread.start();
    }

    /**
     * Paging works by scrolling: each onScroll call checks whether the last row is visible and, if
     * more array entries remain, loads the entry at index totalItemCount.
     */
    private void setListViewListener()
    {
        AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: with 3 rows, first visible 1 and 2 visible, 1 + 2 >= 3 and the end counts
            // as reached. With an empty list, 0 + 0 >= 0 is also true, which lets the first
            // onScroll call load entry 0.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load more once the end of the list is visible
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

                synchronized (mObjectLock) {
                    // totalItemCount doubles as the next array index, because items are appended
                    // in array order. With 5 array entries, loading stops once the list has 5
                    // rows.
                    if (loadMore && !mIsDownloading && totalItemCount < mJsonArray.length()) {
                        mIsDownloading = true;
                        loadItemCarsInfo(totalItemCount);
                    }
                }
            }
        };
        mListView.setOnScrollListener(listScrollListener);
    }


	/**
	 * All UI changes from network results happen here on the main thread. Message types are the
	 * three sent by loadOwnerJsonData and loadItemCarsInfo.
	 */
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
                        // The server signals an empty list with the JSON string "NORESULT", quotes
                        // included, instead of an array. That text also makes the JSONArray
                        // constructor below throw, and the exception is caught, so no new scroll
                        // listener is installed for it.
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

                            // Replaces the array for this screen and any other instance, since the
                            // field is static. The scroll listener set next reads its length.
                            mJsonArray                  = new JSONArray((String) msg.obj);

                            // Attaching the listener is what starts item loading, because onScroll
                            // triggers the first loadItemCarsInfo call.
                            setListViewListener();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
						break;
                    case HandlerMsgType.LOAD_CARLIST_IMG_DONE:
                        // Clearing the flag before the list grows lets the next onScroll call,
                        // fired as the list changes or scrolls, request the following index.
                        synchronized (mObjectLock) {
                            mIsDownloading = false;
                            mObjectLock.notify();
                        }

						// The message object is the list built by loadItemCarsInfo; loadImgDone
						// reads it from this field.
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
        // Builds at most NUM_EACH_LOAD items starting at startID and always sends one
        // LOAD_CARLIST_IMG_DONE message, possibly with an empty list, so mIsDownloading is always
        // cleared.
        ArrayList<ItemOwnerCar> resultsItemList = new ArrayList<>(NUM_EACH_LOAD);
        for (int i = 0; i < NUM_EACH_LOAD && startID < mJsonArray.length(); i++)
        {
            ItemOwnerCar t_item = new ItemOwnerCar();
            try
            {
                // If the entry at this index is not an object, JSONException skips to the catch
                // and the item is not added, leaving the result list shorter.
                JSONObject t_car = mJsonArray.getJSONObject(startID + i);

                // car_id
                t_item.setCar_id( getLionJsonString(t_car, "car_id") );
                // id
                t_item.setId( getLionJsonString(t_car, "id") );
                // member_id
                t_item.setMember_id(getLionJsonString(t_car, "member_id") );
                // licence_number
                t_item.setLicence_number(getLionJsonString(t_car, "licence_number"));
                // capacity
                t_item.setCapacity(getLionJsonString(t_car, "capacity"));
                // reg_time
                t_item.setReg_time(getLionJsonString(t_car, "reg_time"));
                // load
                t_item.setLoad(getLionJsonString(t_car, "load"));
                // gearbox
                t_item.setGearbox(getLionJsonString(t_car, "gearbox"));
                // road_life
                t_item.setRoad_life( getLionJsonString(t_car, "road_life"));
                // extra_config
                t_item.setExtra_config(getLionJsonString(t_car, "extra_config"));
                // rank
                t_item.setRank(getLionJsonString(t_car, "rank"));
                // price_day
                t_item.setPrice_day(getLionJsonString(t_car, "price_day"));
                // price_sys
                t_item.setPrice_sys(getLionJsonString(t_car, "price_sys"));

                // create_time
                t_item.setCreate_time(getLionJsonString(t_car, "create_time"));
                // update_time
                t_item.setUpdate_time( getLionJsonString(t_car, "update_time") );
                // status
                t_item.setStatus(getLionJsonString(t_car, "status"));
                // limite_time
                t_item.setLimite_time(getLionJsonString(t_car, "limite_time"));
                // authstatus
                t_item.setAuthstatus(getLionJsonString(t_car, "authstatus"));
                // limited_way
                t_item.setLimited_way(getLionJsonString(t_car, "limited_way"));
                // diff_way
                t_item.setDiff_way(getLionJsonString(t_car, "diff_way"));
                // notifiy_id
                t_item.setNotify_id(getLionJsonString(t_car, "notifiy_id"));
                // gps_car_id
                t_item.setGps_car_id(getLionJsonString(t_car, "gps_car_id"));
                // listorder
                t_item.setListorder(getLionJsonString(t_car, "listorder"));
                // position
                t_item.setPosition(getLionJsonString(t_car, "position"));
                // car_grade
                t_item.setCar_grade(getLionJsonString(t_car, "car_grade"));
                // order_accept_rate
                t_item.setOrder_accept_rate(getLionJsonString(t_car, "order_accept_rate"));
                // order_avg_time
                t_item.setOrder_avg_time(getLionJsonString(t_car, "order_avg_time"));
                // is_auto
                t_item.setIs_auto(getLionJsonString(t_car, "is_auto"));
                // auto_get_car
                t_item.setAuto_get_car(getLionJsonString(t_car, "auto_get_car"));
                // car_group
                t_item.setCar_group(getLionJsonString(t_car, "car_group"));
                // citycode
                t_item.setCitycode(getLionJsonString(t_car, "citycode"));
                // district
                t_item.setDistrict(getLionJsonString(t_car, "district"));
                // township
                t_item.setTownship(getLionJsonString(t_car, "township"));
                // street
                t_item.setStreet(getLionJsonString(t_car, "street"));
                // streetNumber
                t_item.setStreetNumber(getLionJsonString(t_car, "streetNumber"));
                // neighborhood
                t_item.setNeighborhood(getLionJsonString(t_car, "neighborhood"));
                // lng
                t_item.setLng(getLionJsonString(t_car, "lng"));
                // lat
                t_item.setLat(getLionJsonString(t_car, "lat"));

                // Every getLionJsonString call returns "" for a missing key, so absent fields
                // become empty strings instead of exceptions.
                String province            = getLionJsonString(t_car, "province");
                String city                = getLionJsonString(t_car, "city");
                String format_address      = getLionJsonString(t_car, "formattedAddress");

                t_item.setProvince(province);
                t_item.setCity(city);
                // Strips the leading province and city from the address unless they are the whole
                // address. Example: province "P", city "C", address "PC Main St" stores " Main
                // St", while address "PC" stays "PC".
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
                JSONObject t_pic = getLionJsonObject(t_car, "cover");
                // A missing or non-object cover sets only the list cover to "" and leaves the app
                // cover unset. Each picture block below falls back to "" the same way.
                if (t_pic != null)
                {
                    String img_url = "http://www.carshare.example" + getLionJsonString(t_pic, "list_pic");
                    t_item.setCover_list(img_url);
                    img_url = "http://www.carshare.example" + getLionJsonString(t_pic, "app_pic");
                    t_item.setCover_app(img_url);
                }
                else
                {
                    t_item.setCover_list("");
                }

                // rbe_pic
                t_pic = getLionJsonObject(t_car, "rbe_pic");
                // Picture paths are relative and get the site host prepended. The id card, licence
                // and insurance paths further down have no fallback, so a missing one yields just
                // the host prefix.
                if (t_pic != null)
                {
                    t_item.setRbe_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setRbe_pic_app("");
                }
                // lba_pic
                t_pic = getLionJsonObject(t_car, "lba_pic");
                if (t_pic != null)
                {
                    t_item.setLba_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setLba_pic_app("");
                }

                // side_pic
                t_pic = getLionJsonObject(t_car, "side_pic");
                if (t_pic != null)
                {
                    t_item.setSide_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setSide_pic_app("");
                }
                // inner_pic
                t_pic = getLionJsonObject(t_car, "inner_pic");
                if (t_pic != null)
                {
                    t_item.setInner_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setInner_pic_app("");
                }

                // front_pic
                t_pic = getLionJsonObject(t_car, "front_pic");
                if (t_pic != null)
                {
                    t_item.setFront_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setFront_pic_app("");
                }

                // back_pic
                t_pic = getLionJsonObject(t_car, "back_pic");
                if (t_pic != null)
                {
                    t_item.setBack_pic_app("http://www.carshare.example" + getLionJsonString(t_pic, "app_pic"));
                }
                else
                {
                    t_item.setBack_pic_app("");
                }

                // idcard_pic
                t_item.setIdcard_pic("http://www.carshare.example" + getLionJsonString(t_car, "idcard_pic"));
                // licence_pic
                t_item.setLicence_pic("http://www.carshare.example" + getLionJsonString(t_car, "licence_pic"));
                // insure_pic
                t_item.setInsure_pic("http://www.carshare.example" + getLionJsonString(t_car, "insure_pic"));
                // idcard_bpic
                t_item.setIdcard_bpic("http://www.carshare.example" + getLionJsonString(t_car, "idcard_bpic"));
                // description
                t_item.setDescription(getLionJsonString(t_car, "description"));
                // get_explain
                t_item.setGet_explain(getLionJsonString(t_car, "get_explain"));
                // brand_id
                t_item.setBrand_id(getLionJsonString(t_car, "brand_id"));
                // car_ver_id
                t_item.setCar_ver_id(getLionJsonString(t_car, "car_ver_id"));
                // brand
                t_item.setBrand(getLionJsonString(t_car, "brand"));
                // type
                t_item.setType(getLionJsonString(t_car, "type"));
                // ver
                t_item.setVer(getLionJsonString(t_car, "ver"));
                // licence_pro
                t_item.setLicence_pro(getLionJsonString(t_car, "licence_pro"));
                // licence_code
                t_item.setLicence_code(getLionJsonString(t_car, "licence_code"));
                // complated
                t_item.setComplated(getLionJsonString(t_car, "complated"));

                // Only reached when every JSON read above succeeded.
                resultsItemList.add(t_item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sent through the handler even though this runs on the main thread, so the list update
        // happens in a later loop pass after the current scroll callback returns.
        Message t_msg = new Message();
        t_msg.what    = HandlerMsgType.LOAD_CARLIST_IMG_DONE;
        t_msg.obj     = resultsItemList;
        if (mHandler != null)
            mHandler.sendMessage(t_msg);
        else
            CustomLog.error(LOG_TAG, "mHandler is null 222");
    }

    /**
     * Returns "" instead of throwing when the key is absent. Non-string values are converted to
     * their string form by getString.
     */
    private String getLionJsonString(JSONObject jsonObject, String name) {
        String result = "";
        try {
            result = jsonObject.getString(name);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns null when the key is missing or its value is not a JSON object, since getJSONObject
     * throws for both. Callers test for null to pick the "" fallback.
     */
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

    /**
     * Appends the newly built items to both the adapter and mAllCarsItemList, keeping their
     * indices aligned, then redraws without losing the scroll position.
     */
    private void loadImgDone()
    {
        //获得整个数组数据
        mAdaOwnerCarsList.addDataList(mItemCarList);
        mAllCarsItemList.addAll(mItemCarList);
        mAdaOwnerCarsList.notifyDataSetChanged();

        //获取可视的position和它的top
        int index = mListView.getFirstVisiblePosition();
        // The first row's top offset is zero or negative when it is partly scrolled off. Example:
        // index 4, top -30 puts row 4 back 30 pixels above the list's top edge after the refresh.
        int top = (mListView.getChildAt(0) == null) ? 0 : mListView.getChildAt(0).getTop();
        //刷新后设置listview的位置
        mListView.setSelectionFromTop(index, top);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every request code reaches the empty default branch. Reloading after a started screen
        // returns is done by onResume instead.
        switch (requestCode)
        {
            default:
                break;
        }
    }

    /**
     * Clears all shown items before fetching, so rows from the previous load never mix with the
     * new response.
     */
    private void refreshListView()
    {
        mAllCarsItemList.clear();
        mAdaOwnerCarsList.removeAllItem();
        mAdaOwnerCarsList.notifyDataSetChanged();
        // The scroll listener set after this reply starts loading rows again from index 0, because
        // the list is now empty.
        loadOwnerJsonData();
    }
}
