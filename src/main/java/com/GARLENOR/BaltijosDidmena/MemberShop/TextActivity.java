/*
 * Shows a server-provided HTML text page in a web view. onCreate reads the action name, title,
 * controller (users by default) and optional GET parameters from the intent. onStart requests the
 * page the first time and re-renders the cached HTML afterwards. The reply arrives in this
 * activity's responseFromApiReceivedSuccess, which wraps the text in a styled HTML shell and
 * renders it.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TextActivity extends DrawerActivity {
    /**
     * Extra naming the API action to request. It also selects the analytics screen name.
     */
    public static final String PAGE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity.PAGE";
    public static final String TITLE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity.TITLE";
    public static final String GET_PARAMS_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity.GET_PARAMS_MESSAGE";
    public static final String CONTROLLER_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity.CONTROLLER_MESSAGE";
    /**
     * When true, the action bar home and up buttons are disabled.
     */
    public static final String DRAWER_DISABLE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity.DRAWER_DISABLE";

    protected String page;
    protected String title;
    protected String controller;
    protected HashMap<String, String> GETParams = null;
    /**
     * Cached page HTML, null until the first successful response. onStart therefore requests the
     * page only while it is still null.
     */
    protected String pageHtml;

    /**
     * The stylesheet is used in two places: it is appended to the web view's css in render and
     * embedded in the page shell.
     */
    public static String style = "@font-face {\n" +
            "    font-family: 'Avenir';\n" +
            "    src: url('fonts/Avenir-Medium.ttf');\n" +
            "}" +
            "body{padding: 5px; font-family: 'Avenir-Medium';} div {border-bottom: 1px solid #000; padding: 20px 15px; font-size: 12px; color: #aaa;} h1{color: #000; margin:0; margin-bottom: 10px;}";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity_layout);

        Intent intent = getIntent();

        page = intent.getStringExtra(PAGE_MESSAGE);
        title = intent.getStringExtra(TITLE_MESSAGE);
        this.setTitle(title);

        if(intent.hasExtra(CONTROLLER_MESSAGE)){
            controller = intent.getStringExtra(CONTROLLER_MESSAGE);
        }
        else{
            controller = "users";
        }

        if(intent.hasExtra(GET_PARAMS_MESSAGE)){
            // The extra must be a serialized HashMap, or this cast throws.
            GETParams = (HashMap<String, String>) intent.getSerializableExtra(GET_PARAMS_MESSAGE);
        }

        boolean disableDrawer = intent.getBooleanExtra(DRAWER_DISABLE_MESSAGE, false);

        getActionBar().setDisplayHomeAsUpEnabled(!disableDrawer);
        getActionBar().setHomeButtonEnabled(!disableDrawer);

        setScreenNameForGA(page);
    }

    @Override
    public void onStart(){
        super.onStart();

        // This activity is passed as the receiver, so the reply lands in
        // responseFromApiReceivedSuccess or the failure handler.
        if(pageHtml == null){
            MemberAPI api = getApi();
            api.downloadAsync(controller, page, "GET", GETParams, null, this);
            showLoadingDialog();
        }
        else{
            render();
        }

    }

    public void render(){
        MemberWebView webView = (MemberWebView)findViewById(R.id.webView);
        webView.css += style;
        // The asset base URL lets relative urls, such as the font file in style, resolve from the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", pageHtml, "text/html", "utf-8", null);
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject result){
        hideLoadingDialog();

        try {
            int status = result.getInt("status");
            // Only status 300 is routed to the failure handler. Any other status is treated as
            // success and parsed.
            switch (status){
                case 300:
                    responseFromApiReceivedFailure(result);
                    return;
            }

            pageHtml = result.getJSONObject("data").getString("text");
            pageHtml = "<html><style>" + style + "</style><body>" + pageHtml + "</body></html>";
            render();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the loading dialog before delegating to the inherited failure handling.
     */
    @Override
    public void responseFromApiReceivedFailure(JSONObject result){
        hideLoadingDialog();
        super.responseFromApiReceivedFailure(result);
    }

    /**
     * Maps known action names to readable screen names. An unknown page leaves screenName
     * unchanged.
     */
    protected void setScreenNameForGA(String page){
        HashMap<String, String> pageTitles = new HashMap<String, String>();
        pageTitles.put("get_shipping_page", "Shipping info");
        pageTitles.put("get_faq_page", "FAQ");
        pageTitles.put("get_rules_page", "Terms and conditions");
        pageTitles.put("get_size_table", "Table of sizes");

        if(pageTitles.containsKey(page)){
            screenName = pageTitles.get(page);
        }

    }
}
