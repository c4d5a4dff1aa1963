/*
 * Runs a car search screen inside a retained fragment. The user picks a brand, price range,
 * district and gear from list dialogs, then submits a search. The search is posted on a background
 * thread, and its reply comes back to the UI thread through a Handler. The brand choices are
 * fetched from the server when the fragment is created, and the brand button stays unclickable
 * until they arrive; the other three lists are fixed in SpinnerMap. Each chosen label is turned
 * into its request code and kept in a field, and submit sends those four codes; a matching result
 * is stored through IntentHelper and opens the car list screen, while no match shows an alert.
 */
package search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import customview.CreateDialogContent;

import frg.findcars.ActCarsList;

import info.hoang8f.widget.FButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import me.drakeet.materialdialog.MaterialDialog;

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
import util.IntentHelper;
import util.NetWorkInfo;

/**
 * Only attaches the fragment; all search state lives in the retained fragment so it survives
 * configuration changes.
 */
public class ActSearch extends ActSuper {

    private static final String LOG_TAG = ActSearch.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        // On recreation the framework restores the retained fragment itself, so adding it only on
        // a fresh start keeps a single instance in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }
    }

     /*
     get data first thing when onCreate,and then use it in onClick method
      */

    public static class HolderFragment extends Fragment {

        /**
         * Type codes passed to buildDialogThenShow; its item listener uses them to decide which of
         * the four selection fields the chosen code is written to.
         */
        private static final int TYPE_BRAND = 0;
        private static final int TYPE_PRICE = 1;
        private static final int TYPE_DISTRICT = 2;
        private static final int TYPE_GEAR = 3;

        private FButton mBtnBrand;
        private Handler mHandler;
        /**
         * mIsThreadRunning lets only one search run at a time. mIsUserCancelled is set when the
         * loading dialog is cancelled, and the worker reads and clears it so that search's result
         * is dropped. A new search clears it as well.
         */
        private Boolean mIsUserCancelled = false,
                       mIsThreadRunning = false;
        /**
         * Holds the label lists and label-to-code maps for all four choices; the brand side stays
         * null until the brand reply is parsed into it.
         */
        private SpinnerMap mSpinnerMap = new SpinnerMap();
        /**
         * Current request codes for the four fields; each default equals the code SpinnerMap gives
         * its "any" entry, so an untouched button searches without that filter.
         */
        private String mBrand = "0",
                mPriceRange = "A",
                mDistrict = "A",
                mGearType = "0";
        /**
         * Loading dialog for a car search; it is kept across views so onCreateView can show it
         * again after a rotation.
         */
        private Dialog mDialog = null;

        public HolderFragment() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the handler, flags, selections and any running request
            // across rotation, and onCreate, with its brand request, runs only once for the
            // fragment.
            setRetainInstance(true);
            initHandler();

            // get brand list first
            loadCarBrandlist();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.act_search, container, false);
            // The loading dialog that onDestroyView took down with the old activity is shown again
            // in this one while the search runs.
            if (mDialog != null && !mDialog.isShowing()) {
                popupLoadingDialog();
            }

            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            /*
            Buttons
             */
            mBtnBrand = (FButton) getActivity().findViewById(R.id.frg_search_brand);
            FButton btnPrice = (FButton) getActivity().findViewById(R.id.frg_search_price);
            FButton btnDistrict = (FButton) getActivity().findViewById(R.id.frg_search_district);
            FButton btnGear = (FButton) getActivity().findViewById(R.id.frg_search_gear);
            FButton btnSubmit = (FButton) getActivity().findViewById(R.id.frg_search_submit);

            // The brand list is not loaded yet; the GET_CAR_BRANDLIST case makes this button
            // clickable once the reply has been parsed.
            mBtnBrand.setClickable(false);

            /*
            handle click event
             */
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.frg_search_brand:
                            // The raw ArrayList cast lets each SpinnerMap list be passed as
                            // ArrayList<String>; it relies on SpinnerMap building its lists as
                            // ArrayList.
                            buildDialogThenShow(v, (ArrayList) mSpinnerMap.getBrandList(), TYPE_BRAND);
                            break;
                        case R.id.frg_search_price:
                            buildDialogThenShow(v, (ArrayList) mSpinnerMap.getPriceList(), TYPE_PRICE);
                            break;
                        case R.id.frg_search_district:
                            buildDialogThenShow(v, (ArrayList) mSpinnerMap.getAreaList(), TYPE_DISTRICT);
                            break;
                        case R.id.frg_search_gear:
                            buildDialogThenShow(v, (ArrayList) mSpinnerMap.getGearList(), TYPE_GEAR);
                            break;
                        case R.id.frg_search_submit:
                            // get car list ,and save it
                            getCarList();
                            break;
                    }
                }
            };

            mBtnBrand.setOnClickListener(onClickListener);
            btnPrice.setOnClickListener(onClickListener);
            btnDistrict.setOnClickListener(onClickListener);
            btnGear.setOnClickListener(onClickListener);
            btnSubmit.setOnClickListener(onClickListener);
        }

        /**
         * The Handler is built on the main thread in onCreate, so every message the worker threads
         * send is handled there, where views, toasts and dialogs may be touched.
         */
        private void initHandler() {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // 251 is the brand list reply from loadCarBrandlist and 252 is the car
                        // list reply from getCarList. -1 is a failure of either request.
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:
                            // Failure of either request: the message text is shown and any loading
                            // dialog is closed; after a failed brand request the brand button
                            // stays unclickable.
                            Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            break;
                        case HandlerMsgType.GET_CAR_BRANDLIST:
                            try {
                                // The reply body is parsed as a JSON array of brand objects; if
                                // parsing fails, setBrandInfo is not called and the button stays
                                // as it was.
                                JSONArray jsonArray = new JSONArray((String) msg.obj);
                                mSpinnerMap.setBrandInfo(jsonArray);
                                mBtnBrand.setClickable(true);
                            } catch (JSONException e) {
                                CustomLog.error(LOG_TAG, "json format error");
                                e.printStackTrace();
                            }
                            break;
                        case HandlerMsgType.GET_SEARCH_CARLIST:
                            // Clears the busy flag on the main thread as well, so a new search can
                            // start as soon as this reply is handled.
                            resetThreadState();
                            // When nothing matches, the body is the JSON string literal NORESULT
                            // with its quotes; any other body is taken as the car list.
                            if (((String) msg.obj).equals("\"NORESULT\"")) {
                                // display alertdialog
                                showAlertDialog();
                            } else {
                                // The raw response string is stored under this key for the car
                                // list screen to read after it starts.
                                IntentHelper.addObjectForKey("get_search_carlist", msg.obj);
                                startActivity(new Intent(getActivity(), ActCarsList.class));
                            }

                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            break;
                    }
                }
            };
        }

        /**
         * Builds a new dialog on every call and overwrites mDialog; the back key cancels it, but a
         * touch outside it does not.
         */
        private void popupLoadingDialog() {
            LinearLayout dialogContent = new CreateDialogContent().createContent(getActivity(), "正在搜索...");
            mDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
            mDialog.setContentView(dialogContent);
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // This only sets a flag. The request keeps running, and the worker drops its
                    // result through checkIsUserCancelled.
                    mIsUserCancelled = true;
                }
            });
            mDialog.show();
        }

        private void showAlertDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("没有符合条件的车辆哦！");
            builder.setTitle("提示");
            builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        /**
         * Shows the labels of dataArr in a list dialog. Choosing one sets that label as the text
         * of relativeView, which must be a Button, and stores the code that SpinnerMap maps it to
         * in the field picked by type. Does nothing when dataArr is null, as the brand list is
         * before its reply has been parsed.
         */
        public void buildDialogThenShow(final View relativeView, final ArrayList<String> dataArr, final int type) {

            if (dataArr != null) {
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                        (getActivity(), R.layout.dialog_list_item);
                final MaterialDialog materialDialog = new MaterialDialog(getActivity());

                // make and set content manually
                ListView listView = new ListView(getActivity());
                listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                final float scale = getResources().getDisplayMetrics().density;
                // Converts 8 dp to pixels, rounded to nearest: at density 2.0, 8*2+0.5 = 16.5
                // gives 16; at density 1.5, 12+0.5 = 12.5 gives 12.
                int dpAsPixels = (int) (8*scale + 0.5f);
                listView.setPadding(0, dpAsPixels, 0, dpAsPixels);
                listView.setDividerHeight(1);

                for (String value : dataArr) {
                    arrayAdapter.add(value);
                }
                listView.setAdapter(arrayAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String selected_value;
                        // The adapter holds the same labels in the same order as dataArr, so the
                        // loop only looks up the label at the clicked position.
                        for (int counter = 0; counter < dataArr.size(); ++counter) {
                            if (counter == position) {
                                selected_value = dataArr.get(counter);

                                ((Button) relativeView).setText(selected_value);

                                switch (type) {
                                    case TYPE_BRAND:
                                        mBrand = mSpinnerMap.getBrandValue(selected_value);
                                        break;
                                    case TYPE_PRICE:
                                        mPriceRange = mSpinnerMap.getPriceValue(selected_value);
                                        break;
                                    case TYPE_DISTRICT:
                                        mDistrict = mSpinnerMap.getAreaValue(selected_value);
                                        break;
                                    case TYPE_GEAR:
                                        mGearType = mSpinnerMap.getGearType(selected_value);
                                        break;
                                }
                                materialDialog.dismiss();
                            }
                        }
                    }
                });
                materialDialog.setTitle("选择具体类型");
                materialDialog.setContentView(listView);
                // Tapping outside closes the dialog with no change to the button text or the
                // stored code.
                materialDialog.setCanceledOnTouchOutside(true);

                materialDialog.show();
            }
        }

        /**
         * Posts an empty form to the brand endpoint on a new thread and hands the body, or the
         * timeout text on any error, to the handler. With no network it only shows a toast, and
         * since onCreate runs once for the retained fragment, the brand request is not made again.
         */
        private void loadCarBrandlist() {
            if (NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        try {
                            HttpParams httpParams = new BasicHttpParams();
                            /* set the timeout in milliseconds until a connection is established */
                            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            /* set the default socket timeout  in milliseconds for the underlying HttpConnectionManager */
                            HttpConnectionParams.setSoTimeout(httpParams, 20000);
                            //set the timeout in milliseconds used when retrieving an connection from the client connection manager
                            ConnManagerParams.setTimeout(httpParams, 1000);

                            HttpClient httpClient = new DefaultHttpClient(httpParams);
                            // build post params
                            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            HttpPost httpPost = new HttpPost("https://www.rental.example/app.php/Car/doGetAvailableBrandList");
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            HttpResponse httpResponse = httpClient.execute(httpPost);
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(httpResponse.getEntity().getContent()));
                            // The helper reads the whole body into one string, which becomes the
                            // message object.
                            String response = CustomHandleJson.getStringFromBufferReader(bufferedReader).toString();

                            msg.what = HandlerMsgType.GET_CAR_BRANDLIST;
                            msg.obj = response;
                        } catch (SocketTimeoutException e) {
                            msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            msg.obj = "网络连接超时，请稍后重试";
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            msg.obj = "网络连接超时，请稍后重试";
                        }

                        // onDestroy sets mHandler to null, so a reply that finishes after the
                        // fragment is destroyed is only logged.
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        } else {
                            CustomLog.error(LOG_TAG, "mHandler is null");
                        }
                    }
                });
                thread.start();
            } else {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Reads and clears the cancel flag in one call, so one cancel drops exactly one posted
         * result; returns false when no cancel is pending.
         */
        private Boolean checkIsUserCancelled(){
            Boolean result = false;
            if (mIsUserCancelled == true){
                mIsUserCancelled = false;
                result = true;
            }
            return result;
        }

        private void resetThreadState() {
            mIsThreadRunning = false; // reset thread state anyway
        }

        /**
         * Runs one search at a time: while mIsThreadRunning is set, a submit tap is ignored, and
         * with no network only a toast is shown. The worker sends the four current codes as form
         * fields, posts the reply unless the dialog was cancelled, and then clears the busy flag.
         */
        private void getCarList() {
            if (NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                if (!mIsThreadRunning) {
                    mIsThreadRunning = true; // mark thread running state
                    // A cancel that came after the last search had posted its result is not
                    // carried over to this one.
                    mIsUserCancelled = false;
                    // Shown before the thread starts, so the dialog already exists when the reply
                    // or a cancel arrives.
                    popupLoadingDialog();
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            try {
                                HttpParams httpParams = new BasicHttpParams();
                            /* set the timeout in milliseconds until a connection is established */
                                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                            /* set the default socket timeout  in milliseconds for the underlying HttpConnectionManager */
                                HttpConnectionParams.setSoTimeout(httpParams, 20000);
                            //set the timeout in milliseconds used when retrieving an connection from the client connection manager
                                ConnManagerParams.setTimeout(httpParams, 1000);

                                HttpClient httpClient = new DefaultHttpClient(httpParams);
                                // build post params
                                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                // The fields are read on the worker thread while the request is
                                // built, so the codes sent are those set at that moment.
                                nameValuePairs.add(new BasicNameValuePair("brand", mBrand));
                                nameValuePairs.add(new BasicNameValuePair("priceRange", mPriceRange));
                                nameValuePairs.add(new BasicNameValuePair("district", mDistrict));
                                nameValuePairs.add(new BasicNameValuePair("gear", mGearType));

                                HttpPost httpPost = new HttpPost("https://www.rental.example/app.php/Car/doGetCarList/");
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                HttpResponse httpResponse = httpClient.execute(httpPost);
                                BufferedReader bufferedReader = new BufferedReader(
                                        new InputStreamReader(httpResponse.getEntity().getContent()));
                                String response = CustomHandleJson.getStringFromBufferReader(bufferedReader).toString();

                                msg.what = HandlerMsgType.GET_SEARCH_CARLIST;
                                msg.obj = response;
                            } catch (SocketTimeoutException e) {
                                msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                msg.obj = "网络连接超时，请稍后重试";
                            } catch (Exception e) {
                                e.printStackTrace();
                                msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                                msg.obj = "网络连接超时，请稍后重试";
                            }

                            if (mHandler != null) {
                                // A cancelled search sends nothing, so neither the car list nor
                                // the alert appears; the dialog was already closed by the cancel.
                                if (!checkIsUserCancelled()){
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                CustomLog.error(LOG_TAG, "mHandler is null");
                            }
                            // Cleared here as well, so a cancelled search, which posts no message,
                            // still lets the next submit start.
                            resetThreadState();
                        }
                    });
                    thread.start();
                }

            } else {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The result replaces mDialog; if it is non-null and not showing, onCreateView shows a
            // new loading dialog in the next view.
            mDialog = CreateDialogContent.keepForRecreation(mDialog);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHandler != null) {
                // Drops queued messages so no reply is handled after the fragment is gone; nulling
                // the handler then makes the workers skip sending.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }
            mHandler = null;

            if (mDialog != null) {
                mDialog.dismiss();
            }
        }

    }
}
