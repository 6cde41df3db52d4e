package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.GARLENOR.FontUtils;

import java.util.List;

/**
 * Quantities for a spinner, shown in the app's font.
 */
public class ItemCountArrayAdapter extends ArrayAdapter<Integer> {

    public ItemCountArrayAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Reused views already have the font.
        if (convertView == null) {
            FontUtils.setCustomFont(view, getContext().getAssets());
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        if (convertView == null) {
            FontUtils.setCustomFont(view, getContext().getAssets());
        }
        return view;
    }
}
