/*
 * Checks static helpers of ItemActivity and ItemsListActivity on org.json input, with no activity
 * started. extractVariants turns an item's variants object into an array sorted by oxapp_order.
 * filterItems and itemPassesFilters keep items whose comma-separated variants string holds one of
 * the active names.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.ItemsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rules of the app's own code that need no screen and no server.
 */
public class RulesTest {

    @Test
    public void variantsAreOrderedByAppOrderAndKeepTheirKey() throws Exception {
        // The variants are keyed in the order L, S, M with oxapp_order 7, 3, 5, so sorting must
        // give S (3), M (5), L (7). Each entry must also carry its map key under "key".
        JSONObject item = new JSONObject("{\"variants\":{"
                + "\"v-l\":{\"oxapp_order\":7,\"title\":\"L\"},"
                + "\"v-s\":{\"oxapp_order\":3,\"title\":\"S\"},"
                + "\"v-m\":{\"oxapp_order\":5,\"title\":\"M\"}}}");
        JSONArray variants = ItemActivity.extractVariants(item);

        assertEquals(3, variants.length());
        assertEquals("S", variants.getJSONObject(0).getString("title"));
        assertEquals("v-s", variants.getJSONObject(0).getString("key"));
        assertEquals("M", variants.getJSONObject(1).getString("title"));
        assertEquals("L", variants.getJSONObject(2).getString("title"));
    }

    @Test
    public void itemWithoutVariantsGivesNoVariants() throws Exception {
        // An item with no variants field, and a null item, both give null rather than an empty
        // array.
        assertNull(ItemActivity.extractVariants(new JSONObject("{\"oxid\":\"a\"}")));
        assertNull(ItemActivity.extractVariants(null));
    }

    @Test
    public void filterKeepsItemsWithAnyActiveVariant() throws Exception {
        JSONArray items = new JSONArray("[{\"oxid\":\"1\",\"variants\":\"S,M\"},"
                + "{\"oxid\":\"2\",\"variants\":\"L\"},{\"oxid\":\"3\",\"variants\":\"M,XL\"},{\"oxid\":\"4\"}]");

        // With M and L active: item 1 has M, item 2 has L, item 3 has M, and item 4 has no
        // variants string and is kept anyway, so all 4 pass.
        JSONArray filtered = ItemsListActivity.filterItems(items, new ArrayList<String>(Arrays.asList("M", "L")));
        assertEquals(4, filtered.length());
        // With only XL active, item 3 passes and item 4 is again kept for having no variants.
        // Items 1 and 2 drop, and the survivors keep their input order.
        filtered = ItemsListActivity.filterItems(items, new ArrayList<String>(Arrays.asList("XL")));
        assertEquals(2, filtered.length());
        assertEquals("3", filtered.getJSONObject(0).getString("oxid"));
        assertEquals("4", filtered.getJSONObject(1).getString("oxid"));
        // An empty filter list returns the very same array instance, not a copy.
        assertSame(items, ItemsListActivity.filterItems(items, new ArrayList<String>()));
    }

    @Test
    public void variantMatchingIsExact() throws Exception {
        ArrayList<String> active = new ArrayList<String>(Arrays.asList("M"));
        // A token must equal the active name exactly. " M" after the comma-space does not match,
        // nor does "MM"; only the unpadded "S,M" passes.
        assertFalse(ItemsListActivity.itemPassesFilters(new JSONObject("{\"variants\":\"S, M\"}"), active));
        assertFalse(ItemsListActivity.itemPassesFilters(new JSONObject("{\"variants\":\"MM\"}"), active));
        assertTrue(ItemsListActivity.itemPassesFilters(new JSONObject("{\"variants\":\"S,M\"}"), active));
    }
}
