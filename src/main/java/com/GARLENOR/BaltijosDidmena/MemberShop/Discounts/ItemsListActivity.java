/*
 * Shows a category's products in a grid whose cells are half the screen wide. Products are
 * requested in pages of itemsPerPage through MemberAPI. Each response arrives in
 * responseFromApiReceivedSuccess, is appended to itemsAll, and dataUpdated rebuilds the filter
 * choices and the filtered list. The first filter group from the intent offers only variants that
 * some loaded item has. Tapping a variant toggles it in activeFilters, and filterUpdated
 * recomputes itemsFiltered, which both the grid adapter and item clicks read. The filter panel
 * slides in and out with animations, and the menu's filter icon shows whether any filter is
 * active.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.ExpandableHeightGridView;
import com.GARLENOR.common.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsListActivity extends DrawerActivity {

    protected ItemsListAdapter adapter;
    protected ItemsListFilterAdapter filterAdapter;
    public GridView listView;
    protected String oxid;
    /**
     * Only forwarded to ItemActivity when an item is opened.
     */
    protected boolean showTableOfSizes;

    /**
     * Every product loaded so far, in page order. Filtering never removes entries from it.
     */
    protected JSONArray itemsAll = null;
    /**
     * Set once a page returns fewer than itemsPerPage items; it stops the loading footer from
     * being shown.
     */
    protected boolean dataLoadedFully = false;
    protected int itemsPerPage = 400;

    /**
     * Null until the first filterUpdated. With no active filter it is the same array object as
     * itemsAll.
     */
    protected JSONArray itemsFiltered = null;
    /**
     * Expected to map a filter group name to an array of variant strings; initFilters reads only
     * the first key.
     */
    protected JSONObject filterData = new JSONObject();

    public MenuItem filterButton;

    private static final int REQUEST_CODE = 19;
    public static final String OXID_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemsListActivity.OXID";
    public static final String FILTERS_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemsListActivity.FILTERS_MESSAGE";
    public static final String SHOW_TABLE_OF_SIZES = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemsListActivity.SHOW_TABLE_OF_SIZES";
    public static final String TITLE_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.ItemsListActivity.TITLE";

    /**
     * position indexes itemsFiltered, the same array the adapter shows. The item JSON is passed
     * along with its oxid so the detail screen can use the list data.
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                JSONObject item = itemsFiltered.getJSONObject(position);
                Intent intent = new Intent(ItemsListActivity.this, ItemActivity.class);
                intent.putExtra(ItemActivity.OXID_MESSAGE, item.getString("oxid"));
                intent.putExtra(ItemActivity.OXID_CATEGORY_MESSAGE, oxid);
                intent.putExtra(ItemActivity.SHOW_TABLE_OF_SIZES, showTableOfSizes);
                intent.putExtra(ItemActivity.ITEM_DATA_FROM_LIST_MESSAGE, item.toString());

                // The result comes back to onActivityResult under REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    protected Animation animationSlideDown;
    protected Animation animationSlideUp;
    protected Animation animationSlideUpInstantly;
    public FrameLayout filterView;
    protected ExpandableHeightGridView filtersGridView;
    /**
     * Selected variant strings. The click handler toggles entries, so a variant is never added
     * twice.
     */
    public ArrayList<String> activeFilters = new ArrayList<String>();

    /**
     * Variants of the filter group that at least one loaded item carries. While it is empty,
     * updateFilterButton hides the filter button.
     */
    JSONArray filtersWithItems = new JSONArray();

    /**
     * Makes the panel invisible only once the slide-up ends, so the animation stays visible while
     * it runs.
     */
    Animation.AnimationListener filterAnimationsListenerHide = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            filterView.setVisibility(FrameLayout.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    Animation.AnimationListener filterAnimationsListenerShow = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            filterView.setVisibility(FrameLayout.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * The offset is itemsPerPage * (page - 1); for example, page 2 requests from 400.
     */
    EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int page, int totalItemsCount) {
            Log.v("onLoadMore", "page: " + page + "; totalItemsCount: " + totalItemsCount);
            loadMoreData(itemsPerPage * (page - 1), false);
        }
    };

    boolean isFilterVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_list);

        screenName = "Items";

        Intent intent = getIntent();
        oxid = intent.getStringExtra(OXID_MESSAGE);
        showTableOfSizes = intent.getBooleanExtra(SHOW_TABLE_OF_SIZES, false);

        String title = intent.getStringExtra(TITLE_MESSAGE);
        setTitle(title);

        try {
            // Malformed filter JSON leaves filterData empty, so no filter is offered.
            filterData = new JSONObject(intent.getStringExtra(FILTERS_MESSAGE));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        filterView = (FrameLayout) findViewById(R.id.filterView);

        // itemsAll must exist before loadMoreData reads its length. initListView must run first
        // because loadMoreData touches the adapter. initFilters runs before any data arrives, so
        // it starts with no usable variants.
        itemsAll = new JSONArray();
        initListView();
        loadMoreData(0, true);
        initFilters();
        initAnimations();
    }

    @Override
    public void onResume() {
        super.onResume();
        renderHomeButton();
    }

    @Override
    public void basketUpdated() {
        super.basketUpdated();
        renderHomeButton();
    }

    public void renderHomeButton() {
        View btnHome = findViewById(R.id.btnHome);

        // The home button is hidden while the basket has items. onResume and basketUpdated both
        // refresh it.
        if (getBasket().count() > 0) {
            btnHome.setVisibility(View.GONE);
        } else {
            btnHome.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call shows a dialog. Later calls show the adapter's loading footer instead, but
     * only while more data is expected and something is already loaded. The response is delivered
     * to this activity's API callback.
     */
    protected void loadMoreData(int from, boolean forceLoadingDialog) {
        if (forceLoadingDialog) {
            showLoadingDialog();
        }

        // On the first load itemsAll is empty, so the footer stays hidden and only the dialog
        // shows.
        adapter.isLoading = !dataLoadedFully && itemsAll.length() > 0;
        adapter.notifyDataSetChanged();

        MemberAPI api = getApi();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("oxid", oxid);
        parameters.put("from", from + "");
        parameters.put("count", itemsPerPage + "");

        api.downloadAsync("categories", "get_products", "GET", parameters, null, this);
    }

    public void initListView() {
        // pass context and data to the custom adapter
        adapter = new ItemsListAdapter(this, R.layout.item_cell, itemsFiltered);
        listView = (GridView) findViewById(R.id.gridView);

        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.items_list_cell_ratio, typedValue, true);
        float ratio = typedValue.getFloat();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Cells are half the screen wide and width / ratio tall. For example, 1080 px with a ratio
        // of 0.75 gives 540 by 720. The loading footer spans the full 1080 and is half a cell
        // high, 360.
        adapter.width = displayMetrics.widthPixels / 2;
        adapter.height = (int) (adapter.width / ratio);

        adapter.widthLoadingFooter = displayMetrics.widthPixels;
        adapter.heightLoadingFooter = adapter.height / 2;

        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The basket is refreshed only when the detail screen reports a change in its result
        // extras.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data.hasExtra(ItemActivity.RESULT_BASKET_CHANGED)) {
                getBasket().updateInfo(true);
            }
        }
    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject response) {
        try {
            // A page is appended in response order. A short page, such as 37 items after a full
            // 400, marks the data complete. An exactly full last page leads to one more request
            // that returns nothing.
            JSONArray itemsForDisplay = response.getJSONArray("data");
            Log.v("ITEMS", "Loaded " + itemsForDisplay.length() + " items");
            int count = itemsForDisplay.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = itemsForDisplay.getJSONObject(i);
                itemsAll.put(item);
            }

            if (itemsForDisplay.length() < itemsPerPage) {
                dataLoadedFully = true;
            }

            dataUpdated();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void dataUpdated() {
        // Filters are rebuilt first so variants of the new items become selectable; then filtering
        // runs, and the adapter gets the result with its footer cleared.
        initFilters();
        filterUpdated();

        adapter.isLoading = false;
        adapter.setElements(itemsFiltered);
        adapter.notifyDataSetChanged();

        Log.v("ITEMS", "Now shown: " + itemsFiltered.length());
    }

    /**
     * Only the first filter group is used, and its name becomes the panel title. Each call builds
     * a new filter adapter and click listener. activeFilters is not pruned, so earlier selections
     * survive a rebuild.
     */
    public void initFilters() {
        if (itemsAll != null) {
            try {
                JSONArray filtersWithItemsLocal = new JSONArray();
                Iterator<?> keys = filterData.keys();
                if (keys.hasNext()) {
                    String filterName = (String) keys.next();
                    // set filter title
                    TextView filterNameView = (TextView) findViewById(R.id.filterNameView);
                    filterNameView.setText(filterName);

                    JSONArray filterVariants = filterData.getJSONArray(filterName);
                    int count = filterVariants.length();
                    for (int i = 0; i < count; i++) {
                        String filter = filterVariants.getString(i);
                        if (filterHasItems(filter)) {
                            filtersWithItemsLocal.put(filter);
                        }
                    }
                    // Assigned only when filterData has a key. With an empty filterData,
                    // filtersWithItems stays the initial empty array and the button stays hidden.
                    filtersWithItems = filtersWithItemsLocal;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            filtersGridView = (ExpandableHeightGridView) findViewById(R.id.variantsGridView);
            filterAdapter = new ItemsListFilterAdapter(this, R.layout.item_variant_cell, filtersWithItems);
            filtersGridView.setAdapter(filterAdapter);
            filtersGridView.setExpanded(true);

            final ItemsListActivity activity = this;

            filtersGridView.setOnItemClickListener(new GridView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    String selectedVariant = (String) parent.getItemAtPosition(position);
                    Log.v("Variant selected", selectedVariant);

                    // Toggling: a second tap on the same variant deselects it.
                    if (activity.activeFilters.contains(selectedVariant)) {
                        activity.activeFilters.remove(selectedVariant);
                    } else {
                        activity.activeFilters.add(selectedVariant);
                    }

                    activity.filterUpdated();
                }
            });

        }
    }

    public void filterUpdated() {
        // The filter cells are refreshed as well as the grid, and the button icon is updated to
        // show whether any filter is active.
        itemsFiltered = filterItems(itemsAll, activeFilters);

        filterAdapter.notifyDataSetChanged();
        adapter.setElements(itemsFiltered);
        adapter.notifyDataSetChanged();

        updateFilterButton();
    }

    /**
     * With no active filter the input array itself is returned. Otherwise the result is a new
     * array of the passing items in their original order, and entries that are not objects are
     * skipped.
     */
    public static JSONArray filterItems(JSONArray itemsAll, ArrayList<String> activeFilters) {
        JSONArray result = itemsAll;

        if (activeFilters.size() >= 1) {
            JSONArray filteredItems = new JSONArray();
            int count = itemsAll.length();
            for (int i = 0; i < count; i++) {
                try {
                    JSONObject item = itemsAll.getJSONObject(i);

                    if (itemPassesFilters(item, activeFilters)) {
                        filteredItems.put(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result = filteredItems;
        }

        return result;
    }

    // an item passes when any of its variants is among the active filters
    public static boolean itemPassesFilters(JSONObject item, ArrayList<String> activeFilters) {
        boolean result = false;

        String[] itemVariantsArray = null;
        try {
            // Variants form a comma-separated string compared exactly with no trimming. "S,M,L"
            // with active [M] passes, but "S, M" yields " M", which does not match. An item with
            // no variants field always passes.
            itemVariantsArray = item.getString("variants").split(",");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        for (String variant : itemVariantsArray) {
            boolean hasVariant = false;

            for (String activeFilter : activeFilters) {
                if (activeFilter.equals(variant)) {
                    hasVariant = true;
                    break;
                }
            }

            if (hasVariant) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Scans loaded items and stops at the first one whose comma-separated variants contain this
     * exact string. Items with no variants field are skipped.
     */
    public boolean filterHasItems(String variant) {
        boolean hasItem = false;
        int count = itemsAll.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject item = itemsAll.getJSONObject(i);
                String[] itemVariantsArray = item.getString("variants").split(",");
                for (String itemVariant : itemVariantsArray) {
                    if (variant.equals(itemVariant)) {
                        hasItem = true;
                        break;
                    }
                }

                if (hasItem) {
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasItem;
    }

    public void toggleFilterView() {
        if (isFilterVisible) {
            hideFilterView(true);
        } else {
            showFilterView();
        }
    }

    /**
     * The instant version is the same slide-up with a 1 ms duration, for hiding without visible
     * motion. The panel starts invisible.
     */
    public void initAnimations() {
        animationSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_animation);
        animationSlideDown.setAnimationListener(filterAnimationsListenerShow);

        animationSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_animation);
        animationSlideUp.setAnimationListener(filterAnimationsListenerHide);

        animationSlideUpInstantly = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_animation);
        animationSlideUpInstantly.setAnimationListener(filterAnimationsListenerHide);
        animationSlideUpInstantly.setDuration(1);

        filterView.setVisibility(FrameLayout.INVISIBLE);
    }

    public void showFilterView() {
        isFilterVisible = true;

        filterView.startAnimation(animationSlideDown);
        updateFilterButton();
    }

    public void hideFilterView(boolean animated) {
        isFilterVisible = false;

        if (animated) {
            filterView.startAnimation(animationSlideUp);
        } else {
            filterView.startAnimation(animationSlideUpInstantly);
        }
        updateFilterButton();
    }

    /**
     * filterButton is null until the menu is created, so earlier calls do nothing. The button
     * shows only when some variant has items, with the "on" icon while any filter is active.
     */
    public void updateFilterButton() {
        if (filterButton != null) {
            if (filtersWithItems.length() < 1) {
                filterButton.setVisible(false);
            } else {
                filterButton.setVisible(true);
                if (activeFilters != null && activeFilters.size() > 0) {
                    filterButton.setIcon(R.drawable.nb_filter_on);
                } else {
                    filterButton.setIcon(R.drawable.nb_filter);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.items_list_menu, menu);
        // The button reference is kept so updateFilterButton can change its visibility and icon
        // later.
        filterButton = menu.findItem(R.id.btnFilterOpen);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.btnFilterOpen:
                toggleFilterView();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open filter panel and leaves the screen only when the panel is already
     * hidden.
     */
    @Override
    public void onBackPressed() {
        if (isFilterVisible) {
            hideFilterView(true);
        } else {
            super.onBackPressed();
        }
    }

    public void btnHomePressed(View view) {
        goBackToMainActivity();
    }
}
