/*
 * Renders one list row per variant JSON object, showing its title as plain text. Background and
 * text colour come from one of three states: highlighted at positionToHighlight, sold out by stock
 * flag, or available. Rows are recycled through a ViewHolder stored in the view tag, and the
 * custom font is applied only when a row is first inflated.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemVariantsAdapter extends JSONArrayAdapter {

    /**
     * -1 matches no row because positions start at 0. Whoever changes it must notify the adapter
     * for rows to redraw.
     */
    public int positionToHighlight = -1;

    static class ViewHolder {
        public TextView title;
    }

    public ItemVariantsAdapter(Activity context, int resource, JSONArray jsonArray) {
        super(context, resource, jsonArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.textTitle);

            // The holder saves repeated findViewById calls when a recycled row is filled again.
            rowView.setTag(viewHolder);

            // The font is set once per inflated row; recycled rows keep it.
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        // fill data
        try {
            ViewHolder holder = (ViewHolder) rowView.getTag();
            JSONObject item = (JSONObject) getItem(position);

            String variantTitle = item.getString("title");
            // Entities and tags in the title are resolved to plain text, e.g. "&quot;XL&quot;"
            // shows as "XL" in quotes.
            holder.title.setText(Html.fromHtml(variantTitle).toString());

            // a variant is sold out only when it has a stock flag below 1
            boolean available = true;
            // A missing flag counts as available. A stock_flag of 0 marks the row sold out, and 1
            // leaves it available.
            if (item.has("stock_flag") && item.getInt("stock_flag") < 1) {
                available = false;
            }

            int bgResource = R.drawable.item_variant_cell_background;
            // Highlight is checked first, so a highlighted sold-out variant shows the selected
            // look, not the sold-out one.
            if (position == positionToHighlight) {
                bgResource = R.drawable.item_variant_cell_background_selected;
                holder.title.setTextColor(context.getResources().getColor(R.color.item_variant_select_text_active));
            } else if (!available) {
                bgResource = R.drawable.item_variant_cell_background_soldout;
                holder.title.setTextColor(context.getResources().getColor(R.color.item_variant_select_soldout));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.item_variant_select_text));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                rowView.setBackground(context.getResources().getDrawable(bgResource));
            } else {
                rowView.setBackgroundDrawable(context.getResources().getDrawable(bgResource));
            }

        } catch (JSONException e) {
            // On a JSON error the row keeps whatever text and colours its recycled view last had.
            e.printStackTrace();
        }

        return rowView;
    }
}
