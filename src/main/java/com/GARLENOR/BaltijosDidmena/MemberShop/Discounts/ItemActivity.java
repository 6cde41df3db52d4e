/*
 * Shows one product. It reads the product id, category id and list-row JSON from the launching
 * intent, takes the item JSON from the MemberItemDataSource cache or downloads it, and fills in
 * the title, prices, HTML description, picture, stock status and variant grid. Picking a variant
 * or a quantity updates the stock text, the spinner limit and the price. The buy button adds the
 * chosen variant, or the item itself, to the basket. onCreate must build the spinner adapter and
 * the variant adapter before onResume loads data, because loading calls into both.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Basket;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.ItemCountArrayAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemDataSource;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemDataSourceDelegate;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberWebView;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.BaltijosDidmena.MemberShop.TextActivity;
import com.GARLENOR.ExpandableHeightGridView;
import com.GARLENOR.JSONUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the spinner's selection listener, so the quantity spinner reports its choices back into
 * the quantity field.
 */
public class ItemActivity extends DrawerActivity implements AdapterView.OnItemSelectedListener {

    public static final String OXID_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemActivity.OXID";
    public static final String OXID_CATEGORY_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemActivity.CAT_OXID";
    public static final String ITEM_DATA_FROM_LIST_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemActivity.ITEM_DATA_FROM_LIST_MESSAGE";
    public static final String SHOW_TABLE_OF_SIZES = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemActivity.SHOW_TABLE_OF_SIZES";
    /**
     * Upper bound used for the quantity spinner whenever the derived stock count is zero or
     * negative.
     */
    public static final int DEFAULT_MAX_QUANTITY = 3;
    public static final String RESULT_BASKET_CHANGED = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemActivity.RESULT_BASKET_CHANGED";
    protected String oxid;
    protected JSONObject itemData;
    protected String categoryOxid;

    /**
     * Highest quantity the spinner offers. setMaxQuantity rebuilds the spinner values as
     * 1..maxQuantity.
     */
    protected int maxQuantity = DEFAULT_MAX_QUANTITY;
    /**
     * One-based quantity, kept equal to the spinner position plus one by onItemSelected.
     */
    protected Integer quantity = 1;
    /**
     * JSON of the list row the user tapped. It is only read for the delivery time.
     */
    protected JSONObject itemDataFromList;

    /**
     * Variants in display order, or null when the item has none or the item is not loaded yet.
     */
    protected JSONArray variants;
    /**
     * oxid of the chosen variant, or null while none is chosen. When set, btnBuyPressed sends it
     * to the basket instead of the item's oxid.
     */
    public String variant = null;
    /**
     * Index into variants of the chosen variant, or -1 when none is chosen. The stock and price
     * code check this before touching variants.
     */
    public int variantPosition = -1;

    /**
     * Set by reloadPictures from the oxpics "ZoomPic" flag. It gates btnPicturesPressed.
     */
    protected boolean showZoom = false;

    protected Spinner spinner;
    protected ArrayAdapter<Integer> spinnerArrayAdapter;

