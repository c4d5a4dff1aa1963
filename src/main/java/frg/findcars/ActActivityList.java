/*
 * Shows three promotions. The retained fragment posts an empty form to the server on a background
 * thread and hands the response text to a main-thread Handler. handleResult parses that text as a
 * JSON array and takes a page address ("url") and a picture address ("pic") from each of the first
 * three objects. The pictures load into three NetworkImageViews through a Volley ImageLoader
 * backed by a BitmapLruCache. Once its address is known, each button stores an HtmlBody under the
 * "web_page_url" key and opens ActActivityDetail, which reads that key. Because the fragment is
 * retained, the fetched addresses survive a rotation and onCreateView applies them to the new
 * views.
 */
package frg.findcars;

import selvimex.HtmlBody;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import constants.HandlerMsgType;

import cyralin.base2.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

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
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import superclass.ActSuper;

import util.BitmapLruCache;
import util.CustomHandleJson;
import util.CustomLog;
import util.IntentHelper;
import util.NetWorkInfo;

public class ActActivityList extends ActSuper {

    private static final String LOG_TAG = ActActivityList.class.getSimpleName();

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

        private Handler mHandler;
        /**
         * There is one loader per fragment, built on its own request queue in onCreate and kept
         * across rotation with the retained instance.
         */
        private ImageLoader mImageLoader;
        private NetworkImageView mImageView1, mImageView2, mImageView3;
        private FButton mButton1, mButton2, mButton3;
        /**
         * These stay empty until handleResult runs, and the click listener ignores a button whose
         * address is still empty, so taps before the response arrives do nothing.
         */
        private String mActivityUrl1="", mActivityUrl2="", mActivityUrl3="";
        /**
         * The picture addresses are kept so a rebuilt view can show them again without a new
         * request.
         */
        private String mImgUrl1="", mImgUrl2="", mImgUrl3="";

