/*
 * Caches product JSON objects in a static map keyed by oxid and shared by the whole process.
 * Missing products are fetched through the products/get_product endpoint.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MemberItemDataSource {
	protected static HashMap<String, JSONObject> items = new HashMap<String, JSONObject>();

	/**
	 * Returns null when the oxid is not cached.
	 */
	public static JSONObject item(String oxid) {
		JSONObject result = null;
		if (items.containsKey(oxid)) {
			result = items.get(oxid);
		}

		return result;
	}

	public static void addItem(String oxid, JSONObject item) {
		items.put(oxid, item);
	}

	public static void downloadItem(String oxid, MemberAPI api, final MemberItemDataSourceDelegate delegate) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("oxid", oxid);
		api.downloadAsync("products", "get_product", "GET", params, null, new APIReceiver() {
			@Override public void responseFromApiReceived(JSONObject object, Map<String, String> info) {
				try {
					Log.v("ParentActivity", "Request: " + info.toString());
					Log.v("ParentActivity", "Object: " + object.toString());
					// A status other than 100, a missing "data" object or a missing oxid inside it
					// falls to the catch, which reports itemDataNotReceived with the requested
					// oxid. On success, the item is cached under the oxid found in the response.
					if (object.getInt("status") != 100) {
						throw new Exception();
					}
					MemberItemDataSource.addItem(object.getJSONObject("data").getString("oxid"), object.getJSONObject("data"));
					if (delegate != null) {
						delegate.itemDataReceived(object.getJSONObject("data").getString("oxid"), object.getJSONObject("data"));
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (delegate != null) {
						delegate.itemDataNotReceived(oxid);
					}
				}
			}
		});
	}
}
