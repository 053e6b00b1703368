/*
 * Hosts a JavaScript-enabled WebView that opens its "url" argument and keeps every followed link
 * inside itself, reporting each one to the hosting MainActivity. goBack lets the activity step
 * back through the page history before it handles back itself.
 */
package net.velsatro.jw;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows its "url" argument in a WebView; each link followed in the page loads here and counts a
 * click.
 */
public class BrowserFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made on each view creation, and the field always points at the latest
        // one.
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                ((MainActivity) getActivity()).enqueueClick();
                // Returning true after loading the link here stops the WebView from handling it a
                // second time; the cast above needs the host to be a MainActivity.
                return true;
            }
        });
        // The fragment must be given arguments holding "url" before it is shown.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }

    /**
     * Returns false when there is no history, so the caller can pop the back stack or leave;
     * onCreateView must have run, or webView is null.
     */
    public boolean goBack() {
        if (!webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }
}
