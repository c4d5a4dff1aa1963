/*
 * Builds the app's main screen: on first creation the activity adds a retained holder fragment
 * that owns a bottom tab bar and a four-page pager and keeps the two in step. When created, the
 * holder fragment starts two background POST requests for the seat-count and mileage lists. Once
 * attached, it starts an automatic login from saved preferences unless LoginInfo already says
 * logged in. Worker threads hand their results as Messages to the fragment's Handler, which stores
 * the lists in StaticCommonInfo or updates LoginInfo and shows toasts. Tab taps reach the pager
 * through the static holder reference, and back must be pressed twice within 1.5 seconds to exit.
 */
package cyralin.base2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import constants.HandlerMsgType;

import customview.BottomTabView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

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

import superclass.ActSuper;

import util.CustomHandleJson;
import util.CustomLog;
import util.DataCache;
import util.LoginInfo;
import util.NetWorkInfo;
import util.StaticCommonInfo;

public class ActMain extends ActSuper implements BottomTabView.OnTabSelectListener {
    private static final String LOG_TAG = ActMain.class.getSimpleName();

    // bottom tab index
    public static final int TAB_CARS = 0;
    public static final int TAB_EXPLORE = 1;
    public static final int TAB_OWNER = 2;
    public static final int TAB_MINE = 3;

    /**
     * Time of the back press that last showed the exit hint; it starts at zero, so the first press
     * always shows the hint because the current time minus zero is far above 1500.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);
        // The network check only warns; creation and the fragment setup below still go ahead.
        if (!NetWorkInfo.getInstance().isNetWorkConnected(this)) {
            Toast.makeText(this, "网络没连接，请连接网络！", Toast.LENGTH_SHORT).show();
        }

        // Add the fragment container
        if (savedInstanceState == null) {
            // The holder is added only when there is no saved state, because after recreation the
            // fragment manager restores it, and adding again would stack a second holder in the
            // container.
            getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new HolderFragment()).commit();
        }
    }

    /**
     * 交互接口
     */
    public interface RefreshFrgCenter {
        /**
         * Implemented by FrgMine.RefreshView and called after a successful automatic login so that
         * page can redraw with the user's data.
         */
        void refreshView();
    }

    /**
     * Fragment Container
     */
    public static class HolderFragment extends Fragment {
        /**
         * Request selectors for loadSeatCountOrMileageMap, which maps each one to a Handler
         * message code and a server path.
         */
        private static final int LOAD_SEAT_COUNT_MAP = 4;
        private static final int LOAD_MILEAGE_MAP = 5;

        /**
         * Static pointer to the most recently constructed instance, set in the constructor and
         * read by ActMain.onTabSelect.
         */
        private static HolderFragment mFragment;
        private BottomTabView mTabView;
        private ViewPager mViewPager;

        private Handler mHandler;
        private JSONObject mJsonObject;

        public HolderFragment() {
            mFragment = this;
        }

        public static HolderFragment getHolderFragment() {
            return mFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps the fields and Handler across configuration changes,
            // and onCreate is not run again for a retained fragment, so the two list requests run
            // once per fragment life.
            setRetainInstance(true);
            // initAll must run before the requests start, or a fast reply would find mHandler null
            // and be logged and dropped.
            initAll();
            loadSeatCountOrMileageMap(LOAD_SEAT_COUNT_MAP);
            loadSeatCountOrMileageMap(LOAD_MILEAGE_MAP);
        }

