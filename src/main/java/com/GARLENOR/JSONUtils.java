/*
 * Turns a JSONObject of objects into a JSONArray sorted by one integer field.
 */
package com.GARLENOR;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Writes each child's own key into it under nameOfKeyParameter, which changes the input
     * objects too, then sorts ascending on orderKey. For {"b":{"pos":2},"a":{"pos":1}} with
     * orderKey "pos" and name "id", the result is [{"pos":1,"id":"a"},{"pos":2,"id":"b"}]. A value
     * that is not an object throws JSONException out of the method.
     */
    public static JSONArray getOrderedArray(final JSONObject objectArray, final String orderKey, String nameOfKeyParameter) throws JSONException {
        ArrayList<JSONObject> arrayForSorting = new ArrayList<JSONObject>();
        for (Iterator<?> iter = objectArray.keys(); iter.hasNext(); ) {
            String key = (String) iter.next();
            JSONObject object = objectArray.getJSONObject(key);
            if (object != null) {
                object.put(nameOfKeyParameter, key);
                arrayForSorting.add(object);
            }
        }

        Collections.sort(arrayForSorting, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int leftOrder = 0;
                int rightOrder = 0;

                // If lhs lacks orderKey, both sides compare as 0; if only rhs lacks it, rhs counts
                // as 0. Collections.sort is stable, so ties keep key order.
                try {
                    leftOrder = lhs.getInt(orderKey);
                    rightOrder = rhs.getInt(orderKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return leftOrder - rightOrder;
            }
        });

        return new JSONArray(arrayForSorting);
    }
}
