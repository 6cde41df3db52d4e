package com.GARLENOR;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The process cookie handler of the API client. Cookies are kept in the WebView's cookie
 * manager, not in a store of their own, so the API session and the payment WebView share one
 * session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    public static String TAG = "WebkitCookieManagerProxy";

    protected CookiePolicy cookiePolicy;

    /**
     * A null policy accepts cookies from the original server only, as java.net.CookieManager does.
     */
    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
        this.cookiePolicy = cookiePolicy != null ? cookiePolicy : CookiePolicy.ACCEPT_ORIGINAL_SERVER;
    }

    /**
     * Hands each Set-Cookie header of a reply that the policy accepts to the WebView's cookie
     * manager, for the URL of the request.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        android.webkit.CookieManager webkitCookies = android.webkit.CookieManager.getInstance();

        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            // The status line comes with a null key.
            String name = header.getKey();
            if (name == null || !(name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (String value : header.getValue()) {
                try {
                    if (cookiePolicy.shouldAccept(uri, HttpCookie.parse(value).get(0))) {
                        webkitCookies.setCookie(url, value);
                    }
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Cookie not understood: " + value);
                }
            }
        }
    }

    /**
     * Sends back, as the "Cookie" header, what the WebView's cookie manager holds for the URL.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }
        String cookies = android.webkit.CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    /**
     * Drops every cookie, the session one included, for the API and the WebView alike.
     */
    public void removeAll() {
        android.webkit.CookieManager webkitCookies = android.webkit.CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webkitCookies.removeAllCookies(null);
        } else {
            webkitCookies.removeAllCookie();
        }
    }
}
