/*
 * Shows the fare payment page in a WebView with JavaScript enabled. Links on the same site stay
 * inside it, and other links go to the browser. The page can call two Java methods through the
 * jsInterface bridge. The inflated view is kept until onDestroy, so coming back to the fragment
 * reuses the loaded page instead of loading it again.
 */
package com.valnovik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovik.R;
import com.valnovik.utils.ConnectionDetector;

public class PaymentFragment extends Fragment {

    private View view;
    WebView webview;
    Boolean login = false;
    EditText ammount;
    String loginid;
    EditText mobileno;
    ConnectionDetector connectionDetector;
    private ProgressDialog dialog;
    static TextView mName, mAmmount, mRequestid;
    static Button paybtn;
    private static final String TAG = "PaymentFragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Setup happens on first inflation only; a reused view is first removed from any parent it
        // still has, since a view can belong to one parent at a time.
        if (view == null) {

            view = inflater.inflate(R.layout.webviewpayment, container, false);

            webview = (WebView) view.findViewById(R.id.webView);

            webview.getSettings().setJavaScriptEnabled(true);
            String url = "https://webapp.taxiservice.example/Admin/Android/payfare/verifymobile.html";
            webview.loadUrl(url);

            Log.e(TAG, "load url =>"+url);


            // Returning false lets the WebView load the URL itself; returning true means the app
            // has handled it.
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Links within the payment site stay inside this WebView; any other site opens
                    // in the browser, out of reach of the page's bridge.
                    if (url.startsWith("https://webapp.taxiservice.example/")) {
                        return false;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;


                }


            });

            // Exposed to page scripts as window.jsInterface; only methods marked
            // @JavascriptInterface can be called from the page.
            webview.addJavascriptInterface(new JavaScriptInterface(getActivity()), "jsInterface");

            Log.d("uid",getActivity().getSharedPreferences("userid", Context.MODE_PRIVATE).getString("uid", "").toString().trim());

            Bundle arg = getArguments();
            if(arg!=null){
                arg.getString("Mobilenum");

            }



        } else if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the view makes a recreated fragment inflate it and load the page again.
        view = null;
    }

    public class JavaScriptInterface {

        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast with the given text
         */
        @JavascriptInterface
        public String showToast(String toast) {

            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            return toast;
        }

        @JavascriptInterface
        public int makeItDoubleByJava(int theIntValue) {
            return theIntValue * 2;
        }

    }

}
