/*
 * Lists upcoming sales in a pull-to-refresh list and opens FutureDiscountActivity for a tapped
 * sale. onCreate starts the download through loadDataIfNeeded and then builds the list and
 * adapter. The API answer lands in responseFromApiReceivedSuccess, which stores the sales array
 * and calls dataUpdated to refill the adapter or report an empty list. A sale id passed in
 * EXTRA_OPEN_SALE_ID is held until the first non-empty load and then opened once. Pull-to-refresh
 * runs the same download again.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureDiscountsActivity extends DrawerActivity {
    public static final String EXTRA_OPEN_SALE_ID = "com.GARLENOR.BaltijosDidmena.MemberShop.EXTRA_OPEN_SALE_ID";

    public PullToRefreshListView listView;
    /**
     * Set from the intent and cleared when it is used, so later refreshes do not reopen the sale.
     */
    private String openSaleIdAfterDataLoaded;
    
    /**
     * Null until the first response arrives. The adapter is created with this value and gets the
     * real array later through setElements.
     */
    protected JSONArray sales;
    
    protected FutureDiscountsAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.future_discounts);
        screenName = "Future discounts";

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_OPEN_SALE_ID)) {
            openSaleIdAfterDataLoaded = intent.getStringExtra(EXTRA_OPEN_SALE_ID);
        }
        
        loadDataIfNeeded();
        initListView();
    }

    public void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        ListView actualListView = listView.getRefreshableView();

        // initialize the list view with data
        adapter = new FutureDiscountsAdapter(this, R.layout.discounts_sale_row, sales);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        adapter.width = metrics.widthPixels;
        // Row height follows screen width at a fixed ratio: a screen 1080 pixels wide gives 1080 /
        // 1.8823529 = 573.75, cast down to 573.
        adapter.height = (int)(adapter.width / 1.8823529);
        
        listView.setAdapter(adapter);

        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                try {
                    // Click positions here run one ahead of the sales indices, so position 1 opens
                    // sales entry 0.
                    JSONObject sale = sales.getJSONObject(position - 1);
                    openSale(sale);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });

    }

    private void openSale(JSONObject sale) {
        Intent intent_future_discounts = new Intent(FutureDiscountsActivity.this, FutureDiscountActivity.class);
        intent_future_discounts.putExtra(FutureDiscountActivity.SALE_MESSAGE, sale.toString());
        // Passing the row height lets the detail screen size its header image to match the list
        // cell.
        intent_future_discounts.putExtra(FutureDiscountActivity.IMG_HEIGHT_MESSAGE, adapter.height);
        FutureDiscountsActivity.this.startActivity(intent_future_discounts);
    }

    public void loadDataIfNeeded() {
        // Only the first call downloads; pull-to-refresh calls loadData directly.
        if (sales == null) loadData();
    }

    public void loadData() {
        showLoadingDialog();
        MemberAPI api = getApi();
        api.downloadAsync("categories", "get_upcoming_sales_list", "GET", null, null, this);
    }
    
    public void dataUpdated() {
        // An empty list shows an error dialog whose OK button leaves the screen, and the adapter
        // keeps its previous elements.
        if (sales.length() < 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage(R.string.no_future_sales);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    FutureDiscountsActivity.this.onBackPressed();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            adapter.setElements(sales);
            adapter.notifyDataSetChanged();
            
            if (openSaleIdAfterDataLoaded != null) {
                // The id is cleared before the lookup, so an unknown id is also dropped and not
                // tried again on the next load.
                String saleId = openSaleIdAfterDataLoaded;
                openSaleIdAfterDataLoaded = null;
                JSONObject sale = saleById(saleId);
                if (sale != null) {
                    openSale(sale);
                }
            }
            


        }
    }

    /**
     * Returns the first sale whose sDisId equals saleId. Entries without that key, or that fail to
     * read, are skipped; null is returned when none match.
     */
    public JSONObject saleById(String saleId) {
        JSONObject jsonObject;
        for (int i = 0; i < sales.length(); i++) {
            try {
                jsonObject = sales.getJSONObject(i);
                if (jsonObject.has("sDisId") && saleId.equals(jsonObject.getString("sDisId"))) {
                    return jsonObject;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject jsonObject) {
        // Stops the refresh indicator whether or not the payload parses.
        listView.onRefreshComplete();
        
        try {
            sales = jsonObject.getJSONArray("data");
            dataUpdated();
        } catch (JSONException e) {
            e.printStackTrace();
            // A response without a data array goes to the shared error handler.
            responseFromApiError();
        }
    }
}