        public HolderFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);

            // The Handler must exist before the request thread starts, because the thread posts to
            // mHandler when it finishes.
            initHandler();
            // The request starts in onCreate, once per retained instance, so a rotation does not
            // fetch the list again.
            sendRequestToServer();
            // Create ImageLoader instance.
            mImageLoader = new ImageLoader(Volley.newRequestQueue(getActivity()), new BitmapLruCache());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.act_activity_list, container, false);

            mImageView1 = (NetworkImageView) rootView.findViewById(R.id.act_activitylist_img1);
            mImageView2 = (NetworkImageView) rootView.findViewById(R.id.act_activitylist_img2);
            mImageView3 = (NetworkImageView) rootView.findViewById(R.id.act_activitylist_img3);
            // After a rotation the new views show the pictures the retained fragment already has.
            mImageView1.setImageUrl(mImgUrl1, mImageLoader);
            mImageView2.setImageUrl(mImgUrl2, mImageLoader);
            mImageView3.setImageUrl(mImgUrl3, mImageLoader);

            mButton1 = (FButton)rootView.findViewById(R.id.act_activitylist_btn1);
            mButton2 = (FButton)rootView.findViewById(R.id.act_activitylist_btn2);
            mButton3 = (FButton)rootView.findViewById(R.id.act_activitylist_btn3);

            // One listener serves all three buttons and switches on the view id; each case wraps
            // its own slot's address in an HtmlBody titled after that slot.
            View.OnClickListener onClickListener_act_activitylist = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.act_activitylist_btn1:
                            // An empty address means no response has been parsed for this slot
                            // yet, so the tap is ignored.
                            if(!mActivityUrl1.equals("")) {
                                HtmlBody htmlBody = new HtmlBody(
                                        "activity1", mActivityUrl1);
                                // ActActivityDetail reads this key in its onCreate, so it has to
                                // be stored before startActivity.
                                IntentHelper.addObjectForKey("web_page_url", htmlBody);
                                startActivity(new Intent(getActivity(), ActActivityDetail.class));
                            }
                            break;
                        case R.id.act_activitylist_btn2:
                            if(!mActivityUrl2.equals("")) {
                                HtmlBody htmlBody = new HtmlBody(
                                        "activity2", mActivityUrl2);
                                IntentHelper.addObjectForKey("web_page_url",htmlBody);
                                startActivity(new Intent(getActivity(), ActActivityDetail.class));
                            }
                            break;
                        case R.id.act_activitylist_btn3:
                            if(!mActivityUrl3.equals("")) {
                                HtmlBody htmlBody = new HtmlBody(
                                        "activity3", mActivityUrl3);
                                IntentHelper.addObjectForKey("web_page_url",htmlBody);
                                startActivity(new Intent(getActivity(), ActActivityDetail.class));
                            }
                            break;
                        default: break;
                    }
                }
            };
            mButton1.setOnClickListener(onClickListener_act_activitylist);
            mButton2.setOnClickListener(onClickListener_act_activitylist);
            mButton3.setOnClickListener(onClickListener_act_activitylist);
            return rootView;
        }

        private void initHandler() {
            // The Handler is created on the main thread in onCreate, so its default constructor
            // binds it to the main looper and handleMessage may touch views and show toasts.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {

                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:

                            // The text comes from the request thread's timeout branch, where it
                            // was put in msg.obj.
                            Toast.makeText(getActivity(), "" + msg.obj, Toast.LENGTH_SHORT).show();
                            break;

                        case HandlerMsgType.GET_ACTIVITY_LIST:

                            handleResult(msg);
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        private void handleResult(Message msg) {
            try {
                // An array with more than three entries keeps only the first three. With fewer,
                // get throws JSONException before any field is assigned, so all six addresses keep
                // their previous values.
                JSONArray activities = new JSONArray((String) msg.obj);
                JSONObject activity1 = (JSONObject)activities.get(0);
                JSONObject activity2 = (JSONObject)activities.get(1);
                JSONObject activity3 = (JSONObject)activities.get(2);
                mActivityUrl1 = CustomHandleJson.getJsonString(activity1,"url",LOG_TAG);
                mActivityUrl2 = CustomHandleJson.getJsonString(activity2,"url",LOG_TAG);
                mActivityUrl3 = CustomHandleJson.getJsonString(activity3,"url",LOG_TAG);
                mImgUrl1 = CustomHandleJson.getJsonString(activity1,"pic",LOG_TAG);
                mImgUrl2 = CustomHandleJson.getJsonString(activity2,"pic",LOG_TAG);
                mImgUrl3 = CustomHandleJson.getJsonString(activity3,"pic",LOG_TAG);
                // These calls update the views showing now; after a rotation, onCreateView repeats
                // them with the stored addresses.
                mImageView1.setImageUrl(mImgUrl1, mImageLoader);
                mImageView2.setImageUrl(mImgUrl2, mImageLoader);
                mImageView3.setImageUrl(mImgUrl3, mImageLoader);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        private void sendRequestToServer() {

            // Without a connection only a toast appears and no thread starts, so the buttons stay
            // inert for this fragment instance.
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
            } else {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Whichever branch runs fills in this message, and it is posted once at
                        // the end.
                        Message msg = new Message();
                        try {

                            HttpParams httpParameters = new BasicHttpParams();
                            // The timeouts are in milliseconds: 1 s to get a pooled connection, 3
                            // s to connect and 20 s between reads. A read timeout raises
                            // SocketTimeoutException, which is handled below.
                            ConnManagerParams.setTimeout(httpParameters, 1000);
                            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                            HttpConnectionParams.setSoTimeout(httpParameters, 20000);

                            HttpClient httpClient = new DefaultHttpClient(httpParameters);
                            HttpResponse httpResponse = null;
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            HttpPost httpPost = new HttpPost("https://www.carrental.example/app.php/Util/doGetPackageList");
                            // The form body has no fields, so the request carries no parameters.
                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            httpResponse = httpClient.execute(httpPost);
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                            // The whole response body is read into one string, which handleResult
                            // later parses on the main thread.
                            String result = CustomHandleJson.getStringFromBufferReader(bufferedReader).toString();

                            msg.what = HandlerMsgType.GET_ACTIVITY_LIST;
                            msg.obj = result;

                        } catch (SocketTimeoutException e) {

                            msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                            msg.obj = "网络连接超时，无法加载相关信息";
                        } catch (Exception e) {

                            // Failures other than a read timeout are only printed here.
                            e.printStackTrace();
                        }


                        // Posting moves the result from this worker thread to the main thread,
                        // where handleMessage runs.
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
    }
}
