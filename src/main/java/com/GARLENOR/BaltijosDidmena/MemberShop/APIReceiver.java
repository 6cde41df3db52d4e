package com.GARLENOR.BaltijosDidmena.MemberShop;

import java.util.Map;

import org.json.JSONObject;

/**
 * Callback for MemberAPI.downloadAsync. Most receivers read "status" from jsonObject and ignore
 * info.
 */
public interface APIReceiver {
    public void responseFromApiReceived(JSONObject jsonObject, Map<String, String> info);
}
