/*
 * Shows the account tab: a not-logged-in panel with login and register buttons, or a logged-in
 * panel with name, phone and renter status, plus buttons for account pages. changeStatus picks the
 * panel from LoginInfo. It is called on resume, after logout, and when another class calls
 * RefreshView.refreshView. That call reaches the fragment through the static mHandler, which
 * onCreate sets and onDestroy clears, so a refresh posted while no fragment exists is only logged.
 * Several buttons check the login flag first and send the user to ActLogin instead.
 */
package cyralin.base2;

import selvimex.ActWebPage;
import selvimex.HtmlBody;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cyralin.base2.onekeyshare.OnekeyShare;

import cn.sharesdk.framework.ShareSDK;

import constants.HandlerMsgType;
import constants.UrlsAndConstant;

import info.hoang8f.widget.FButton;

import order.inoutdetail.ActInOutDetailMine;

import dranorio.ActSubmitIdentity;

import registerlogin.ActAlterPwd;
import registerlogin.ActLogin;
import registerlogin.ActRegister;

import util.CustomLog;
import util.IntentHelper;
import util.LoginInfo;

public class FrgMine extends Fragment {
    private static final String LOG_TAG = FrgMine.class.getName();       //当前类名，用于记日志
    private TextView mName, mPhone, mAuthStatus;
    protected RelativeLayout mLayoutNotLogin;
    private LinearLayout mLinearLogined;
    /**
     * Static so that the static nested RefreshView can post to it without a fragment reference;
     * each new fragment's onCreate overwrites it.
     */
    private static Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate and initHandler run once per
        // instance.
        this.setRetainInstance(true);
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        return inflater.inflate(R.layout.frg_main_mine, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity after the fragment's view is attached to it, so
        // the first view in the whole activity with each id is the one used.
        mName = (TextView) getActivity().findViewById(R.id.frg_mine_name);
        mPhone = (TextView) getActivity().findViewById(R.id.frg_mine_number);
        mAuthStatus = (TextView) getActivity().findViewById(R.id.frg_mine_authstatus);
        mLayoutNotLogin = (RelativeLayout) getActivity().findViewById(R.id.frg_mine_notlogin);
        mLinearLogined = (LinearLayout) getActivity().findViewById(R.id.frg_mine_logined);
        FButton button_login = (FButton) getActivity().findViewById(R.id.frg_mine_loginnow);
        FButton button_register = (FButton) getActivity().findViewById(R.id.frg_mine_register);
        FButton button_auth = (FButton) getActivity().findViewById(R.id.frg_mine_btnauth);
        FButton button_accounts = (FButton) getActivity().findViewById(R.id.frg_mine_accounts);
        FButton button_invite = (FButton) getActivity().findViewById(R.id.frg_mine_invite);
        FButton button_insure = (FButton) getActivity().findViewById(R.id.frg_mine_insure);
        FButton button_aboutus = (FButton) getActivity().findViewById(R.id.frg_mine_aboutus);
        FButton button_suggest = (FButton) getActivity().findViewById(R.id.frg_mine_suggest);
        FButton button_alter = (FButton) getActivity().findViewById(R.id.frg_mine_alterpwd);
        FButton button_exit = (FButton) getActivity().findViewById(R.id.frg_mine_exitlogin);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener handles all the buttons, chosen by view id. The auth, accounts and
                // invite buttons check LoginInfo first and call logInNow when the user is not
                // logged in.
                switch (view.getId()) {
                    case R.id.frg_mine_loginnow:
                        startActivity(new Intent(getActivity(), ActLogin.class));
                        break;
                    case R.id.frg_mine_register:
                        startActivity(new Intent(getActivity(), ActRegister.class));
                        break;
                    case R.id.frg_mine_btnauth:
                        if (!LoginInfo.getInstance().getIsLogin())
                            logInNow();
                        else
                            startActivity(new Intent(getActivity(), ActSubmitIdentity.class));
                        break;
                    case R.id.frg_mine_accounts:
                        if (!LoginInfo.getInstance().getIsLogin())
                            logInNow();
                        else
                            startActivity(new Intent(getActivity(), ActInOutDetailMine.class));
                        break;
                    case R.id.frg_mine_invite:
                        if (!LoginInfo.getInstance().getIsLogin()) {
                            logInNow();
                        } else {
                            String invite_code = LoginInfo.getInstance().getInv_code();
                            // The same invite code is passed as both arguments of getShareUrl.
                            String share_url = UrlsAndConstant.getShareUrl(invite_code, invite_code);
                            showSharePane(share_url);
                        }
                        break;
                    case R.id.frg_mine_insure:
                        HtmlBody htmlBody = new HtmlBody("保险协议", "http://www.rentcar.example/html/appverone/insurance/index.html");
                        // Fixed pages open in ActWebPage; the title and address go through
                        // IntentHelper under "web_page_url", which has to be set before
                        // startActivity.
                        IntentHelper.addObjectForKey("web_page_url", htmlBody);
                        startActivity(new Intent(getActivity(), ActWebPage.class));
                        break;
                    case R.id.frg_mine_aboutus:
                        HtmlBody htmlBody2 = new HtmlBody("关于我们", "http://www.rentcar.example/html/appverone/aboutus/index.html");
                        IntentHelper.addObjectForKey("web_page_url", htmlBody2);
                        startActivity(new Intent(getActivity(), ActWebPage.class));
                        break;
                    case R.id.frg_mine_alterpwd:
                        // Unlike the other gated buttons, this one opens ActLogin without the
                        // toast.
                        if (!LoginInfo.getInstance().getIsLogin())
                            startActivity(new Intent(getActivity(), ActLogin.class));
                        else
                            startActivity(new Intent(getActivity(), ActAlterPwd.class));
                        break;
                    case R.id.frg_mine_exitlogin:
                        exitLogin();
                        break;
                }
            }
        };
        button_login.setOnClickListener(listener);
        button_register.setOnClickListener(listener);
        button_auth.setOnClickListener(listener);
        button_accounts.setOnClickListener(listener);
        button_invite.setOnClickListener(listener);
        button_insure.setOnClickListener(listener);
        button_aboutus.setOnClickListener(listener);
        button_suggest.setOnClickListener(listener);
        button_alter.setOnClickListener(listener);
        button_exit.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the login state each time the tab resumes, so a login done in ActLogin shows up
        // on return.
        changeStatus();
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Runs changeStatus on the main thread, where the handler was created in
                    // onCreate.
                    case HandlerMsgType.REFRESH_FRG_CENTER:
                        changeStatus();
                        break;
                }
            }
        };
    }

    //显示分享面板
    private void showSharePane(String shareUrl) {
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle("Zeta商城，最理想的购物天堂和金融理财平台");
        // titleUrl是标题的网络链接
        oks.setTitleUrl(shareUrl);
        // text是分享文本
        oks.setText("装Zeta商城了么？下载即有惊喜送给你，今天我又在Zeta商城赚到钱了！");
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

    public static class RefreshView implements ActMain.RefreshFrgCenter {
        @Override
        public void refreshView() {
            // Only posts a message; the view change happens later in the handler on the main
            // thread, and only if a fragment has set mHandler.
            Message msg = new Message();
            msg.what = HandlerMsgType.REFRESH_FRG_CENTER;
            if (mHandler != null)
                mHandler.sendMessage(msg);
            else CustomLog.error(LOG_TAG, "mHandler is null");
        }
    }

    /**
     * Needs the views found in onActivityCreated, so it cannot run before that step.
     */
    public void changeStatus() {
        if (LoginInfo.getInstance().getIsLogin()) {
            haveLogin();
        } else {
            haveNotLogin();
        }
    }

    private void haveNotLogin() {
        mLayoutNotLogin.setVisibility(View.VISIBLE);
        mLinearLogined.setVisibility(View.GONE);
    }


    private void haveLogin() {
        mLayoutNotLogin.setVisibility(View.GONE);
        mLinearLogined.setVisibility(View.VISIBLE);
        // rent_status "1" shows the verified text; null or any other value shows the unverified
        // text that asks the user to tap.
        String auth = LoginInfo.getInstance().getRent_status();
        if (auth == null) {
            mAuthStatus.setText("租客未认证（点击认证）");
        } else if (auth.equals("1")) {
            mAuthStatus.setText("租客已认证");
        } else {
            mAuthStatus.setText("租客未认证（点击认证）");
        }
        String mem_level = LoginInfo.getInstance().getMembership();
        String name = LoginInfo.getInstance().getLogin();
        // A login of "abc" with membership "2" shows "abc（高级会员）"; any other membership gives
        // "abc（普通会员）".
        if (mem_level.equals("2"))
            name = name + "（高级会员）";
        else name = name + "（普通会员）";
        mName.setText(name);
        mPhone.setText(LoginInfo.getInstance().getPhone());
    }

    private void exitLogin() {
        // The flag is cleared before changeStatus so that the not-logged-in panel shows at once.
        LoginInfo.getInstance().setIsLogin(false);
        changeStatus();
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE);  //创建保存用户帐号密码的键值对对象
        SharedPreferences.Editor edit = share.edit();
        // Only the stored password is blanked, and the other entries in "LOGIN_PREFRENCE" stay;
        // apply writes to disk in the background.
        edit.putString("USER_PWD", "");
        edit.apply();
    }

    private void logInNow() {
        // Shows a toast and opens ActLogin; the tapped action is not resumed after login.
        Toast.makeText(getActivity(), "您还没有登录，请先登录哦！", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(getActivity(), ActLogin.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending refresh messages; because mHandler is static, nulling it also makes
        // RefreshView log instead of sending.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        } else {
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        }
        mHandler = null;
    }
}
