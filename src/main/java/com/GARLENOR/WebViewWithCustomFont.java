/*
 * WebView that wraps an HTML fragment in a page carrying the css field as a style block.
 */
package com.GARLENOR;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewWithCustomFont extends WebView {

    public String css = "";

    public WebViewWithCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showHtml(String htmlBody) {
        String html = "<html><style>" + css + "</style><body>" + htmlBody + "</body></html>";

        // The asset base URL lets the css and body refer to bundled files by relative path.
        this.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "null");
    }
}