    protected ItemVariantsAdapter variantsAdapter;
    protected ExpandableHeightGridView variantsGridView;
    /**
     * Taken from the intent. It only toggles the visibility of the size-table link.
     */
    protected boolean showTableOfSizes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_activity);

        screenName = "Item";

        try {
            final Intent intent = getIntent();
            oxid = intent.getStringExtra(OXID_MESSAGE);
            categoryOxid = intent.getStringExtra(OXID_CATEGORY_MESSAGE);
            showTableOfSizes = intent.getBooleanExtra(SHOW_TABLE_OF_SIZES, false);
            // With no list JSON in the intent, an empty object is used, so later has() checks
            // simply fail instead of needing their own branch.
            if (intent.hasExtra(ITEM_DATA_FROM_LIST_MESSAGE)) {
                itemDataFromList = new JSONObject(intent.getStringExtra(ITEM_DATA_FROM_LIST_MESSAGE));
            } else {
                itemDataFromList = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) findViewById(R.id.textPriceOld);
        // The old-price field is always drawn struck through, and any text set later keeps that
        // style.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        showBasketBar = false;
        // The spinner adapter must exist before any data load, because reloadStatusInfo ends in
        // setMaxQuantity, which fills this adapter.
        initCountSpinner();

        // variants is still null here. The adapter gets the real list later through
        // updateVariants.
        initVariants();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but only the first call fetches data, because itemData stays set
        // afterwards.
        loadDataIfNeeded();
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject result) {
    }

    /**
     * Guards against reloading and re-rendering when the activity returns from the basket, picture
     * or size-table screens.
     */
    public void loadDataIfNeeded() {
        if (itemData == null) {
            loadData();
        }
    }

    public void loadData() {
        // Tries the cache first. Only a miss shows the loading dialog and starts a download.
        itemData = MemberItemDataSource.item(oxid);
        if (itemData == null) {
            showLoadingDialog();
            MemberItemDataSource.downloadItem(oxid, getApi(), new MemberItemDataSourceDelegate() {

                @Override
                public void itemDataReceived(String oxid, JSONObject item) {
                    // Reads the item back from the cache by oxid rather than using the callback's
                    // item argument.
                    itemData = MemberItemDataSource.item(oxid);
                    variants = extractVariants(itemData);
                    reloadDataInView();
                    hideLoadingDialog();
                }

                @Override
                public void itemDataNotReceived(String oxid) {
                    hideLoadingDialog();
                    // On failure itemData stays null, so the next onResume tries the download
                    // again.
                    showServerErrorMessage();
                }
            });
        } else {
            variants = extractVariants(itemData);
            reloadDataInView();
        }
    }

    public void reloadDataInView() {
        if (itemData != null) {
            try {
                // Each getString throws when its key is missing, and the catch at the end then
                // skips everything below, including status, pictures and variants.
                setTitle(Html.fromHtml(itemData.getString("oxtitle")));
                ((TextView) findViewById(R.id.textTitle)).setText(Html.fromHtml(itemData.getString("oxtitle")));
                ((TextView) findViewById(R.id.textDescription)).setText(Html.fromHtml(itemData.getString("oxshortdesc")));
                ((TextView) findViewById(R.id.textPrice)).setText(Html.fromHtml(itemData.getString("oxfprice")));
                ((TextView) findViewById(R.id.textPriceOld)).setText(itemData.has("oxftprice") ? Html.fromHtml(itemData.getString("oxftprice")) : "");
                ((TextView) findViewById(R.id.textSizesTitle)).setText(Html.fromHtml(itemData.getString("variants_title")));

                // The delivery time comes from the list-row JSON, not the item JSON, so it only
                // appears when the caller passed it.
                if (itemDataFromList.has("oxdeltime")) {
                    ((TextView) findViewById(R.id.textDeliveryView)).setText(getText(R.string.product_delivery_time) + ": " + Html.fromHtml(itemDataFromList.getString("oxdeltime")));
                    findViewById(R.id.textDeliveryView).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textDeliveryView).setVisibility(View.GONE);
                }

                String style;
                style = "@font-face {\n" +
                        "    font-family: 'Avenir';\n" +
                        "    src: url('fonts/Avenir-Medium.ttf');\n" +
                        "} *{margin:0; padding:0; font-size:11px;color: #aaaaaa; font-family: 'Avenir-Medium'; } body > div { line-height: 16px; padding-left: 10px; padding-right: 13px;}  h1{color: #000; margin:0; margin-bottom: 10px;}";

                // The same style is appended to the web view's css field on each call, and it is
                // also written inline into the page below.
                MemberWebView webView = ((MemberWebView) findViewById(R.id.webView));
                webView.css += style;
                String pageHtml = "<html>" +
                        "<style>" +
                        style +
                        "</style>" +
                        "<body><div>" +
                        itemData.getString("oxlongdesc") +
                        "</div></body></html>";

                // The asset base URL lets the relative font path in the style resolve against the
                // app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/", pageHtml, "text/html", "utf-8", null);

                if (showTableOfSizes) {
                    findViewById(R.id.textSizeTable).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textSizeTable).setVisibility(View.GONE);
                }

                // Runs before updateVariants, which calls reloadStatusInfo again once the adapter
                // has the current variants.
                reloadStatusInfo();

                reloadPictures();
                updateVariants();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the item or variant data into a status flag, where -1 means unavailable, and a
     * reserved marker. It then sets the sold-out, reserved or stock-count text, shows or hides the
     * buy button, resizes the quantity spinner and refreshes the price.
     */
    public void reloadStatusInfo() {
        int statusFlag = 0;
        boolean isReserved = false;
        int stock = stockCount();

        // Items with "stock_flag" use that scheme: the flag starts at 3, and a chosen variant's
        // own flag overrides the item's flag.
        if (itemData.has("stock_flag")) {
            statusFlag = 3;
            try {
                // fall back to the item's own flag while no variant is selected
                JSONObject currentVariant = (variantPosition > -1) ? currentVariant() : null;
                if ((currentVariant != null) && (currentVariant.has("stock_flag"))) {
                    statusFlag = currentVariant.getInt("stock_flag");
                } else {
                    statusFlag = itemData.getInt("stock_flag");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Example: a flag of -2 becomes -1 (sold out), 0 becomes -1 with isReserved
            // (reserved), and 2 is kept, so the buy button stays visible.
            if (statusFlag < 0) {
                statusFlag = -1;
                isReserved = false;
            } else if (statusFlag == 0) {
                statusFlag = -1;
                isReserved = true;
            }
        } else {
            try {
                // Items without "stock_flag" use "stock_status" directly, where -1 means
                // unavailable, plus a positive "reserved" count to mark a reservation.
                statusFlag = itemData.getInt("stock_status");
                isReserved = itemData.has("reserved") && (itemData.getInt("reserved") > 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sold out or reserved
        if (statusFlag == -1) {
            if (isReserved) {
                ((TextView) findViewById(R.id.textSoldOut)).setText(getText(R.string.item_reserved));
            } else {
                ((TextView) findViewById(R.id.textSoldOut)).setText(getText(R.string.item_sold_out));
            }
            findViewById(R.id.additionalTexts).setVisibility(View.VISIBLE);
            findViewById(R.id.textSoldOut).setVisibility(View.VISIBLE);
            findViewById(R.id.viewFoBuyButton).setVisibility(View.GONE);
        } else if (stock > 0) {
            ((TextView) findViewById(R.id.textSoldOut)).setText(String.format(getString(R.string.stock_count_in_list), stock));
            findViewById(R.id.additionalTexts).setVisibility(View.VISIBLE);
            findViewById(R.id.textSoldOut).setVisibility(View.VISIBLE);
            findViewById(R.id.viewFoBuyButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.additionalTexts).setVisibility(View.GONE);
            findViewById(R.id.textSoldOut).setVisibility(View.GONE);
            findViewById(R.id.viewFoBuyButton).setVisibility(View.VISIBLE);
        }

        // An unknown or zero stock still allows buying up to DEFAULT_MAX_QUANTITY. Example: a
        // stock of 0 gives a spinner of 1..3.
        if (stock <= 0) {
            stock = DEFAULT_MAX_QUANTITY;
        }

        setMaxQuantity(stock);

        reloadPriceInfo();
    }

    /**
     * Shows the item's formatted price. When a variant is chosen, the number is replaced by the
     * variant's "price" and the item price's second space-separated token is kept as the suffix.
     */
    public void reloadPriceInfo() {
        TextView priceView = ((TextView) findViewById(R.id.textPrice));
        String price = "";
        try {
            price = itemData.getString("oxfprice");
            if (variant != null) {
                // Example: an item price "12.00 X" and a variant price "9.50" give "9.50 X".
                String currency = price.split(" ")[1];
                JSONObject variantObject = currentVariant();
                price = variantObject.getString("price") + " " + currency;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        priceView.setText(Html.fromHtml(price));
        try {
            // Each extra figure takes the first token of price. Example: "10.00" gives 10.00 /
            // 3.4528 ≈ 2.90 here, or 10.00 × 3.4528 ≈ 34.53 in the block below. A parse failure
            // skips only its own figure.
            if (shouldAddEuros()) {
                String[] split = price.split(" ");
                double value = Double.parseDouble(split[0]) / 3.4528;
                priceView.setText(priceView.getText() + " / " + String.format("%.2f", value) + " \u20ac");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (shouldAddLitas()) {
                String[] split = price.split(" ");
                double value = Double.parseDouble(split[0]) * 3.4528;
                priceView.setText(priceView.getText() + " / " + String.format("%.2f", value) + " Lt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stock count used for both the stock text and the spinner limit. A chosen
     * variant's "stock_flag" from 1 to 3 counts as the stock itself. Otherwise the variant's
     * "stock_count" is used, then the item's "stock_count", then 0.
     */
    public int stockCount() {
        try {
            if (variantPosition > -1) {
                JSONObject currentVariant = variants.getJSONObject(variantPosition);

                if (currentVariant.has("stock_flag")) {
                    int stockFlag = currentVariant.getInt("stock_flag");
                    // Example: a flag of 2 returns 2. A flag of 5 falls through to "stock_count".
                    if ((stockFlag > 0) && (stockFlag < 4)) {
                        return stockFlag;
                    }
                }

                if (currentVariant.has("stock_count")) {
                    return currentVariant.getInt("stock_count");
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            if (itemData.has("stock_count")) {
                return itemData.getInt("stock_count");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void btnTableOfSizesPressed(View view) {
        openTableOfSizes();
    }

    /**
     * Opens the generic text screen on the products/get_size_table page, passing this item's oxid
     * and category id as query parameters.
     */
    public void openTableOfSizes() {
        final Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra(TextActivity.CONTROLLER_MESSAGE, "products");
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_size_table");
        intent.putExtra(TextActivity.TITLE_MESSAGE, getString(R.string.table_of_sizes));
        intent.putExtra(TextActivity.DRAWER_DISABLE_MESSAGE, false);
        HashMap<String, String> params = new HashMap<>();
        params.put("oxid", oxid);
        params.put("cnid", categoryOxid);
        intent.putExtra(TextActivity.GET_PARAMS_MESSAGE, params);
        startActivity(intent);
    }

    public void initCountSpinner() {
        ArrayList<Integer> spinnerValues = new ArrayList<>();

        // Starts with an empty value list. setMaxQuantity fills it once stock is known.
        spinner = (Spinner) findViewById(R.id.quantitySelectSpinner);

        // Initializing a new ArrayAdapter
        spinnerArrayAdapter = new ItemCountArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerValues);

        // Specify the layout to use when the list of choices appears
        spinnerArrayAdapter.setDropDownViewResource(R.layout.quantity_spinner_item);

        // Setting the ArrayAdapter data on the Spinner
        spinner.setAdapter(spinnerArrayAdapter);
        // Registers this activity, so each selection updates quantity.
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Rebuilds the spinner values as 1..newMaxQuantityValue and keeps the current quantity
     * selected when it still fits.
     */
    public void setMaxQuantity(int newMaxQuantityValue) {
        maxQuantity = newMaxQuantityValue;

        spinnerArrayAdapter.clear();
        for (int i = 1; i <= maxQuantity; i++) {
            spinnerArrayAdapter.add(i);
        }

        int index;
        // Example: with quantity 3 and a new maximum of 2, index 0 is selected, and the listener
        // then resets quantity to 1.
        if (quantity <= maxQuantity) {
            index = quantity - 1;
        } else {
            index = 0;
        }

        // Only moves the selection when it differs, which avoids a needless listener call.
        if (spinner.getSelectedItemPosition() != index) {
            spinner.setSelection(index, true);
        }
    }

    // spinner events
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        quantity = pos + 1;
    }

    /**
     * Leaves quantity unchanged when the spinner reports no selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    // MARK: - Variants
    public static JSONArray extractVariants(JSONObject item) {
        // Returns the "variants" object as an array ordered through JSONUtils by "oxapp_order". It
        // returns null when the item is null or has no such object, and callers read null as "no
        // variants".
        try {
            return JSONUtils.getOrderedArray(item.getJSONObject("variants"), "oxapp_order", "key");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void initVariants() {
        variantsGridView = (ExpandableHeightGridView) findViewById(R.id.variantsGridView);

        // The adapter is created while variants is still null. updateVariants later hands it the
        // loaded list.
        variantsAdapter = new ItemVariantsAdapter(this, R.layout.item_variant_cell, variants);
        variantsGridView.setAdapter(variantsAdapter);
        variantsGridView.setExpanded(true);

        // Kept so the anonymous click listener can call back into this activity.
        final ItemActivity activity = this;
        variantsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final JSONObject variant = ((JSONObject) parent.getItemAtPosition(position));

                Log.v("Variant selected", variant.toString());

                try {
                    // The grid position is stored as variantPosition, so the grid must show
                    // variants in the same order as the variants array for currentVariant to find
                    // the clicked one.
                    activity.variantSelected(variant.getString("oxid"), position);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A variant without "oxid" is not selected, and the user only sees a short
                    // toast.
                    Toast.makeText(ItemActivity.this.getBaseContext(), getString(R.string.error_selecting_variant), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    protected void updateVariants() {
        // Passes the current variants to the adapter, then redraws status, because the variant
        // list may change what is in stock.
        variantsAdapter.setElements(variants);
        variantsAdapter.notifyDataSetChanged();

        reloadStatusInfo();
    }

    /**
     * Records the chosen variant and highlights its cell before reloading status, because
     * reloadStatusInfo and stockCount read variantPosition.
     */
    public void variantSelected(String oxid, int position) {
        this.variant = oxid;
        this.variantPosition = position;
        variantsAdapter.positionToHighlight = position;
        variantsAdapter.notifyDataSetChanged();

        reloadStatusInfo();

        try {
            // The old price comes from the variant's "old_price", and it is blanked when the
            // variant has none, so an item-level old price is not shown next to a variant price.
            final JSONObject variant = currentVariant();

            ((TextView) findViewById(R.id.textPriceOld)).setText(variant.has("old_price") ? Html.fromHtml(variant.getString("old_price")) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reloadPriceInfo();
    }

    /**
     * Throws JSONException when variantPosition is outside the variants array.
     */
    protected JSONObject currentVariant() throws JSONException {
        return variants.getJSONObject(variantPosition);
    }

    private void reloadPictures() {
        try {
            // Loads the main picture from the "ActPic" URL in "oxpics" with Picasso.
            JSONObject itemPictures = itemData.getJSONObject("oxpics");
            ImageView imageView = (ImageView) findViewById(R.id.imageView);

            Picasso.with(this).load(itemPictures.getString("ActPic")).into(imageView);

            final JSONObject oxpics = itemData.getJSONObject("oxpics");
            showZoom = (oxpics.has("ZoomPic")) && (oxpics.getBoolean("ZoomPic"));
            // INVISIBLE rather than GONE, so the zoom icon keeps its space in the layout.
            findViewById(R.id.zoomImageView).setVisibility(showZoom ? View.VISIBLE : View.INVISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void btnPicturesPressed(View view) {
        // Only opens the picture screen when reloadPictures found a true "ZoomPic" flag, and
        // passes the whole "oxpics" object to it as a string.
        if (showZoom) {
            try {
                final Intent intent = new Intent(this, ItemPicturesActivity.class);
                intent.putExtra(ItemPicturesActivity.IMAGES_MESSAGE, itemData.getJSONObject("oxpics").toString());
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void btnBuyPressed(View view) {
        if (quantity < 1) {
            showErrorMessage(R.string.product_please_select_quantity);
            return;
        }

        // An item that has variants cannot be added until one is chosen. An item without variants
        // is added by its own oxid.
        if ((variants != null) && (variants.length() > 0)) {
            if (variant == null) {
                showErrorMessage(R.string.product_please_select_variant);
                return;
            }
        }

        final String currentOxid = (variant != null) ? variant : oxid;
        showLoadingDialog();

        final Basket basket = getBasket();
        // The loading dialog stays up until the basket callback below hides it, whatever the
        // outcome.
        basket.addItem(currentOxid, quantity, categoryOxid, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                // A response without "status" stays at 0 and goes to the generic error handler.
                int status = 0;
                try {
                    status = jObject.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hideLoadingDialog();

                switch (status) {
                    // Status 100 means the item was added. The basket info is refreshed and the
                    // screen returns RESULT_OK with RESULT_BASKET_CHANGED set, so the caller knows
                    // to refresh.
                    case 100: {
                        basket.updateInfo(true);
                        final Intent intent = new Intent();
                        intent.putExtra(RESULT_BASKET_CHANGED, "1");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    }
                    // 401 is shown as out of stock, and 402 and 403 as not buyable. Every other
                    // status goes to responseFromApiError.
                    case 401:
                        showErrorMessage(R.string.product_out_of_stock);
                        break;
                    case 402:
                    case 403:
                        showErrorMessage(R.string.product_not_buyable);
                        break;
                    default:
                        responseFromApiError();
                }
            }
        });
    }

    /**
     * Shows a modal error with a title and one OK button whose handler does nothing, so OK only
     * closes the dialog.
     */
    protected void showErrorMessage(int message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.error)
                .setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
