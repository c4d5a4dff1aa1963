/*
 * Shows one web page inside a retained fragment. The activity reads an HtmlBody that the calling
 * screen stored under the "web_page_url" key in IntentHelper and copies its title and address into
 * static fields. The fragment's view then shows that title in a TextView and loads that address in
 * a WebView with JavaScript turned off. Its one button opens the login screen when the user is not
 * logged in. Otherwise it stores a new HtmlBody under the same key and starts ActActivityBuy.
 */
package frg.findcars;

import selvimex.HtmlBody;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cyralin.base2.R;

import registerlogin.ActLogin;

import superclass.ActSuper;

import util.IntentHelper;
import util.LoginInfo;

public class ActActivityDetail extends ActSuper {

    private static final String LOG_TAG = ActActivityDetail.class.getSimpleName();

    /**
     * These are static so the nested static fragment can read them; onCreateView reads them after
     * this activity's onCreate has set them.
     */
    private static String mTitle, mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_common_model);

        // Only on first creation; after a restore the fragment manager brings back the retained
        // fragment, and adding another would put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_main_container, new HolderFragment())
                    .commit();
        }

        // getObjectForKey returns Object, so the cast needs the caller to have stored an HtmlBody
        // under this key before starting this activity.
        HtmlBody body = (HtmlBody) IntentHelper.getObjectForKey("web_page_url");
        mTitle = body.getTitle();
        mUrl = body.getUrl();
    }

    public static class HolderFragment extends Fragment {


        private WebView mWebView;
        public HolderFragment() {
        }



        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance is kept across configuration changes, so a rotation rebuilds only its
            // view.
            setRetainInstance(true);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {



            View rootView = inflater.inflate(R.layout.act_activity_buy, container, false);
            TextView info_title = (TextView) rootView.findViewById(R.id.web_page_title);
            mWebView = (WebView) rootView.findViewById(R.id.web_page_content);

            info_title.setText(mTitle);

            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.loadUrl(mUrl);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch(view.getId()) {
                        case R.id.act_activitybuy_btn1:

                            // When no one is logged in, the tap leads to the login screen and
                            // nothing is stored.
                            if(!LoginInfo.getInstance().getIsLogin()) {
                                startActivity(new Intent(getActivity(), ActLogin.class));
                            }
                            else
                            {
                                HtmlBody htmlBody = new HtmlBody(
                                        "活动详情",
                                        "http://www.carrental.example/app/product001/index.html"
                                );
                                // This replaces the HtmlBody read by onCreate, under the same key,
                                // before ActActivityBuy starts.
                                IntentHelper.addObjectForKey("web_page_url",htmlBody);
                                startActivity(new Intent(getActivity(), ActActivityBuy.class));
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            rootView.findViewById(R.id.act_activitybuy_btn1).setOnClickListener(onClickListener);
            return rootView;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // When the fragment leaves its activity, this clears the WebView's children, destroys
            // it and drops the reference.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
