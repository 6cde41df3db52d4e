/*
 * Base list adapter that shows the values of a JSONObject as rows. Each position maps to a key
 * through an array snapshot taken in setElements. Subclasses provide getView using
 * rowViewResource.
 */
package com.GARLENOR;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONObjectAdapter extends BaseAdapter {
    protected final Activity context;
    protected JSONObject    elements;
    protected String[]      keys;
    protected final int rowViewResource;

    public JSONObjectAdapter(Activity context, int resource, JSONObject elements) {
        this.context = context;
        setElements(elements);

        this.rowViewResource = resource;
    }

    /**
     * Copies the keys in the object's iteration order, so row n is the value stored under keys[n].
     */
    public void setElements(JSONObject elements) {
        this.elements = elements;
        if (elements != null) {
            keys = new String[elements.length()];
            int nr = 0;
            for (Iterator<String> i = elements.keys(); i.hasNext(); ) {
                String key = i.next();
                keys[nr++] = key;
            }
        }
    }

    @Override
    public int getCount() {
        return elements == null ? 0 : elements.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            // Returns null when the value under that key is not an object.
            jsonObject = this.elements.getJSONObject(key(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A position outside the snapshot throws ArrayIndexOutOfBoundsException.
     */
    public String key(int position) {
        return keys[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
