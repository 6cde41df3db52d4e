/*
 * A WebViewWithCustomFont whose css field loads a bundled font from fonts/ and applies it to every
 * element, with margins and padding set to zero.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.content.Context;
import android.util.AttributeSet;

import com.GARLENOR.WebViewWithCustomFont;

public class MemberWebView extends WebViewWithCustomFont {
    public MemberWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        css = "@font-face { font-family: 'myface'; src: url('fonts/Avenir-Medium.ttf'); } " +
                "*{" +
                "margin:0; " +
                "padding:0;" +
                "font-family: 'myface'; " +
                "font-size:100%;" +
                "} ";
    }
}
