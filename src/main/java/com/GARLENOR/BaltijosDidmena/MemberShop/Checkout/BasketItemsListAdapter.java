/*
 * Builds one list row per basket item. The basket entry supplies the article id, an optional
 * variant id and the quantity, while the title, description, price, variants, stock and pictures
 * come from MemberItemDataSource by article id. Rows are recycled through a ViewHolder kept in the
 * row's tag. Each bind creates a SpinnerAdapter that fills the quantity spinner and, when the user
 * picks a different amount, sends it through the activity's basket and then either reloads basket
 * info or redraws the list. The close image's tag carries the row position that the activity's
 * delete handler reads.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.ItemCountArrayAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemDataSource;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasketItemsListAdapter extends JSONArrayAdapter {
    protected JSONArray items;
    protected DiscountsAdapter adapter = null;
    public ListView listView;

    public BasketItemsListAdapter(Activity context, int resource, JSONArray elements) {
        super(context, resource, elements);
    }

    /**
     * Inflates the row and wires a holder only when there is no recycled view; otherwise it reuses
     * the holder from the tag. A JSONException from any missing key is logged, and the row is
     * still returned with whatever was bound before the failure.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            // configure view holder
            BasketItemsListAdapter.ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.txtTitle);
            viewHolder.description = (TextView) rowView.findViewById(R.id.txtDescription);
            viewHolder.size = (TextView) rowView.findViewById(R.id.txtSize);
            viewHolder.price = (TextView) rowView.findViewById(R.id.txtPrice);
            viewHolder.close = (ImageView) rowView.findViewById(R.id.closeImageButton);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.imageView);
            viewHolder.quantitySelect = (Spinner) rowView.findViewById(R.id.quantitySelectSpinner);
            viewHolder.spinnerId = R.id.quantitySelectSpinner;

            rowView.setTag(viewHolder);
            // Fonts are applied only when a row is inflated, so recycled rows keep theirs.
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        try {
            JSONObject item = (JSONObject) getItem(position);
            String articleOxid = item.getString("article_oxid");
            String variantOxid = null;

            if (item.has("variant_oxid")) {
                variantOxid = item.getString("variant_oxid");
            }

            // Display data is looked up by article id; the variant is then resolved inside its
            // variants object.
            JSONObject itemData = MemberItemDataSource.item(articleOxid);
            BasketItemsListAdapter.ViewHolder holder = (BasketItemsListAdapter.ViewHolder) rowView.getTag();

            // Stored as a string because the activity's delete handler reads it back with
            // Integer.parseInt.
            holder.close.setTag((new Integer(position)).toString());
            holder.position = position;
            holder.title.setText(Html.fromHtml(itemData.getString("oxtitle")).toString());
            holder.description.setText(Html.fromHtml(itemData.getString("oxshortdesc")).toString());
            holder.price.setText(Html.fromHtml(itemData.getString("oxfprice")).toString());
            // -1 means no stock has been found yet. The maximum comes from the variant's
            // stock_count, otherwise the item's stock_count, otherwise 3, and is then raised to
            // the current quantity so that quantity stays selectable. For example, a variant
            // without stock, item stock 5 and quantity 7 give 5 and then 7, so the spinner shows 1
            // to 7.
            int maxQuantity = -1;
            int quantity  = item.getInt("quantity");

            if (variantOxid != null) {
                JSONObject variants = itemData.getJSONObject("variants");
                JSONObject variant = variants.getJSONObject(variantOxid);

                // For example, variants_title "Size" and variant title "M" give "Size M".
                holder.size.setText(itemData.getString("variants_title") + " " + variant.getString("title"));
                if (variant.has("stock_count")) {
                    maxQuantity = variant.getInt("stock_count");
                }
            } else {
                // Cleared so that a recycled row does not keep another item's variant text.
                holder.size.setText("");
            }

            if (maxQuantity == -1) {
                if (itemData.has("stock_count")) {
                    maxQuantity = itemData.getInt("stock_count");
                } else {
                    maxQuantity = 3;
                }
            }

            if (quantity > maxQuantity)
                maxQuantity = quantity;

            // create spinner adapter
            SpinnerAdapter spinnerAdapter = new SpinnerAdapter((BasketItemsListActivity) context, holder.quantitySelect, holder.spinnerId, position, quantity);
            // A new SpinnerAdapter is made on each bind and replaces the spinner's adapter and
            // listener. Its constructor casts the context to BasketItemsListActivity, so this
            // adapter needs that activity.
            spinnerAdapter.initSpinner(maxQuantity);

            JSONObject pics = itemData.getJSONObject("oxpics");
            JSONObject icons = pics.getJSONObject("Icons");

            // ActPicID names the key within Icons whose value is the URL to load.
            String url = icons.getString(pics.getString("ActPicID"));

            Picasso.with(context).load(url).into(holder.image);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Binds one row's quantity spinner to the basket entry at itemInBasketIndex, which indexes the
     * activity's items field. The quantity field tracks the current amount so that only real
     * changes are sent.
     */
    public class SpinnerAdapter implements AdapterView.OnItemSelectedListener {
        public Spinner spinner;
        public int spinnerResourceId;
        public int itemInBasketIndex;
        public BasketItemsListActivity context;
        protected ArrayAdapter<Integer> spinnerArrayAdapter;
        protected Integer quantity = 1;

        /**
         * Status 100 cleans the basket and requests fresh info under a loading dialog. Any other
         * status shows the out-of-stock warning. A reply without a status is only logged.
         */
        protected APIReceiver itemsQuantityChanged = new APIReceiver() {
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                try {
                    int status = jObject.getInt("status");

                    switch (status) {
                        case 100:
                            context.showLoadingDialog();
                            context.stopBasketBarTimer();
                            context.getBasket().cleanBasket();
                            context.getBasket().updateInfo(true);
                            break;
                        default:
                            context.showInfoMessage(R.string.attention, R.string.product_out_of_stock, R.string.ok);
                            // Redraws the rows from the basket, which still holds the old quantity.
                            context.initListView();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        public SpinnerAdapter(BasketItemsListActivity context, Spinner spinner, int spinnerResourceId, int itemInBasketIndex, int quantity) {
            this.context = context;
            this.spinner = spinner;
            this.spinnerResourceId = spinnerResourceId;
            this.itemInBasketIndex = itemInBasketIndex;
            this.quantity = quantity;
        }

        /**
         * Fills the spinner with 1 to maxQuantity, so 4 gives [1, 2, 3, 4], and selects index
         * quantity - 1, so quantity 3 selects index 2. getView raises maxQuantity to at least the
         * quantity.
         */
        public void initSpinner(int maxQuantity) {
            ArrayList<Integer> quantities = new ArrayList<Integer>();
            for (int i = 1;i <= maxQuantity;i++)
                quantities.add(i);

            spinnerArrayAdapter = new ItemCountArrayAdapter(context, R.layout.simple_spinner_item_my, quantities);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.quantity_spinner_item);
            // A recycled row's spinner still has the listener of the entry it showed before.
            spinner.setOnItemSelectedListener(null);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(quantity - 1);

            final SpinnerAdapter adapter = this;

            // The listener is attached in a posted runnable, after this setup, so that the
            // programmatic selection is not handled as a user choice.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    spinner.setOnItemSelectedListener(adapter);
                }
            });
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // A pick equal to the stored quantity is ignored. The field is updated before the
            // request, so picking the same amount again while a request is pending sends nothing.
            if (quantity != (pos + 1)) {
                quantity = pos + 1;

                try {
                    JSONObject item = context.items.getJSONObject(itemInBasketIndex);
                    String articleOxid = item.getString("article_oxid");
                    // An item without a variant sends its article id as the variant id, just as
                    // the activity's delete handler does.
                    String variantOxid = articleOxid;

                    if (item.has("variant_oxid")) {
                        variantOxid = item.getString("variant_oxid");
                    }
                    String basketIndex = item.getString("oxid");

                    context.getBasket().updateItemsQuantity(basketIndex, variantOxid, quantity, itemsQuantityChanged);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Holds the views found once per inflated row. spinnerId is always the quantity spinner's id,
     * and position is rewritten on each bind.
     */
    static class ViewHolder {
        public TextView size;
        public TextView title;
        public TextView price;
        public TextView description;
        public ImageView close;
        public ImageView image;
        public Spinner quantitySelect;
        public int spinnerId;
        public int position;
    }
}
