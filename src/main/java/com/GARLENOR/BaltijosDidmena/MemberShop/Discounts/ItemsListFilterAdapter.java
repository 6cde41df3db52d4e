/*
 * Lists filter options held as a JSON array of strings, one text cell per string, and highlights
 * the options the hosting ItemsListActivity holds in its activeFilters. getView reads each string
 * through getItem and shows it with HTML entities decoded. It picks the selected or normal
 * background and text colour by whether activeFilters contains the raw string. The context must be
 * an ItemsListActivity, since getView casts it, and the list must be redrawn after activeFilters
 * changes for the highlight to follow.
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

public class ItemsListFilterAdapter extends JSONArrayAdapter {


    public ItemsListFilterAdapter(Activity context, int rowViewResource, JSONArray elements) {
        super(context, rowViewResource, elements);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // reuse views

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            FontUtils.setCustomFont(rowView, context.getAssets());

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.textTitle);

            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String str = getItem(position);
        holder.title.setText(Html.fromHtml(str).toString());

        int resourceId;
        // Membership is tested on the raw array string, not the decoded title, so activeFilters
        // must hold values exactly as they appear in the array.
        if (((ItemsListActivity) context).activeFilters.contains(str)) {
            // item is active
            resourceId = R.drawable.item_variant_cell_background_selected;
            holder.title.setTextColor(context.getResources().getColor(R.color.item_variant_select_text_active));
        } else {
            resourceId = R.drawable.item_variant_cell_background;
            holder.title.setTextColor(context.getResources().getColor(R.color.item_variant_select_text));
        }
        // setBackground exists from API 16 and older releases use setBackgroundDrawable.
        // Background and colour are set on every call so a recycled cell does not keep another
        // option's state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rowView.setBackground(context.getResources().getDrawable(resourceId));
        } else {
            rowView.setBackgroundDrawable(context.getResources().getDrawable(resourceId));
        }

        
        return rowView;
    }

    @Override
    public String getItem(int i) {
        String str = null;
        try {
            // An index with no value makes getString throw; the method then prints the trace and
            // returns null.
            str = elements.getString(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    // contains data belonging to a view 
    static class ViewHolder {
        public TextView title;
    }
}
