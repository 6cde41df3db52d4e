/*
 * Lists category titles from a JSON array, one row per element. Rows are inflated once, given the
 * custom font and reused through a ViewHolder tag that caches the title view. getView reads each
 * row's data through getItem.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsCategoriesAdapter extends BaseAdapter {
    private final Activity context;
    private JSONArray elements;
    private final int rowViewResource;

    static class ViewHolder {
        public TextView title;
    }

    public DiscountsCategoriesAdapter(Activity context, int resource, JSONArray elements) {
        super();
        this.context = context;
        this.elements = elements;
        this.rowViewResource = resource;
    }

    /**
     * The new array shows only after the caller triggers a refresh, such as notifyDataSetChanged,
     * because nothing here does.
     */
    public void setElements(JSONArray elements) {
        this.elements = elements;
    }

    @Override
    public int getCount() {
        // A null array yields zero rows, so getView and getItem are never asked for a position.
        return elements == null ? 0 : elements.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at this position is not a JSONObject.
        JSONObject item = null;
        try {
            item = elements.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            viewHolder = new ViewHolder();
            
            viewHolder.title = (TextView)rowView.findViewById(R.id.lblTitle);

            rowView.setTag(viewHolder);
            
            // The font is set once at inflation, and reused rows keep it.
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        try {
            viewHolder = (ViewHolder) rowView.getTag();

            JSONObject rowData = (JSONObject)getItem(position);

            // fromHtml followed by toString drops tags and decodes entities, so "A &amp; B"
            // displays as "A & B".
            viewHolder.title.setText(Html.fromHtml(rowData.getString("sTitle")).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
}
