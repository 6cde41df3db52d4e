/*
 * Supplies integer quantities to a spinner, passing context, row layout resource and list straight
 * to ArrayAdapter.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Quantities for a spinner.
 */
public class ItemCountArrayAdapter extends ArrayAdapter<Integer> {

    public ItemCountArrayAdapter(Context context, int resource, List<Integer> objects) {
        super(context, resource, objects);
    }
}
