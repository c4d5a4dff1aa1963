/*
 * Shows the renter's menu and routes its five buttons. Orders and coupons open their lists for a
 * logged-in user and the login screen otherwise. The rental-flow and renter-guide buttons open
 * fixed web pages in ActWebPage, and the call button asks for confirmation before dialling the
 * service line. The fragment is retained across configuration changes and wires its buttons in
 * onActivityCreated, once its inflated layout is attached to the activity.
 */
package cyralin.base2;

import selvimex.ActWebPage;
import selvimex.HtmlBody;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.hoang8f.widget.FButton;

import order.renter.ActRenterOrderList;

import other.ActCouponList;

import registerlogin.ActLogin;

import util.IntentHelper;
import util.LoginInfo;

/**
 * Description: 租客功能类
 *
 */
public class FrgRenter extends Fragment {

    private final String LOG_TAG = FrgRenter.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across activity re-creation.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saveInstanceState) {
        return inflater.inflate(R.layout.frg_main_renter, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found through the activity's view tree, which works because onCreateView has already
        // inflated frg_main_renter.
        FButton btn_coupon = (FButton) getActivity().findViewById(R.id.frg_renter_coupon);
        FButton btn_order = (FButton) getActivity().findViewById(R.id.frg_renter_orders);
        FButton btn_callus = (FButton) getActivity().findViewById(R.id.frg_renter_btnrentnow);
        FButton btn_rentflow = (FButton) getActivity().findViewById(R.id.frg_renter_flow);
        FButton btn_renterdoc = (FButton) getActivity().findViewById(R.id.frg_renter_docs);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.frg_renter_orders:
                        // Declared in the first case and reused by the coupon case, since all
                        // cases share the switch scope.
                        Intent t_intent = null;
                        if (LoginInfo.getInstance().getIsLogin())
                            t_intent = new Intent(getActivity(), ActRenterOrderList.class);
                        else
                            t_intent = new Intent(getActivity(), ActLogin.class);
                        startActivity(t_intent);
                        break;

                    case R.id.frg_renter_coupon:
                        t_intent = null;
                        if (LoginInfo.getInstance().getIsLogin())
                            t_intent = new Intent(getActivity(), ActCouponList.class);
                        else
                            t_intent = new Intent(getActivity(), ActLogin.class);
                        startActivity(t_intent);
                        break;

                    case R.id.frg_renter_flow:
                        // url and body declared here are reassigned in the next case for the same
                        // scope reason.
                        String url = "http://www.rentapp.example/html/appverone/rentflow/index.html";
                        HtmlBody body = new HtmlBody("租车流程", url);
                        // The page title and URL travel as an HtmlBody stored in IntentHelper
                        // under "web_page_url", not as an Intent extra, so it is stored before
                        // ActWebPage starts.
                        IntentHelper.addObjectForKey("web_page_url", body);
                        startActivity(new Intent(getActivity(), ActWebPage.class));
                        break;

                    case R.id.frg_renter_docs:
                        url = "http://www.rentapp.example/html/appverone/renterdoc/index.html";
                        body = new HtmlBody("租车宝典", url);
                        IntentHelper.addObjectForKey("web_page_url", body);
                        startActivity(new Intent(getActivity(), ActWebPage.class));
                        break;

                    // Opens a confirmation dialog instead of dialling at once.
                    case R.id.frg_renter_btnrentnow:
                        showAlertDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        btn_coupon.setOnClickListener(onClickListener);
        btn_order.setOnClickListener(onClickListener);
        btn_callus.setOnClickListener(onClickListener);
        btn_rentflow.setOnClickListener(onClickListener);
        btn_renterdoc.setOnClickListener(onClickListener);
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("拔打客服热线号码：400-5550100");
        builder.setTitle("联系客服");
        builder.setPositiveButton("拔打", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed first; ACTION_CALL then dials immediately without the
                // dialer's confirmation, and Android requires the CALL_PHONE permission for it.
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:4005550100"));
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
}
