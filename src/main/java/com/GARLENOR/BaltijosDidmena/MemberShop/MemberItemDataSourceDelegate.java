/*
 * Callbacks for one product fetch: data arrived, or the fetch failed.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import org.json.JSONObject;

public interface MemberItemDataSourceDelegate {
	void itemDataReceived(String oxid, JSONObject item);
	void itemDataNotReceived(String oxid);
}
