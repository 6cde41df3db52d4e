/*
 * Shows the basket as a list with the total price and per-row quantity and delete controls, and
 * offers a button that continues to order details. On create and after each basket update, the
 * article ids of the basket items go to a MemberItemsDownloader with this activity as its
 * delegate, and a loading dialog appears only when the downloader reports items still to fetch.
 * The itemsReceived callback rebuilds the list adapter from the basket and fills in the total.
 * Deleting a row asks for confirmation, removes the item through the basket, then cleans the
 * basket and requests fresh basket info.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Basket;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDataSourceDelegate;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDownloader;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasketItemsListActivity extends DrawerActivity implements MemberItemsDataSourceDelegate {

    /**
     * Snapshot of the basket items taken by initListView; the row positions used by the delete
     * button and by the quantity spinners index into this array, so it must match what the adapter
     * shows.
     */
    public JSONArray items;
    BasketItemsListAdapter adapter;
    ListView listView;
    /**
     * Last basket message that was displayed, so showMessageIfNeeded does not show the same text
     * again on every update.
     */
    protected String messageShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basket_items_list);

        closeIfBasketIsEmpty = true;
        screenName = "Basket items";
        showBasketBar = false;

        setTitle(R.string.basket);
        // Only starts the item download; the views are filled once itemsReceived fires.
        loadDataIfNeeded();
    }

    @Override
    public void basketUpdated() {
        super.basketUpdated();
        // The message check runs first, then the basket bar timer is stopped and started again,
        // then item data is refreshed for the basket as it now is.
        showMessageIfNeeded();
        stopBasketBarTimer();
        startBasketBarTimer();
        loadDataIfNeeded();
    }

    /**
     * Collects one article id per basket item, in basket order, and passes them to the downloader.
     * A positive return count shows the loading dialog and zero leaves it hidden.
     */
    public void loadDataIfNeeded() {
        // This local array shadows the items field, which only initListView assigns.
        JSONArray items = getBasket().items();
        int count = items.length();
        String [] itemsIds = new String[count];

        try {
            for (int i = 0;i < count;i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("article_oxid");

                itemsIds[i] = id;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            activityCantBeLoaded(getString(R.string.error));
            return;
        }

        MemberItemsDownloader itemsDownloader = new MemberItemsDownloader();
        int itemsToDownload = itemsDownloader.downloadItems(itemsIds, getApi(), this);

        if (itemsToDownload > 0)
            showLoadingDialog();
    }

    /**
     * Rebuilds the list, then writes the total as basketPrice, a space and the currency; for
     * example, "12.50" with currency "EUR" gives "12.50 EUR".
     */
    public void renderViews() {
        initListView();

        Basket basket = getBasket();
        try {
            TextView txtPriceFull = (TextView) findViewById(R.id.txtPriceFull);

            txtPriceFull.setText(basket.basketData.getString("basketPrice") + " " + basket.getCurrency());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hideLoadingDialog();
    }

    /**
     * Reads the basket items into the items field again and builds a new adapter over them, so the
     * rows and the delete positions follow the current basket. An empty basket shows a toast and
     * requests finish().
     */
    public void initListView() {
        items = getBasket().items();

        if (items.length() < 1) {
            Toast.makeText(getBaseContext(), getString(R.string.basket_is_empty), Toast.LENGTH_SHORT).show();
            finish();
        }
        listView = (ListView) findViewById(R.id.listView);
        adapter = new BasketItemsListAdapter(
                this,
                R.layout.basket_items_row,
                items
        );

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Supplies the text view for the basket timer on this screen.
     */
    @Override
    public TextView basketTimer() {
        return (TextView) findViewById(R.id.txtTimeLeft);
    }

    /**
     * The view's tag is the row position string that the adapter set on the close image, for
     * example "2", and it indexes the items field. After confirmation, the removal sends the
     * item's oxid as the basket index.
     */
    public void btnDeleteItemPressed(View view) {
        final String tag = (String) view.getTag();
        final int position = Integer.parseInt(tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.attention).setMessage(R.string.remove_item_confirm);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject item = items.getJSONObject(position);
                    String articleOxid = item.getString("article_oxid");
                    // An item without a variant sends its article id as the variant id.
                    String variantOxid = articleOxid;

                    if (item.has("variant_oxid")) {
                        variantOxid = item.getString("variant_oxid");
                    }
                    String basketIndex = item.getString("oxid");

                    getBasket().removeItem(basketIndex, variantOxid, new APIReceiver() {
                        @Override
                        public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                            // This runs whatever the reply contains: the loading dialog is shown,
                            // the timer is stopped, the basket is cleaned and fresh info is
                            // requested.
                            showLoadingDialog();
                            stopBasketBarTimer();
                            getBasket().cleanBasket();
                            getBasket().updateInfo(true);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens order details without passing any extras.
     */
    public void btnBuyPressed(View view) {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows basketData's showMessage at most once per distinct text. An empty text or the text
     * shown last is skipped, and a missing key is only logged.
     */
    public void showMessageIfNeeded() {
        try {
            String message = getBasket().basketData.getString("showMessage");

            if (message.length() < 1)
                return;

            if (message.equals(messageShown))
                return;

            messageShown = message;

            showInfoMessage(R.string.attention, message, R.string.ok);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegate callback from the downloader once item data is available.
     */
    @Override
    public void itemsReceived() {
        renderViews();
        hideLoadingDialog();
    }

    @Override
    public void itemsNotReceived() {
        activityCantBeLoaded(getString(R.string.error));
    }
}
