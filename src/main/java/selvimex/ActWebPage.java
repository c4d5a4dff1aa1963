/*
 * Shows a titled remote page in a WebView. The Activity reads an HtmlBody from IntentHelper into
 * static fields. The retained HolderFragment, added only on first creation, reads those fields
 * when it builds its view, with JavaScript turned off.
 */
package selvimex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cyralin.base2.R;

import superclass.ActSuper;

import util.IntentHelper;

/*
 * This class is to load a remote resource to a web page.
 * */
public class ActWebPage extends ActSuper {

    private static final String LOG_TAG = ActWebPage.class.getSimpleName();

    /**
     * Static so the nested static fragment can read them; onCreate sets them before the committed
     * fragment creates its view, because the commit runs after onCreate returns.
     */
    private static String mTitle;
    private static String mUrl;

    @Override
    protected void onCreate(Bundle savedBundleInstance) {
        super.onCreate(savedBundleInstance);
        setContentView(R.layout.act_common_model);

        // On recreation the fragment manager restores the existing fragment, so no second fragment
        // is added.
        if (savedBundleInstance == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new HolderFragment()).commit();
        }
        HtmlBody body = (HtmlBody)IntentHelper.getObjectForKey("web_page_url");
        mTitle = body.getTitle();
        mUrl = body.getUrl();
    }

    public static class HolderFragment extends Fragment {

        private WebView mWebView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.act_web_page, container, false);

            TextView textView = (TextView)rootView.findViewById(R.id.web_page_title);
            mWebView = (WebView)rootView.findViewById(R.id.web_page_content);

            textView.setText(mTitle);
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.loadUrl(mUrl);
            return rootView;
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Frees the WebView's resources when the fragment detaches.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }
}
