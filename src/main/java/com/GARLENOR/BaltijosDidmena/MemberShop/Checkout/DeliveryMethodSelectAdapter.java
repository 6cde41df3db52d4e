package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.GARLENOR.FontUtils;

import java.util.ArrayList;

/**
 * Values of one delivery method dropdown, shown in the app's font. Entry 0 is the dropdown's
 * title, as DeliveryMethodsAdapter builds the list.
 */
public class DeliveryMethodSelectAdapter extends ArrayAdapter<String> {

    public DeliveryMethodSelectAdapter(Context context, int resource, ArrayList<String> objects) {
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