        /**
         * 从服务器上获得 座位数等 信息
         */
        private void loadSeatCountOrMileageMap(int type) {
            // An unknown type would keep code 0 and an empty path; only the two constants are
            // passed here.
            int msg_what = 0;
            String request_url = "";
            switch (type) {
                case LOAD_SEAT_COUNT_MAP:
                    msg_what = HandlerMsgType.GET_SEAT_COUNT_MAP;
                    request_url = "/app.php/NV/doGetSeatList/";
                    break;
                case LOAD_MILEAGE_MAP:
                    msg_what = HandlerMsgType.GET_MILEAGE_MAP;
                    request_url = "/app.php/NV/doGetMileageList/";
                    break;
            }
            // Final copies let the anonymous Runnable capture the chosen code and path.
            final int _msg_what = msg_what;
            final String _request_url = request_url;
            // Without a network the request is skipped, so the lists stay unset until a later
            // fragment creation retries.
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpParams httpParams = new BasicHttpParams();
                    // Timeouts in milliseconds: 1 s to get a pooled connection, 3 s to connect, 20
                    // s waiting for data.
                    ConnManagerParams.setTimeout(httpParams, 1000);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
                    HttpClient t_client = new DefaultHttpClient(httpParams);

                    // The list stays empty, so the POST carries an empty form body.
                    ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                    HttpPost t_httppost = new HttpPost("https://www.carrental.example" + _request_url);
                    Message t_msg = new Message();
                    try {
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        // Unlike the login request, the status code is not checked, so the body of
                        // any response is forwarded to the Handler.
                        BufferedReader t_reader = new BufferedReader(new InputStreamReader(t_response.getEntity().getContent()));
                        String result_str = CustomHandleJson.getStringFromBufferReader(t_reader).toString();

                        t_msg.what = _msg_what;
                        t_msg.obj = result_str;
                        // mHandler is null after onDestroy, so a reply that arrives later is
                        // logged instead of delivered.
                        if (mHandler != null) {
                            mHandler.sendMessage(t_msg);
                        } else {
                            CustomLog.error(LOG_TAG, "mHandler is null 111");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        private void initAll() {
            // The no-argument Handler binds to the looper of the thread running onCreate, the main
            // thread, so handleMessage may show toasts and touch views.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1:    // 超时
                            Toast.makeText(getActivity(), "网络连接超时，无法自动登录", Toast.LENGTH_SHORT).show();
                            break;
                        case HandlerMsgType.LOGIN_FAILED:    // 自动登录失败，保存过密码时才提示
                            // The failure toast is shown only when a non-empty password is saved
                            // in preferences.
                            if (!getActivity().getSharedPreferences("LOGIN_PREFRENCE", Activity.MODE_PRIVATE).getString("USER_PWD", "").equals(""))
                                Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                        case HandlerMsgType.LOGIN_SUCCESSS:    // 自动登录成功
                            // For this code, loginTheServer has already parsed the reply into a
                            // JSONObject.
                            mJsonObject = (JSONObject) msg.obj;
                            // Set UserInfoEntity
                            LoginInfo.getInstance().setIsLogin(true);
                            LoginInfo.getInstance().setDataToUserInfoEntity(mJsonObject);
                            Toast.makeText(getActivity(), "已自动登录", Toast.LENGTH_SHORT).show();
                            RefreshFrgCenter center = new FrgMine.RefreshView();
                            center.refreshView();
                            break;

                        case HandlerMsgType.GET_SEAT_COUNT_MAP:    // 获得座位数的下拉列表
                            String result_str = (String) msg.obj;
                            try {
                                // The reply must be a JSON array; any other body throws
                                // JSONException, which is printed, and the stored list is left
                                // unchanged.
                                JSONArray jsonArray = new JSONArray(result_str);
                                StaticCommonInfo.getInstance().setSeatCountArr(jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case HandlerMsgType.GET_MILEAGE_MAP:   // 获得免费里程数的下拉列表
                            String result_str_mileage = (String) msg.obj;
                            try {
                                JSONArray jsonArray = new JSONArray(result_str_mileage);
                                StaticCommonInfo.getInstance().setMileageArr(jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A retained fragment can get this call again after recreation, so the LoginInfo flag
            // keeps a logged-in user from being logged in twice.
            if (!LoginInfo.getInstance().getIsLogin()) {
                loginTheServer();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.frg_main, container, false);
            mTabView = (BottomTabView) rootView.findViewById(R.id.frg_main_bottom);
            mViewPager = (ViewPager) rootView.findViewById(R.id.frg_main_viewpager);
            FrgAdapter fragmentAdapter = new FrgAdapter(getFragmentManager());
            mViewPager.setAdapter(fragmentAdapter);
            // A limit of TAB_COUNT - 1, which is 3, keeps all four pages alive, so switching tabs
            // never destroys a page.
            mViewPager.setOffscreenPageLimit(FrgAdapter.TAB_COUNT - 1);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Moves the tab highlight when the user swipes, the reverse of
                    // handleTabChange.
                    mTabView.setPosition(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            return rootView;
        }

        public void handleTabChange(int position) {
            // Called from ActMain.onTabSelect when a bottom tab is tapped.
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHandler != null) {
                // A null token removes every pending message, so results already queued are
                // dropped rather than handled after destruction.
                mHandler.removeCallbacksAndMessages(null);
            } else {
                // warning
                CustomLog.error(LOG_TAG, "warning, mHandler is null");
            }
            mHandler = null;
            // The shared data cache is emptied together with the Handler when the holder fragment
            // is destroyed.
            DataCache.getInstance().clearCache();
        }

        /**
         * 向服务器发送登录请求
         */
        private void loginTheServer() {
            // First, detect the network
            if (!NetWorkInfo.getInstance().isNetWorkConnected(getActivity())) {
                Toast.makeText(getActivity(), "网络连接已断开，无法自动登录！", Toast.LENGTH_SHORT).show();
                return;
            }
            Thread t_thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One Message is filled by whichever branch runs and is sent once at the end.
                    Message t_msg = new Message();
                    try {
                        HttpParams httpParams = new BasicHttpParams();
                        ConnManagerParams.setTimeout(httpParams, 1000);
                        HttpConnectionParams.setConnectionTimeout(httpParams, 3 * 1000);
                        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
                        HttpClient t_client = new DefaultHttpClient(httpParams);
                        // Get Data From SharedPreference
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("LOGIN_PREFRENCE", Activity.MODE_PRIVATE);
                        String phoneNumber = sharedPreferences.getString("PHONE_NUMBER", "");
                        String userPwd = sharedPreferences.getString("USER_PWD", "");

                        ArrayList<NameValuePair> t_nameValuePair = new ArrayList<NameValuePair>();
                        t_nameValuePair.add(new BasicNameValuePair("phone", phoneNumber));
                        // The saved phone number is sent under both the "phone" and the "login"
                        // keys.
                        t_nameValuePair.add(new BasicNameValuePair("login", phoneNumber));
                        t_nameValuePair.add(new BasicNameValuePair("password", userPwd));

                        HttpPost t_httppost = new HttpPost("https://www.carrental.example/app.php/Member/doLoginByLogin/");
                        t_httppost.setEntity(new UrlEncodedFormEntity(t_nameValuePair));
                        HttpResponse t_response = t_client.execute(t_httppost);
                        // Only an HTTP 200 body is read; any other status becomes LOGIN_FAILED
                        // with the code appended, so a 500 reply yields the message text followed
                        // by 500.
                        if (HttpURLConnection.HTTP_OK == t_response.getStatusLine().getStatusCode()) {
                            InputStreamReader t_inReader = new InputStreamReader(t_response.getEntity().getContent());
                            BufferedReader t_bufReader = new BufferedReader(t_inReader);
                            String result_from_server = CustomHandleJson.getStringFromBufferReader(t_bufReader).toString();
                            // The server signals the two known failures as JSON string literals,
                            // quotes included; any other body is parsed as a JSONObject, and a
                            // body that is not an object throws into the generic catch as a parse
                            // error.
                            if (result_from_server.equals("\"MEMBER_NOT_EXIST\""))   // 用户不存在
                            {
                                t_msg.what = HandlerMsgType.LOGIN_FAILED;
                                t_msg.obj = "用户不存在，无法自动登录";
                            } else if (result_from_server.equals("\"PASSWORD_ERROR\""))  // 密码错误
                            {
                                t_msg.what = HandlerMsgType.LOGIN_FAILED;
                                t_msg.obj = "密码错误，自动登录失败";
                            } else {
                                JSONObject t_json_object = new JSONObject(result_from_server);
                                t_msg.what = HandlerMsgType.LOGIN_SUCCESSS;
                                t_msg.obj = t_json_object;
                            }
                        } else {
                            t_msg.what = HandlerMsgType.LOGIN_FAILED;
                            t_msg.obj = "网络连接错误，自动登录失败" + t_response.getStatusLine().getStatusCode();
                        }
                    } catch (SocketTimeoutException e) {
                        // 超时
                        t_msg.what = HandlerMsgType.CONNECT_NETWORK_TIMEOUT_1;
                        // This catch comes before the generic one, which would otherwise report a
                        // socket timeout as a parse error.
                        t_msg.obj = "网络连接超时，无法自动登录";
                    } catch (Exception e) {
                        e.printStackTrace();
                        t_msg.what = HandlerMsgType.LOGIN_FAILED;
                        t_msg.obj = "数据解析错误，自动登录失败";
                    }
                    if (mHandler != null) {
                        mHandler.sendMessage(t_msg);
                    } else {
                        CustomLog.error(LOG_TAG, "mHandler is null 222");
                    }
                }
            });
            t_thread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: presses at t and t + 1000 ms exit, while presses at t and t + 2000 ms show the
        // hint again and reset the timer to the second press.
        if (System.currentTimeMillis() - mExitTime > 1500) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // Clearing the login flag before finishing makes the next launch attempt automatic
            // login again.
            LoginInfo.getInstance().setIsLogin(false);
            finish();
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Goes through the static holder, so it reaches whichever HolderFragment was constructed
        // last.
        HolderFragment.getHolderFragment().handleTabChange(position);
    }

}
