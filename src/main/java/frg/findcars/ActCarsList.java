/*
 * Shows a two-column grid of cars from JSON data taken from one of three sources, chosen by the
 * "cars_list_type" key in IntentHelper. A null or empty type uses the string stored under
 * "get_search_carlist". A type already in DataCache uses the cached string; any other type makes a
 * background thread post it to the server while a loading dialog shows. Each source ends as a
 * GET_CARS_LIST message to the fragment's main-thread Handler, which parses the text into a
 * JSONArray, caches it under a non-empty type and hands it to AdaCarsList. Tapping item pos stores
 * that array element under "intent_car_info_json" and opens ActCarDetailPage.
 */
package frg.findcars;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import cardetail.ActCarDetailPage;

import customview.CreateDialogContent;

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

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.DataCache;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActCarsList extends ActSuper {

    private static final String LOG_TAG = ActCarsList.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }

    public static class HolderFragment extends Fragment {

        private RecyclerView mRecyclerView;
        private Handler mHandler;
        /**
         * The adapter is created once in onCreate and kept by the retained fragment, so each new
         * RecyclerView receives the same adapter.
         */
        private AdaCarsList mAdapter;
        /**
         * This stays null until a list parses; the item click reads element pos from it.
         */
        private JSONArray mCarListJsonArray = null;
        /**
         * It is set only when a network request starts; the Handler and onDestroy dismiss it when
         * it is present.
         */
        private Dialog mDialog = null;
        /**
         * The value is read when the fragment object is constructed, so the search result must be
         * stored under this key before the fragment is created.
         */
        private String mCarsListFromSearchStr = (String) IntentHelper.getObjectForKey("get_search_carlist");
        /**
         * As a static field, the type is shared by every instance of this fragment; the Handler
         * also reads it to choose the DataCache key.
         */
        private static String mListType = "";

        public HolderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            // The Handler must exist before tryToGetDataFromServer runs in onCreateView, because
            // every path there posts to it.
            initHandler();
            mAdapter = new AdaCarsList(getActivity());
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.act_cars_list, container, false);
            // Only the first view loads the list; after a rotation the retained list is shown again.
            if (mRecyclerView == null) {
                // The type decides between cache, server and search result.
                mListType = (String)IntentHelper.getObjectForKey("cars_list_type");
                tryToGetDataFromServer();
            }
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.act_carslist_recyclerview);
            mRecyclerView.setHasFixedSize(false);

            // Two cars per row.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            // The listener is set again on each view creation; it reads the fragment's current
            // mCarListJsonArray, so it follows later updates.
            mAdapter.setItemClickListener(new AdaCarsList.ItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    try {
                        // For a position outside the array, get throws JSONException, which is
                        // only logged here; the detail page still starts.
                        IntentHelper.addObjectForKey("intent_car_info_json", mCarListJsonArray.get(pos));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        CustomLog.error(LOG_TAG,"error in get JSONObject from mCarListJsonArray");
                    }

                    startActivity(new Intent(getActivity(), ActCarDetailPage.class));
                }
            });
            // set adapter for the RecyclerView.
            mAdapter.setDataSet(mCarListJsonArray == null ? new JSONArray() : mCarListJsonArray);
            // Before the first result arrives, the adapter holds an empty JSONArray, so the grid
            // starts empty.
            mRecyclerView.setAdapter(mAdapter);
            return rootView;
        }

        private void initHandler() {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            // A timeout or any other request failure closes the screen after the
                            // toast, since there is no list to show.
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                            break;

                        case HandlerMsgType.GET_CARS_LIST:

                            try {
                                mCarListJsonArray = new JSONArray((String) msg.obj);
                                // only a list that parses is kept for the next open
                                if(mListType!=null && !mListType.equals("")) {
                                    // The parsed text is keyed by list type, so a later open of
                                    // the same type can find it in tryToGetDataFromServer and skip
                                    // the network.
                                    DataCache.getInstance().cacheData(mListType, msg.obj);
                                }

                                // notifyDataSetChanged redraws the grid with the new array.
                                mAdapter.setDataSet(mCarListJsonArray);
                                mAdapter.notifyDataSetChanged();
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                CustomLog.error(LOG_TAG, "handleMessage, parse error");
                            }

                            break;

                        default:
                            break;
                    }


                    // This runs after every message, so the loading dialog closes whether the load
                    // worked or failed.
                    if(mDialog!=null)
                        mDialog.dismiss();
                }
            };
        }

        private void popupLoadingDialog() {
            LinearLayout loadingContent = new CreateDialogContent().createContent(getActivity(), "正在加载...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);// 创建自定义样式dialog
            mDialog.setContentView(loadingContent);

            // The back key cancels the dialog and the cancel listener below finishes the activity,
            // while a tap outside does nothing.
            mDialog.setCancelable(true);// 可以用“返回键”取消
            mDialog.setCanceledOnTouchOutside(false);

            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getActivity().finish();
                }
            });
            mDialog.show();
        }

        private void tryToGetDataFromServer() {

            // A null or empty type means the list came from a search, which the final else branch
            // handles.
            if (mListType != null && !mListType.equals("")) {
                // get data from server here
                // use mListType to send a server request

                // 1. check if there is cached data.
                String cachedStr = (String) DataCache.getInstance().getCachedData(mListType);
                // A cached string skips the network but still goes through the Handler, so parsing
                // and display happen in one place.
                if (cachedStr != null) {

                    Message msg = new Message();
                    msg.what = HandlerMsgType.GET_CARS_LIST;
                    msg.obj = cachedStr;

                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 111");
                    }

                    // Returning here means no dialog or request follows a cache hit.
                    return;
                }

                // With no connection, the screen closes at once after the toast.
                if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                    Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {

                    // The dialog is shown first so it is on screen before the thread can post its
                    // result and the Handler dismisses it.
                    popupLoadingDialog();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Message msg = new Message();
                            try {

                                HttpParams httpParameters = new BasicHttpParams();
                                ConnManagerParams.setTimeout(httpParameters, 1000);
                                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                                HttpConnectionParams.setSoTimeout(httpParameters, 20000);

                                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                                HttpResponse httpResponse = null;
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                // The type "group" is sent as group=S; any other type is sent
                                // unchanged as the priceRange value.
                                if (mListType.equals("group")) {
                                    nameValuePairs.add(new BasicNameValuePair("group", "S"));
                                } else {
                                    nameValuePairs.add(new BasicNameValuePair("priceRange", mListType));
                                }
                                HttpPost httpPost = new HttpPost("https://www.carrental.example/app.php/Car/doGetCarList/");
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                httpResponse = httpClient.execute(httpPost);
                                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                                String result = CustomHandleJson.getStringFromBufferReader(bufferedReader).toString();


                                msg.what = HandlerMsgType.GET_CARS_LIST;
                                msg.obj = result;

                            } catch (SocketTimeoutException e) {

                                msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                msg.obj = "网络连接超时，无法加载车辆列表，请稍后重试";
                            } catch (Exception e) {

                                e.printStackTrace();
                                // Any failure gets the same type and text as a timeout, so the
                                // Handler shows the toast and closes the screen.
                                msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                msg.obj = "网络连接超时，无法加载车辆列表，请稍后重试";
                            }


                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            } else {
                                CustomLog.error(LOG_TAG, "mHandler is null");
                            }

                        }
                    });
                    thread.start();
                }
            }
            else {
                // On the search path the stored string is parsed like a server response; because
                // mListType is empty, the Handler does not cache it.
                Message msg = new Message();
                msg.what = HandlerMsgType.GET_CARS_LIST;
                msg.obj = mCarsListFromSearchStr;

                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                } else {
                    CustomLog.error(LOG_TAG, "mHandler is null 111");
                }
            }



        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

        }

        @Override
        public void onDestroy () {
            super.onDestroy();
            // Clearing pending messages and nulling mHandler stop a late server result from
            // reaching this destroyed fragment, and the request thread checks for null before
            // posting.
            if(mHandler!=null)
                mHandler.removeCallbacksAndMessages(null);
            else
                CustomLog.error(LOG_TAG,"warning, mHandler is null");
            mHandler = null;
            // This closes the loading dialog in case it is still showing.
            if(mDialog!=null)
                mDialog.dismiss();

        }
    }
}
