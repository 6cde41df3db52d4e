package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.GCM.GCMHelper;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity;
import com.GARLENOR.GlobalConfig;
import com.crashlytics.android.Crashlytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists sales from apiEndpoint, with an optional top TTS row. It supports pull-to-refresh and
 * updates countdowns on visible rows every second. It can open a requested sale once the data
 * arrives.
 */
public class DiscountsActivity extends DrawerActivity implements APIReceiver{

    /*
     * Parameters received via INTENT
     */
    public final static String EXTRA_API_ENDPOINT = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsActivity.EXTRA_API_ENDPOINT";
    /**
     * Boolean extra; false skips the get_top_tts request entirely.
     */
    public final static String EXTRA_LOAD_TOP_TTS = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsActivity.EXTRA_LOAD_TOP_TTS";
    /**
     * Id of the sale to open as soon as the sales list has loaded.
     */
    public final static String EXTRA_OPEN_SALE = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsActivity.EXTRA_OPEN_SALE";
    /**
     * Read only when EXTRA_OPEN_SALE is present, and searched only among that sale's subsales.
     */
    public final static String EXTRA_OPEN_SALE_TARGET = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsActivity.EXTRA_OPEN_SALE_TARGET";

    /* 
     * Utility variables
     */

    // Main UI
    public PullToRefreshListView listView;

    // Data
    protected JSONArray sales;
    /**
     * Stays null until the get_top_tts response arrives.
     */
    protected String topTTS = null;
    // Sale which will be navigated to after data load
    protected String openSaleIdAfterLoad;
    protected String openSaleTargetIdAfterLoad;

    // Adapter for list view
    protected DiscountsAdapter adapter = null;

    /**
     * MAIN API ENDPOINT NAME
     */
    protected String apiEndpoint = "get_sales_list";

    protected boolean loadTopTTS = true;

    // Sale countdown timers
    ScheduledFuture<?> periodicFuture;
    /**
     * A new executor is created on every startTimer; onPause shuts it down.
     */
    ScheduledThreadPoolExecutor timerThreadPoolExecutor;
    Runnable timersUpdateTask;


    /*
     * Functions
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.discounts_loyout);
        // Set after super.onCreate; subclasses set theirs after calling this method, so their
        // values win.
        screenName = "Categories";
        doubleBack = true;


        //Initialize views
        initListView();

        // On create for PUSH NOTIFICATIONS
        GCMHelper.getInstance(this).onCreate();
        

        // Process the INTENT
        Intent intent = getIntent();

        // Basics
        if(intent.hasExtra(EXTRA_API_ENDPOINT))
            apiEndpoint = intent.getStringExtra(EXTRA_API_ENDPOINT);

        if(intent.hasExtra(EXTRA_LOAD_TOP_TTS))
            loadTopTTS = intent.getBooleanExtra(EXTRA_LOAD_TOP_TTS, loadTopTTS);

        // Open sale after load data finish
        if(intent.hasExtra(EXTRA_OPEN_SALE)){
            openSaleIdAfterLoad = intent.getStringExtra(EXTRA_OPEN_SALE);

            // Target subsale
            if(intent.hasExtra(EXTRA_OPEN_SALE_TARGET))
                openSaleTargetIdAfterLoad = intent.getStringExtra(EXTRA_OPEN_SALE_TARGET);
        }

    }


    @Override
    public void onResume(){
        super.onResume();

        // Downloads only when nothing is loaded yet or the global refresh flag is set.
        loadDataIfNeeded();

        // Timer updates
        startTimer();
        
        // Remove app badge
        ShortcutBadger.applyCount(this, 0);
        
    }
    
    @Override
    public void onPause(){
        super.onPause();
        
        stopTimer();
    }

    /**
     * Initialize list view
     */
    public void initListView(){
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        ListView actualListView = listView.getRefreshableView();

        // Create adapter and setup images
        adapter = new DiscountsAdapter(this, R.layout.discounts_sale_row, sales);
        adapter.ttsRowViewResource = R.layout.discounts_tts_row;
        adapter.ttsWebViewClient = new WebViewClient(){

            // Returning true stops the WebView from loading the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("No load", "override");
                return openInnerUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String url) {
                // A link that failed to load is still routed into the app if it matches; the
                // result is ignored.
                Log.e("No load", description);
                openInnerUrl(url);
            }
        };

