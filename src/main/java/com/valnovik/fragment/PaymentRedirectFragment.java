package com.valnovik.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnovik.R;

/**
 * Opens the payment gateway's page from the "url" argument in a WebView, posting the driver's
 * number, the chosen voucher, the city and the currency as a form. The page itself tells whether
 * the payment went through.
 */
public class PaymentRedirectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webviewpayment, container, false);
        WebView webview = (WebView) view.findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        // The default client keeps the gateway's redirects inside this WebView.
        webview.setWebViewClient(new WebViewClient());

        Bundle args = getArguments();
        String form = new Uri.Builder()
                .appendQueryParameter("mobile", args.getString("mobile"))
                .appendQueryParameter("vAmount", args.getString("vAmount"))
                .appendQueryParameter("vValue", args.getString("vValue"))
                .appendQueryParameter("cityid", args.getString("cityid"))
                .appendQueryParameter("currency_code", args.getString("currency_code"))
                .build().getEncodedQuery();
        webview.postUrl(args.getString("url"), form.getBytes());
        return view;
    }
}
