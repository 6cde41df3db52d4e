/*
 * Resolves, stores and applies the app's locale using the preferences of GlobalConfig.context,
 * which has to be set before any call. getLocale reads the stored country and region once, falling
 * back to a country taken from the package name suffix and an empty region, and caches the result.
 * setLocale and setLocaleFromId replace the cache and write both values back. setSystemLocale
 * pushes the current locale into the resource configuration, so later string lookups use it.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.GARLENOR.GlobalConfig;

import java.util.HashMap;
import java.util.Locale;

public class Localization {
    public static Locale locale = null;
    
    /**
     * Maps a currency symbol to its three-letter currency code.
     */
    public static final HashMap<String, String> gaCurrencyMap = new HashMap<String, String>();

    static {
    	gaCurrencyMap.put("Lt", "LTL");
    	gaCurrencyMap.put("\u20ac", "EUR");
    	gaCurrencyMap.put("zł", "PLN"); 
	}

    public static void setSystemLocale() {
        // Change the system locale for text
        Context context = GlobalConfig.context;
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = getLocale();
        res.updateConfiguration(conf, dm);
    } 
    
    /**
     * Even on the first read, the values go through setLocale, so the defaults are written to
     * preferences and later calls return the cached Locale.
     */
    public static Locale getLocale() {
    	if (locale == null) {
    		String country = defaultCountry();
    		String region = defaultRegion();

    		SharedPreferences sharedPref = GlobalConfig.context.getPreferences(Context.MODE_PRIVATE);
    			country = sharedPref.getString("country", country);
    			region = sharedPref.getString("region", region);
    		
            Log.d("getLocale", "country: " + country + "; region: " + region + ";");        		
    		
    		Localization.setLocale(country, region);
    	}  
    	return Localization.locale;
    }
    
    public static void setLocale(String country, String region) {
    	Localization.locale = new Locale(country, region);
    	
    	SharedPreferences sharedPref = GlobalConfig.context.getPreferences(Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString("country", country);
    	editor.putString("region", region);
    	editor.commit();
    			
		Log.d("setLocale", "country: " + country + "; region: " + region + ";");
    }
    
    /**
     * An id such as lv_LV splits into country lv and region LV. An id without an underscore, such
     * as pl, is used for both country and region. The codes ee and by become et and be.
     */
    public static void setLocaleFromId(String languageId) {
    	String country;
    	String region;
		if (languageId.contains("_")) {
    		String[] parts = languageId.split("_");
    		country = parts[0];
    		region = parts[1];
    	} else {
    		country = languageId;
    		region = languageId;
    	}

    	if (country.equals("ee")) {
    		country = "et";
    	}
    	if (country.equals("by")) {
    		country = "be";
    	}
    	
    	Localization.setLocale(country, region);
    }
    
    public static String defaultCountry() {
    	Activity context = GlobalConfig.context;
    	String packageName = context.getApplicationContext().getPackageName();

		// Example: a package ending in .ee gives et, and any suffix not listed gives lt.
		return packageName.endsWith(".lv") ? "lv" : 
			packageName.endsWith(".ee") ? "et" :
			packageName.endsWith(".pl") ? "pl" : 
			packageName.endsWith(".by") ? "be" :
			"lt";
   	}

    public static String defaultRegion() {
    	return "";
    } 
    
    public static String apiLanguageCode() {
    	Context context = GlobalConfig.context;
    	return context.getString(R.string.api_language_code);
    }
}
