/*
 * Base list adapter over a JSONArray whose rows are JSON objects; subclasses supply getView and
 * inflate rowViewResource. A null array counts as zero rows.
 */
package com.GARLENOR;

import android.app.Activity;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONArrayAdapter extends BaseAdapter {
    protected final Activity context;
    protected JSONArray elements;
    protected final int rowViewResource;

    /**
     * Swaps only the backing array; the list redraws after notifyDataSetChanged.
     */
    public void setElements(JSONArray elements) {
        this.elements = elements;
    }

    public JSONArrayAdapter(Activity context, int resource, JSONArray elements) {
        this.context = context;
        this.elements = elements;
        this.rowViewResource = resource;
    }

    @Override
    public int getCount() {
        return elements == null ? 0 : elements.length();
    }

    /**
     * Returns null instead of throwing when the entry at position is not an object.
     */
    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = this.elements.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
