/*
 * Sends requests to a JSON web API and delivers the parsed replies through an APIReceiver
 * callback. downloadAsync adds a lang parameter and builds the endpoint URL from a controller and
 * an action. It then hands everything to a DownloadWebpageTask, whose doInBackground makes the
 * HttpURLConnection call off the main thread. onPostExecute parses the body, records the elapsed
 * time with analytics and calls the receiver. Failures reach the receiver as JSON: a network error
 * becomes a status 901 reply and an unparseable body a status 902 reply.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.GARLENOR.GlobalConfig;
import com.GARLENOR.WebkitCookieManagerProxy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAPI {
	public String urlPath = "mobile_api";
	public String responseFormat = "json";

	public MemberAPI() {
        // The CookieSyncManager instance must exist before onPostExecute calls
        // CookieSyncManager.getInstance().startSync(). It is created from GlobalConfig.context, so
        // that context has to be set before the first MemberAPI is built. Setting the default
        // CookieHandler below makes this cookie store apply to every HttpURLConnection in the
        // process.
        CookieSyncManager.createInstance(GlobalConfig.context);
        CookieManager.getInstance().setAcceptCookie(true);

        WebkitCookieManagerProxy coreCookieManager = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(coreCookieManager);
    }

	/**
	 * Example: controller "products" and action "get_product" give
	 * ".../mobile_api/1.5/products/get_product.json". The base is the system property api.domain
	 * when set, else BuildConfig.API_DOMAIN.
	 */
	protected String makeUrl(String controller, String action) {
		String domain = System.getProperty("api.domain", BuildConfig.API_DOMAIN);
		return domain+urlPath+"/"+BuildConfig.API_VERSION+"/"+controller+"/"+action+"."+responseFormat;
	}

	/**
	 * method must be non-null and is compared case-sensitively with "POST". A caller's params map
	 * is changed in place when it gains lang. For any other method, paramsPOST is passed on
	 * untouched and never written as a body. startTime is taken here, so the measured time
	 * includes any wait in the AsyncTask queue.
	 */
	public void downloadAsync(String controller, String action, String method, Map<String, String> params, Map<String, String> paramsPOST, APIReceiver delegate) {
		params = prepareParamsGet(params);
		paramsPOST = method.equals("POST") ? prepareParamsPost(paramsPOST) : paramsPOST;
		DownloadWebpageTask downloadingTask = new DownloadWebpageTask();
		downloadingTask.controller = controller;
		downloadingTask.action = action;
		downloadingTask.params = params;
		downloadingTask.paramsPOST = paramsPOST;
		downloadingTask.method = method;
		downloadingTask.url = makeUrl(controller, action);
		downloadingTask.delegate = delegate;
		downloadingTask.startTime = System.currentTimeMillis();
		downloadingTask.execute();
	}

	protected Map<String, String> prepareParamsGet(Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put("lang", Localization.apiLanguageCode());

		return params;
	}

	protected Map<String, String> prepareParamsPost(Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
        params.put("lang", Localization.apiLanguageCode());
		return params;
	}

	private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
		public String url;
		public String controller;
		public String action;
		public Map<String, String> params;
		public Map<String, String> paramsPOST;
		public String method;
		public APIReceiver delegate;
		public long startTime;
		public Map<String, String> info;

		@Override
		protected String doInBackground(String... urls) {
			// info describes the request for the logs and for the receiver; GET parameters are
			// recorded with their values, POST parameters by key only.
			info = new HashMap<String, String>();
			info.put("url", url);
			info.put("method", method);
			info.put("controller", controller);
			info.put("action", action);
			if (params != null) {
				info.put("params", params.toString());
			}
			if (paramsPOST != null) {
				info.put("paramsPOST", paramsPOST.keySet().toString());
			}
			try {
				return downloadUrl(url, method);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("MemberAPI/downloadUrl", info.toString());
				// HttpURLConnection.getInputStream also throws an IOException for HTTP error
				// statuses of 400 and up, so server error responses end up as this status 901
				// reply too.
				return "{\"status\":901, \"message\":\"error\", \"data\":\"Unable to retrieve web page. URL may be invalid.\"}";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("API", result);
			long endTime = System.currentTimeMillis();
			long timeInterval = endTime - startTime;
			// GlobalConfig.context is the activity that ParentActivity.onCreate stored last, and
			// its application must be a MemberApplication. Example: startTime 1000 and endTime
			// 1350 send 350 ms, with the controller as category, the action as variable and the
			// full URL as label.
			MemberApplication app = ((MemberApplication)GlobalConfig.context.getApplication());
			app.trackTiming(controller, timeInterval, action, url);
			Log.i("TIMING", "[" + timeInterval +"] " + controller + "/" + action);
			JSONObject jResult;
			try {
				jResult = new JSONObject(result);
				delegate.responseFromApiReceived(jResult, info);
                // This covers JSON parsing plus the receiver's work, since endTime was taken
                // before parsing.
                long handlingInterval = System.currentTimeMillis() - endTime;
                Log.i("TIMING", "[" + handlingInterval + "] JSON for: " + controller + "/" + action);
                CookieSyncManager.getInstance().startSync();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("API/onPostExecute", result);
				jResult = new JSONObject();
				try {
					// The literal is fixed, valid JSON, so this parse succeeds and the receiver
					// gets a status 902 object with the same info map.
					jResult = new JSONObject("{\"status\":902, \"message\":\"error\", \"data\":\"Unable to read JSON.\"}");
				} catch (JSONException e2) {
				}
				delegate.responseFromApiReceived(jResult, info);
			}
		}

		private String downloadUrl(String myurl, String method) throws IOException {
			// The query always begins with "&" right after "?", and the entries follow the map's
			// iteration order. For example, {oxid: "a b"} gives "...get_product.json?&oxid=a+b"
			// plus the lang entry.
			String link = myurl+"?"+paramsToString(params);
			URL url = new URL(link);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(30000 /* milliseconds */);
			conn.setConnectTimeout(45000 /* milliseconds */);
			conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			conn.setRequestProperty("X-Client-Platform", "Android");
            conn.setRequestProperty("X-Client-Version", BuildConfig.VERSION_NAME);
            conn.setRequestProperty("X-Client-Build", String.valueOf(BuildConfig.VERSION_CODE));
			conn.setRequestMethod(method);
			conn.setUseCaches(false);
			conn.setDoInput(true);

			// The body uses the same format as the query string. getOutputStream opens the
			// connection, so for POST the later connect() call has no further effect.
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(paramsToString(paramsPOST));
				wr.flush();
				wr.close();
			}

			// Starts the query
			conn.connect();
			int response = conn.getResponseCode();
			Log.v("download/responseCode", "" + response);

			return readStringFromStream(conn.getInputStream());
		}

		/**
		 * Returns "" for a null map; otherwise it adds "&key=value" for each entry. Values are
		 * URL-encoded as UTF-8 and null values are sent empty. Keys are inserted unencoded, so
		 * they must already be URL-safe.
		 */
		public String paramsToString(Map<String, String> params) {
			String result = "";
			if (params == null) {
				return result;
			}

			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();

				try {
					result += "&" + key + "=" + (value != null ? URLEncoder.encode(value, "UTF-8") : "");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					result += "&" + key + "=" + value;
				}
			}
			Log.v("POSTparams", params.keySet().toString());
			return result;
		}

		public String readStringFromStream(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder out = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line body is joined into one line; JSON
			// parsing is unaffected.
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
			reader.close();
			return out.toString();
		}
	}

	/**
	 * Returns false when GlobalConfig.context is unset or there is no active network; otherwise it
	 * reports whether the active network is connected.
	 */
	public boolean isConnected(){
	    boolean result = false;
        if (GlobalConfig.context != null) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    GlobalConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            result = (networkInfo != null && networkInfo.isConnected());
        }

        return result;
    }
}
