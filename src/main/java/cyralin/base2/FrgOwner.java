/*
 * Shows the car owner's menu and routes its four buttons. For a user whom LoginInfo reports as
 * logged in, add car, car list and owner orders open their screens, and the invite button builds a
 * share link from the user's invitation code and opens the ShareSDK one-key share panel. Any
 * button pressed while logged out opens the login screen instead. The fragment is retained across
 * configuration changes, creates a Handler in onCreate and clears its queued messages in
 * onDestroy.
 */
package cyralin.base2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cyralin.base2.onekeyshare.OnekeyShare;

import cn.sharesdk.framework.ShareSDK;

import constants.UrlsAndConstant;

import info.hoang8f.widget.FButton;

import order.owner.ActOrderOwnerList;

import dranorio.ActAddOrModifyCar;
import dranorio.ActOwnerCarsList;

import registerlogin.ActLogin;

import util.CustomLog;
import util.LoginInfo;

public class FrgOwner extends Fragment {

    private Handler mHandler;
    private final String LOG_TAG = FrgOwner.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity re-creation, so onCreate, and with it the Handler
        // setup, is not run again for this instance.
        this.setRetainInstance(true);
        initHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        return inflater.inflate(R.layout.frg_main_owner, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Passing null drops every pending callback and message, so none runs after the
            // fragment is destroyed.
            mHandler.removeCallbacksAndMessages(null);
        } else
            CustomLog.error(LOG_TAG, "warning, mHandler is null");
        mHandler = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the inflated frg_main_owner layout is
        // attached and the activity lookup finds these buttons.
        FButton btn_addcar = (FButton) getActivity().findViewById(R.id.frg_owner_addcar);
        FButton btn_orderlist = (FButton) getActivity().findViewById(R.id.frg_owner_order);
        FButton btn_carslist = (FButton) getActivity().findViewById(R.id.frg_owner_carslist);
        FButton btn_invite = (FButton) getActivity().findViewById(R.id.frg_owner_invite);

        // One listener serves all four buttons and dispatches on the view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.frg_owner_addcar:
                        // Declared in the first case and reused by the later cases, because the
                        // whole switch body is one scope.
                        Intent t_intent = null;
                        if (LoginInfo.getInstance().getIsLogin()) {
                            t_intent = new Intent(getActivity(), ActAddOrModifyCar.class);
                        } else {
                            t_intent = new Intent(getActivity(), ActLogin.class);
                        }
                        startActivity(t_intent);
                        break;

                    case R.id.frg_owner_carslist:
                        if (LoginInfo.getInstance().getIsLogin()) {
                            t_intent = new Intent(getActivity(), ActOwnerCarsList.class);
                        } else {
                            t_intent = new Intent(getActivity(), ActLogin.class);
                        }
                        startActivity(t_intent);
                        break;

                    case R.id.frg_owner_order:
                        if (LoginInfo.getInstance().getIsLogin()) {
                            t_intent = new Intent(getActivity(), ActOrderOwnerList.class);
                        } else {
                            t_intent = new Intent(getActivity(), ActLogin.class);
                        }
                        startActivity(t_intent);
                        break;

                    case R.id.frg_owner_invite:
                        if (LoginInfo.getInstance().getIsLogin()) {
                            String t_inv_code = LoginInfo.getInstance().getInv_code();
                            // The invitation code is passed as both arguments when building the
                            // share URL.
                            String share_url = UrlsAndConstant.getShareUrl(t_inv_code, t_inv_code);
                            showSharePane(share_url);
                        } else {
                            startActivity(new Intent(getActivity(), ActLogin.class));
                        }
                        break;
                }
            }
        };

        btn_addcar.setOnClickListener(onClickListener);
        btn_orderlist.setOnClickListener(onClickListener);
        btn_carslist.setOnClickListener(onClickListener);
        btn_invite.setOnClickListener(onClickListener);
    }

    private void showSharePane(String url) {
        // ShareSDK is initialised on each call before the share panel is configured.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle("GO商城，最理想的购物天堂和金融理财平台");
        // The same invite URL serves as the title link, the content link and the site link; the
        // title, text, image, comment and site values are fixed.
        oks.setTitleUrl(url);
        oks.setText("装GO商城了么？下载即有惊喜送给你，今天我又在GO商城赚到钱了！");
        oks.setImageUrl("http://www.rentapp.example/Yourphp/Tpl/Vee/Default/Public/images/app.png");
        oks.setUrl(url);
        oks.setComment("GO设计，神出界");
        oks.setSite("GO设计，神出界");
        oks.setSiteUrl(url);
        oks.show(getActivity());
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
            }
        };
    }
}
