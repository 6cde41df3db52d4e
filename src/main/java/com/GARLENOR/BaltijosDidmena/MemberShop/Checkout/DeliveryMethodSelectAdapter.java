package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Values of one delivery method dropdown. Entry 0 is the dropdown's
 * title, as DeliveryMethodsAdapter builds the list.
 */
public class DeliveryMethodSelectAdapter extends ArrayAdapter<String> {

    public DeliveryMethodSelectAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
    }
}
