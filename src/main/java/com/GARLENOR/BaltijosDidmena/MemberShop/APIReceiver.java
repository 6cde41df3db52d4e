package com.GARLENOR.BaltijosDidmena.MemberShop;

import java.util.Map;

import org.json.JSONObject;

/**
 * Callback for MemberAPI.downloadAsync. The receivers shown read "status" from jsonObject and
 * ignore error.
 */
public interface APIReceiver {
    public void responseFromApiReceived(JSONObject jsonObject, Map<String, String> error);
}