        // Image size
        TypedValue value = new TypedValue () ;
        // Rows keep this width/height ratio. For example, a 1080 px wide screen with ratio 2.0
        // gives 540 px rows.
        getResources().getValue(R.dimen.sales_list_image_ratio, value, true);
        float ratio = value.getFloat();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        adapter.width = metrics.widthPixels;
        adapter.height = (int) (adapter.width / ratio);


        listView.setAdapter(adapter);

        // The listener goes on the inner ListView because the pull-to-refresh wrapper adds its own
        // header row.
        actualListView.setOnItemClickListener(saleClickedListener);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                loadData();
            }
        });
    }

    /*
     * LIST VIEW ACTIONS
     */
    protected AdapterView.OnItemClickListener saleClickedListener = new AdapterView.OnItemClickListener() {
        // Position 0 is the pull-to-refresh header, and a shown TTS row takes the next one. With
        // TTS shown, tapping position 2 gives sale index 0.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Compensate for the fact that position 0 is 1
            position--;
            // If TTS is shown, extra element on top
            if(adapter.showTTS())
                position--;

            // Tapping the header or TTS row gives a negative index; getJSONObject then throws, and
            // the tap is ignored here.
            try {

                JSONObject sale = sales.getJSONObject(position);

                openSale(sale);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Opens given sale.
     * Sale may have more subsales, to which user will be navigated.
     * Otherwise, navigates to item list
     * @param sale JSONObject of sale to be opened
     */
    protected void openSale(JSONObject sale) {
        // Logged-out users go to login, and any pending deep link is kept.
        if (!isLoggedIn()) {
            openLoginActivity();
            return;
        }

        // Cleared so that a later reload does not reopen the same sale.
        openSaleIdAfterLoad = null;
        openSaleTargetIdAfterLoad = null;


        JSONArray subCategories = null;
        String title = "";
        String categoryOxid = null;
        boolean showTableOfSizes = false;
        Object filter = null;
        try {
            subCategories = subSales(sale);
            title = Html.fromHtml(sale.getString("sTitle")).toString();
            if (sale.has("rootCat"))
                categoryOxid = sale.getString("rootCat");
            // When both keys are present, sOxid overrides rootCat.
            if (sale.has("sOxid"))
                categoryOxid = sale.getString("sOxid");
            // The size table is shown if either flag equals 1.
            if (sale.has("oxnfqshowcustomlinks"))
                showTableOfSizes |= sale.getInt("oxnfqshowcustomlinks") == 1;
            if (sale.has("nfqshowstandardsizetable"))
                showTableOfSizes |= sale.getInt("nfqshowstandardsizetable") == 1;
            if (sale.has("filter"))
                filter = sale.get("filter");
            // An empty filter list is sent as an array; use an empty object instead
            if (filter instanceof JSONArray)
                filter = new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent;
        // Another category activity
        if (subCategories != null && subCategories.length() > 0) {
            intent = new Intent(this, DiscountsCategoriesActivity.class);
            intent.putExtra(DiscountsCategoriesActivity.TITLE_MESSAGE, title);
            intent.putExtra(DiscountsCategoriesActivity.SALE_MESSAGE, sale.toString());
            intent.putExtra(DiscountsCategoriesActivity.SUBCATS_MESSAGE, subCategories.toString());
            intent.putExtra(DiscountsCategoriesActivity.IMG_HEIGHT_MESSAGE, adapter.height);
            startActivity(intent);
        } else {

            intent = new Intent(this, ItemsListActivity.class);
            intent.putExtra(ItemsListActivity.TITLE_MESSAGE, title);
            intent.putExtra(ItemsListActivity.OXID_MESSAGE, categoryOxid);
            intent.putExtra(ItemsListActivity.SHOW_TABLE_OF_SIZES, showTableOfSizes);

            // An empty string is sent when the sale has no filter.
            String filtersMessage = filter != null ? filter.toString() : "";
            intent.putExtra(ItemsListActivity.FILTERS_MESSAGE, filtersMessage);
            startActivity(intent);

        }


    }

    /**
     * Process inner url and navigate to another activity if needed.
     * @param url url string to be processed
     * @return Whether this url has been processed here. Otherwise, it might have to loaded to the webview or opened via some other intent
     */
    protected boolean openInnerUrl(String url){
        String[] parts;
        Uri uri;
        // Uri.parse throws on a null url; false reports the link as not handled.
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return false;
        }

        // Checked before the path, so while logged out every parsable link counts as handled.
        if(!isLoggedIn()){
            openLoginActivity();
            return true;
        }

        // Mail and telephone links have no path, so they are left for another handler.
        if(uri.getEncodedPath() == null)
            return false;

        // category/{id}
        parts = uri.getEncodedPath().split("/");
        // The encoded path starts with "/", so parts[0] is empty: "/category/42" splits to ["",
        // "category", "42"].
        if(parts.length < 2)
            return false;

        Intent intent;

        // Sale
        if(parts[1].equals("category")){
            String saleId = parts[2];

            // Find sale with this ID
            JSONObject sale = findSale(saleId, sales);
            if(sale == null){
                Log.e("Discounts", "Sale not found: "+saleId);
                return false;
            }

            // Open sale
            openSale(sale);
            return true;
        }

        // Item details
        else if(parts[1].equals("item")){
            // Path form: item/{itemOxid}/{saleId}.
            String itemOxid = parts[2], saleId = parts[3];
            openItem(itemOxid, saleId);
            return true;
        } else if(parts[1].equals("occasional")){
            // Opens the same list screen on the occasional-sales endpoint, without the TTS row.
            intent = new Intent(this, DiscountSalesActivity.class);
            intent.putExtra(DiscountSalesActivity.EXTRA_API_ENDPOINT, "get_occasional_sales_list");
            intent.putExtra(DiscountSalesActivity.EXTRA_LOAD_TOP_TTS, false);
            startActivity(intent);
            return true;
        } else if(parts[1].equals("tts")){
            HashMap<String, String> getParams = new HashMap<>();
            getParams.put("id", parts[2]);
            intent = new Intent(this, TextActivity.class);
            intent.putExtra(TextActivity.PAGE_MESSAGE, "get_shipping_page");
            intent.putExtra(TextActivity.TITLE_MESSAGE, getString(R.string.shipping));
            intent.putExtra(TextActivity.GET_PARAMS_MESSAGE, getParams);
            startActivity(intent);
            return true;
        } else if(parts[1].equals("future") && parts.length == 2){

            intent = new Intent(this, FutureDiscountsActivity.class);
            startActivity(intent);
            return true;

        } else if(parts[1].equals("future") && parts.length == 3){

            intent = new Intent(this, FutureDiscountActivity.class);
            intent.putExtra(FutureDiscountActivity.IMG_HEIGHT_MESSAGE, adapter.height);
            intent.putExtra(FutureDiscountActivity.SALE_OXID_MESSAGE, parts[2]);
            startActivity(intent);

            return true;

        }


        // Unknown routes are left for the WebView or another handler.
        return false;
    }

    /**
     * Open item given item and SALE(category) id
     * @param itemOxid oxid of item
     * @param saleId sale id or category id of which item will be opened
     */
    protected void openItem(String itemOxid, String saleId) {
        // The sale must exist in the currently loaded list; otherwise nothing opens.
        JSONObject sale = findSale(saleId, sales);
        if(sale == null){
            Log.e("Discounts", "Sale not found: " + saleId);
            return;
        }

        boolean showTableOfSizes;

        try {
            // The item screen receives "{}" as its list data.
            JSONObject item = new JSONObject(); // Empty JSON

            // A missing key counts as not "1". The second key is read only when the first is
            // not "1".
            showTableOfSizes = sale.has("oxnfqshowcustomlinks") && sale.getString("oxnfqshowcustomlinks").equals("1")
                    || sale.has("nfqshowstandardsizetable") && sale.getString("nfqshowstandardsizetable").equals("1");


            Intent intent = new Intent(this, ItemActivity.class);
            intent.putExtra(ItemActivity.OXID_MESSAGE, itemOxid);

            intent.putExtra(ItemActivity.OXID_CATEGORY_MESSAGE, saleId);

            intent.putExtra(ItemActivity.SHOW_TABLE_OF_SIZES, showTableOfSizes);
            intent.putExtra(ItemActivity.ITEM_DATA_FROM_LIST_MESSAGE, item.toString());
            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * UTILITY METHODS
     */

    /**
     * Find in which submenu sale with given id is
     * Try recursion, call for particular sale
     * @param saleId sale id
     * @param sales List of sales to search in
     * @return matching sale, or null if none is found
     */
    protected JSONObject findSale(String saleId, JSONArray sales){
        // Also ends recursion into sales that have no subsales array.
        if(sales == null)
            return null;

        int salesCount = sales.length();
        JSONObject sale;
        JSONArray subSales;
        for(int i = 0; i < salesCount; i++){
            try {
                // The assignment in the first operand always runs, since || evaluates left to
                // right. A sale matches on sDisId, sOxid or rootCat.
                if((sale = sales.getJSONObject(i)).has("sDisId") && saleId.equals(sale.getString("sDisId"))
                        // Also try with sOxid
                        || sale.has("sOxid") && saleId.equals(sale.getString("sOxid")) || sale.has("rootCat") && saleId.equals(sale.getString("rootCat")))
                    return sale;

                // Depth-first: a sale is checked before its subsales, so the first match in list
                // order wins.
                if((subSales = subSales(sale)) != null && subSales.length() > 0){
                    if((sale = findSale(saleId, subSales)) != null)
                        return sale;
                }
            } catch (JSONException e) {
                // A malformed entry is skipped and the search continues with the next one.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Read subsales from sale
     * @param sale JSON object of sale to process
     * @return JSONArray of subsales
     */
    protected JSONArray subSales(JSONObject sale){
        // subCats takes precedence over aSubCats; null when neither key exists.
        JSONArray subSales = null;

        try{
            if(sale.has("subCats"))
                subSales = sale.getJSONArray("subCats");
            else if(sale.has("aSubCats"))
                subSales = sale.getJSONArray("aSubCats");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return subSales;
    }

    /**
     * Load data if not loaded yet or a refresh has been requested
     */
    public void loadDataIfNeeded(){
        // The flag is cleared before loading, so each request triggers exactly one reload.
        if(sales == null || GlobalConfig.shouldRefreshDiscountsSales){
            // Clear flag
            GlobalConfig.shouldRefreshDiscountsSales = false;

            loadData();
        }
    }

    /**
     * Show loading dialog and initiate loading data
     */
    public void loadData(){
        showLoadingDialog();
        MemberAPI api = getApi();
        // Main content fetching
        api.downloadAsync("categories", apiEndpoint, "GET", null, null, this);

        // TTS Fetching
        if(loadTopTTS){
            // The two requests finish in either order. If sales load later, their dataUpdated call
            // picks up topTTS.
            api.downloadAsync("Users", "get_top_tts", "GET", null, null, new APIReceiver() {
                @Override
                public void responseFromApiReceived(JSONObject result, Map<String, String> info) {
                    try {
                        topTTS = result.getJSONObject("data").getString("text");

                        // Update sales if loaded
                        if(sales != null){
                            // Passes false so that a TTS arrival never triggers the pending sale
                            // navigation.
                            dataUpdated(false);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Update and refresh current data
     * @param openSaleIfNeeded Whether to check if some navigation set up, and navigate
     */
    public void dataUpdated(boolean openSaleIfNeeded){
        adapter.setElements(sales);
        adapter.setTTS(topTTS);
        adapter.notifyDataSetChanged();

        // Open sale
        if(openSaleIfNeeded && openSaleIdAfterLoad != null){
            String saleId = openSaleIdAfterLoad, subSaleId = openSaleTargetIdAfterLoad;
            JSONObject sale = findSale(saleId, sales);
            if(sale != null){
                // If sub sale is selected, open it as well
                if(subSaleId != null){
                    // The target is looked up only inside the parent sale's subsales.
                    JSONObject subSale = findSale(subSaleId, subSales(sale));
                    if(subSale != null){
                        // Copy the parent sale image to the subsale
                        try {
                            // Writes into the object held in sales. If the parent has no mob_img,
                            // the error is logged and the subsale still opens.
                            subSale.put("mob_img", sale.getString("mob_img"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        openSale(subSale);
                        // Prevents the parent from opening as well. If the subsale is not found,
                        // execution falls through and opens the parent.
                        return;
                    }
                }
                openSale(sale);
            }
        }
    }

    /*
     * OVERRIDDEN METHODS
     */

    /**
     * API callback - data loaded
     */
    @Override
    public void responseFromApiReceivedSuccess(JSONObject result) {
        // Called before parsing, so the refresh indicator stops even if the data is malformed.
        listView.onRefreshComplete();

        // Read sales
        try {
            sales = result.getJSONArray("data");
            dataUpdated(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOGIN){
                loadData();
        }
    }


    /*
     * For sale countdowns
     */
    public void startTimer(){
        // Utility timer task
        timersUpdateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    ListView actualListView = listView.getRefreshableView();
                    final int count = actualListView.getChildCount();
                    final int firstVisibleItemIndex = actualListView.getFirstVisiblePosition();
                    if (count > 2) {

                        for (int i = 0; i < count; i++) {
                            View v = actualListView.getChildAt(i);
                            // Only process sale rows
                            if (v.getTag() == null || v.getTag().getClass() != DiscountsAdapter.ViewHolder.class)
                                continue;


                            final DiscountsAdapter.ViewHolder viewHolder = (DiscountsAdapter.ViewHolder) v.getTag();

                            
                            // Transform position, accounting for the TTS view
                            final JSONObject item = (JSONObject) adapter.getItem( (adapter.showTTS() ? -1 : 0) + (firstVisibleItemIndex+i-1));

                            // Update time from UI Thread
                            final String timeLeft = renderTimeLeftString(item.getString("oxactiveto"));
                            DiscountsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.counter.setText(timeLeft);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Catching everything keeps the app alive, because the task runs on the UI
                    // thread, where an uncaught exception crashes it.
                    e.printStackTrace();
                }
            }
        };

        // and the executor
        timerThreadPoolExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(2);
        // Run each second, on the UI thread, which alone may read the list's views and adapter
        periodicFuture = timerThreadPoolExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(timersUpdateTask);
            }
        }, 1, 1, TimeUnit.SECONDS);

    }
    
    public void stopTimer(){
        // shutdownNow cancels the periodic task; onResume builds a new executor.
        timerThreadPoolExecutor.shutdownNow();
    }

    /**
     * Create a string representation of object with given time period left
     * @param futureDateString describes the future date, so the time difference can be calculated
     * @return For example, "3 d 12:33:09"
     */
    public String renderTimeLeftString(String futureDateString){
        Calendar futureDate = Calendar.getInstance(), today = Calendar.getInstance();
        // Parse date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            futureDate.setTime(sdf.parse(futureDateString));
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparsable dates are shown as zero time left.
            return "00:00:00";
        }
        
        String result = "";
        // Truncated to whole seconds. A date already past counts as zero time left.
        long secondsTotal = Math.max(0, (futureDate.getTimeInMillis() - today.getTimeInMillis()) / 1000);

        long
                days = secondsTotal / (24*60*60);
        // Example: 304389 s gives 3 days (259200), then 12 h from 45189, 33 min from 1989, and 9
        // s, so "3 d 12:33:09".
        secondsTotal -= days*24*60*60;
        long
                hours = secondsTotal / (60*60);
                secondsTotal -= (hours)*60*60;
        long
                minutes = secondsTotal / 60;
                secondsTotal -= minutes*60;
        long
                seconds = secondsTotal;

        // The day part is omitted when less than one full day remains.
        if(days > 0){
            result = result + "" + days + " " + getString(R.string.day_short) + " ";
        }

        // Format time
        result = result + "" +(hours > 9 ? hours : "0"+hours) + ":" + (minutes > 9 ? minutes : "0"+minutes) + ":" + (seconds > 9 ? seconds : "0"+seconds);

        return result;
    }
}
