/*
 * Reuses the discounts list screen, replacing the screen name and doubleBack flag its parent sets.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.os.Bundle;

public class DiscountSalesActivity extends DiscountsActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because the parent's onCreate assigns both fields that the next lines
        // overwrite.
        super.onCreate(savedInstanceState);
        screenName = "Occasional sales";
        doubleBack = false;
    }
}
