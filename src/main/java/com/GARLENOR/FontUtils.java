/*
 * Loads three bundled typefaces once into a static map keyed by font-name strings from resources.
 * It then walks a view tree and sets each text view's typeface from that view's tag. setCustomFont
 * must run before applyTypeface or fontForView is used on its own, because both read the map it
 * fills.
 */
package com.GARLENOR;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.HashMap;

public class FontUtils {

    private static HashMap<String, Typeface> fonts = null;
    private static String                    DEFAULT_FONT;

    public static void setCustomFont(View topView, AssetManager assetsManager) {
        // The map is built on the first call only; later calls reuse it and ignore the asset
        // manager they pass.
        if(fonts == null){
            fonts = new HashMap<String, Typeface>();
            fonts.put(GlobalConfig.context.getString(R.string.font_medium), Typeface.createFromAsset(assetsManager, "fonts/Avenir-Medium.ttf"));
            fonts.put(GlobalConfig.context.getString(R.string.font_heavy), Typeface.createFromAsset(assetsManager, "fonts/Avenir-Heavy.ttf"));
            fonts.put(GlobalConfig.context.getString(R.string.font_light), Typeface.createFromAsset(assetsManager, "fonts/Avenir-Roman.ttf"));
            DEFAULT_FONT = GlobalConfig.context.getString(R.string.font_default);
        }

        applyTypeface(topView);
    }

    public static void applyTypeface(View view) {
        // EditText and Button both extend TextView, so the cast holds for each type the check lets
        // through.
        if (view instanceof TextView || view instanceof EditText || view instanceof Button) {
            Typeface font = fontForView(view);
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg != null) {
                int vgCount = vg.getChildCount();
                for (int i = 0; i < vgCount; i++) {
                    View childView = vg.getChildAt(i);
                    if (childView != null) {
                        applyTypeface(vg.getChildAt(i));
                    }
                }
            }
        }
    }

    /**
     * A null tag or a tag with no matching key falls back to the font named by DEFAULT_FONT.
     */
    public static Typeface fontForView(View view) {
        String tag = (String) view.getTag();
        if (fonts.containsKey(tag)) {
            return fonts.get(tag);
        } else {
            return fonts.get(DEFAULT_FONT);
        }
    }
}
