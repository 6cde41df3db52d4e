/*
 * Shows one level of a sale's category tree: the sale image and express badge on top, with the
 * subcategory names listed below. The title, sale and subcategory JSON arrive as string Intent
 * extras along with the image height, and onCreate parses them. Tapping a row either opens another
 * instance of this activity for the next level down, passing on the same sale and height, or opens
 * ItemsListActivity with the category's id, filter and size-table flag when the category has no
 * subcategories. Each level serializes its JSON back to strings for the next Intent.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current class responsible for showing subcategory list and proceeding to subcategory or product activities.
 */
public class DiscountsCategoriesActivity extends DrawerActivity {

    /*
    PUBLIC STATIC VARIABLES
    */
    public static final String TITLE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsCategoriesActivity.TITLE";
    /**
     * Keys for the Intent extras this activity reads in onCreate and writes when it opens a deeper
     * level.
     */
    public static final String SUBCATS_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsCategoriesActivity.SUBCATS";
    public static final String SALE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsCategoriesActivity.SALE";
    public static final String IMG_HEIGHT_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.DiscountsCategoriesActivity.IMG_HEIGHT";

    /*
    PROTECTED AND PRIVATE VARIABLES
     */
    protected DiscountsCategoriesAdapter adapter = null;
    /**
     * The same array backs the adapter, so the clicked row position indexes it directly.
     */
    protected JSONArray subCategories;
    protected JSONObject sale;
    protected int imageHeight;

    /**
     * UI
     */
    public ListView listView;

    /*
    OVERRIDDEN METHODS AND ON CLICK METHODS
     */

    /**
     * Initialises required variables and listeners.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discounts_categories);

        screenName = "Subcategories";

        Intent intent = getIntent();
        setTitle(intent.getStringExtra(DiscountsCategoriesActivity.TITLE_MESSAGE));

        ImageView image = (ImageView)findViewById(R.id.imageView);
        View viewExpress = findViewById(R.id.viewExpress);

        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        // The height is applied in pixels, with 170 used when the extra is absent, and the value
        // is passed on unchanged to deeper levels.
        imageHeight = intent.getIntExtra(DiscountsCategoriesActivity.IMG_HEIGHT_MESSAGE, 170);
        layoutParams.height = imageHeight;
        image.setLayoutParams(layoutParams);

        try {
            // If parsing fails, the field stays null. A null subCategories gives the adapter zero
            // rows, so the list is empty and no click can reach it.
            subCategories = new JSONArray(intent.getStringExtra(DiscountsCategoriesActivity.SUBCATS_MESSAGE));
            sale = new JSONObject(intent.getStringExtra(DiscountsCategoriesActivity.SALE_MESSAGE));

            Picasso.with(this).load(sale.getString("mob_img")).into(image);

            // Same rule as the sale rows: the badge is visible only when the key is present and
            // equals 1.
            int expressVisibility = sale.has("nfqexpressdelivery") && sale.getInt("nfqexpressdelivery") == 1 ? View.VISIBLE : View.GONE;
            viewExpress.setVisibility(expressVisibility);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        listView = (ListView)findViewById(R.id.listView);
        adapter = new DiscountsCategoriesAdapter(this, R.layout.discounts_category_row, subCategories);

        // Kept because this, inside the anonymous listener, refers to the listener rather than the
        // activity.
        final Activity activity = this;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // These defaults remain when a lookup throws partway through. For example, a
                // category without sOxid leaves categoryOxid null, and with subSubCategories still
                // null the tap goes to the items list.
                JSONArray subSubCategories = null;
                Object filter = null;
                String title = "";
                String categoryOxid = null;
                boolean showTableOfSizes = false;

                try {
                    JSONObject categoryInfo = DiscountsCategoriesActivity.this.subCategories.getJSONObject(position);
                    subSubCategories = categoryInfo.has("aSubCats") ? categoryInfo.getJSONArray("aSubCats") : null;
                    title = Html.fromHtml(categoryInfo.getString("sTitle")).toString();
                    categoryOxid = categoryInfo.getString("sOxid");

                    // Each flag is read from the category when the category has it. With |=,
                    // either flag equal to 1 enables the size table.
                    if (categoryInfo.has("oxnfqshowcustomlinks")) {
                        showTableOfSizes |= categoryInfo.getInt("oxnfqshowcustomlinks") == 1;
                    }
                    if (categoryInfo.has("nfqshowstandardsizetable")) {
                        showTableOfSizes |= categoryInfo.getInt("nfqshowstandardsizetable") == 1;
                    }

                    // An empty filter may arrive as an array; treat it as an empty object
                    filter = categoryInfo.get("filter");
                    if (filter instanceof JSONArray) {
                        filter = new JSONObject();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A present but empty aSubCats counts as a leaf, so it opens the items list rather
                // than an empty level.
                if (subSubCategories != null && subSubCategories.length() > 0) {

                    Intent intent = new Intent(activity, DiscountsCategoriesActivity.class);
                    intent.putExtra(TITLE_MESSAGE, title);
                    intent.putExtra(SALE_MESSAGE, sale.toString());
                    intent.putExtra(SUBCATS_MESSAGE, subSubCategories.toString());
                    intent.putExtra(IMG_HEIGHT_MESSAGE, imageHeight);
                    startActivity(intent);
                } else {

                    Intent intent = new Intent(activity, ItemsListActivity.class);
                    intent.putExtra(ItemsListActivity.TITLE_MESSAGE, title);
                    intent.putExtra(ItemsListActivity.OXID_MESSAGE, categoryOxid);
                    intent.putExtra(ItemsListActivity.SHOW_TABLE_OF_SIZES, showTableOfSizes);
                    // A null filter, for example after an earlier key failed to parse, is sent as
                    // an empty string.
                    intent.putExtra(ItemsListActivity.FILTERS_MESSAGE, filter != null ? filter.toString() : "");
                    startActivity(intent);
                }
            }
        });

        listView.setAdapter(adapter);
    }

    /**
     * Left empty: nothing in this activity reacts to API responses.
     */
    @Override
    public void responseFromApiReceivedSuccess(JSONObject response) {

    }
}
