/*
 * Fills one page of the order-item pager with order-history data. Title and short description come
 * from the downloaded article details (itemData). Price, quantity and variant come from the order
 * line (item), and the currency comes from the order object stored in the public field. Depending
 * on flags of the hosting ParentActivity, a second converted price can be appended after the
 * first.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Profile;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.OrderConfirmItemsPagerListAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of items in 1 order with changes in text of items, because here lacking specific info
 *
 */
public class OrderHistoryItemsPagerListAdapter extends OrderConfirmItemsPagerListAdapter
{

	/**
	 * Must be assigned before any page is instantiated, because instantiateItemsTexts reads its
	 * "currency" field.
	 */
	public JSONObject order;

	public OrderHistoryItemsPagerListAdapter(Activity context, JSONArray elements, ViewGroup container)
	{
		super(context, elements, container);
	}


		@Override
	protected void instantiateItemsTexts(ViewGroup container, int position, View rowView, JSONObject item, JSONObject itemData) throws JSONException
	{

		((TextView) rowView.findViewById(R.id.txtTitle)).setText(Html.fromHtml(itemData.getString("oxtitle")).toString());
		((TextView) rowView.findViewById(R.id.txtDescription)).setText(Html.fromHtml(itemData.getString("oxshortdesc")).toString());

		((TextView) rowView.findViewById(R.id.txtPrice)).setText(Html.fromHtml(item.getString("price_brutto")).toString() + " " + order.getString("currency"));
		((TextView) rowView.findViewById(R.id.txtQuantity)).setText("" + item.getInt("quantity"));
		// Only "variant" is checked, so "variant_title" must then be present too, or getString
		// throws out of this method.
		if (item.has("variant"))
			((TextView) rowView.findViewById(R.id.txtSize)).setText(item.getString("variant_title") + " " + item.getString("variant"));
		else
			((TextView) rowView.findViewById(R.id.txtSize)).setText("");
		// The raw price string is read again because the view's text already has the currency
		// appended and cannot be parsed.
		String price = item.getString("price_brutto");

		//If prices are in litas, then we need to add price in euro
		TextView priceView = ((TextView)rowView.findViewById(R.id.txtPrice));
		try
		{
		// Each conversion has its own try, so a non-numeric price only skips that extra amount.
		// For example, "34.528" / 3.4528 appends " / 10.00 €".
		if (((ParentActivity)context).shouldAddEuros())
		{
			double newValue = Double.parseDouble(price) / 3.4528;
			priceView.setText(priceView.getText() + " / " +
					 String.format("%.2f", newValue) + " " + "\u20AC");
		}
		}
		catch (Exception e)
		{e.printStackTrace();
		}
        try{
		//If prices are in euro, then we need to add price in litas
		if (((ParentActivity)context).shouldAddLitas())
		{
			// For example, "10" * 3.4528 appends " / 34.53 Lt". If both flags were true, this
			// amount would follow the euro one.
			double newValue = Double.parseDouble(price) * 3.4528;
			priceView.setText(priceView.getText() + " / " +
					String.format("%.2f", newValue) + " Lt");
		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
