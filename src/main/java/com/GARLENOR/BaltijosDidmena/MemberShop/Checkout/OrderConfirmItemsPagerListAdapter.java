/*
 * Pager adapter that builds one read-only basket row per basket item. For each row, it looks up
 * the item's full data by article_oxid in MemberItemDataSource, fills in the title, description,
 * price, quantity and variant text, and loads the image with Picasso. Rows are inflated against
 * the given view group as layout parent but are added to the pager container, and destroyItem
 * removes them again. No state is saved.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemDataSource;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmItemsPagerListAdapter extends PagerAdapter {

    protected Activity context;
    protected JSONArray items = null;
    protected ViewGroup viewGroup = null;

    public OrderConfirmItemsPagerListAdapter(Activity act, JSONArray items, ViewGroup viewGroup) {
        this.items = items;
        this.context = act;
        this.viewGroup = viewGroup;
    }

    @Override
    public int getCount() {
        // A null array counts as zero pages.
        return this.items == null ? 0 : this.items.length();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rowView = null;
        try {
            JSONObject item = this.items.getJSONObject(position);
            String articleOxid = item.getString("article_oxid");
            JSONObject itemData = MemberItemDataSource.item(articleOxid);
            LayoutInflater inflater = this.context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.basket_items_row, this.viewGroup, false);
            // The editing controls are set INVISIBLE, so they keep their space, and the plain
            // quantity texts are shown in their place.
            rowView.findViewById(R.id.closeImageButton).setVisibility(View.INVISIBLE);
            rowView.findViewById(R.id.quantitySelectSpinner).setVisibility(View.INVISIBLE);
            rowView.findViewById(R.id.txtQuantity).setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.txtQuantityX).setVisibility(View.VISIBLE);

            instantiateItemsTexts(container, position, rowView, item, itemData);

            //Load images
            JSONObject pics = itemData.getJSONObject("oxpics");
            JSONObject icons = pics.getJSONObject("Icons");
            // ActPicID names the key under Icons that holds the URL: if ActPicID is "1", the URL
            // is Icons["1"].
            String url = icons.getString(pics.getString("ActPicID"));
            Picasso.with(this.context).load(url).into(((ImageView) rowView.findViewById(R.id.imageView)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException after inflation leaves the row partly filled, but the row is still
        // added. A failure before inflation leaves rowView null, so nothing is added and null is
        // returned.
        FontUtils.setCustomFont(rowView, context.getAssets());
        if (rowView != null) {
            // Index 0 only sets the child order; the pager places pages itself. isViewFromObject
            // matches by identity, because the returned key is the view itself.
            container.addView(rowView, 0);
        }
        return rowView;
    }

    /**
     * variant_oxid is optional. When present, it must exist in the item's variants, or a
     * JSONException ends the row fill. The HTML fields are converted to plain text.
     */
    protected void instantiateItemsTexts(ViewGroup container, int position, View rowView, JSONObject item, JSONObject itemData) throws JSONException {
        String variantOxid = null;
        if (item.has("variant_oxid")) {
            variantOxid = item.getString("variant_oxid");
        }
        ((TextView) rowView.findViewById(R.id.txtTitle)).setText(Html.fromHtml(itemData.getString("oxtitle")).toString());
        ((TextView) rowView.findViewById(R.id.txtDescription)).setText(Html.fromHtml(itemData.getString("oxshortdesc")).toString());
        ((TextView) rowView.findViewById(R.id.txtPrice)).setText(Html.fromHtml(itemData.getString("oxfprice")).toString());
        ((TextView) rowView.findViewById(R.id.txtQuantity)).setText(item.getInt("quantity") + "");
        // The size text is variants_title plus the variant's title, so "Size" and "M" give "Size
        // M". Without a variant, the text is cleared.
        if (variantOxid != null) {
            JSONObject variants = itemData.getJSONObject("variants");
            JSONObject variant = variants.getJSONObject(variantOxid);
            ((TextView) rowView.findViewById(R.id.txtSize)).setText(itemData.getString("variants_title") + " " + variant.getString("title"));
        } else {
            ((TextView) rowView.findViewById(R.id.txtSize)).setText("");
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returning null means the adapter keeps nothing across recreation.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
