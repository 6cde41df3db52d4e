/*
 * Renders each account order as a list row showing the order number and date, reusing recycled
 * rows through a holder stored in the view tag. Orders with "payment_not_paid" get a localised
 * "not paid" suffix on the number and pink text in all three views. Other orders get the normal
 * colours, which are set explicitly because a recycled row may still be pink from an earlier
 * unpaid order.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Profile;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List with all orders
 *
 */
public class OrdersAdapter extends JSONArrayAdapter
{
	public OrdersAdapter(Activity act, int resourceId, JSONArray elements)
	{
		super(act, resourceId, elements);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// ViewHolder pattern reduces the number of calls to findViewById()
		View rowView = convertView;
		// Inflation, view lookup and the custom font run only for new rows. Recycled rows reuse
		// the holder attached by setTag below.
		if (rowView == null)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(rowViewResource, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.word = (TextView) rowView.findViewById(R.id.txtWord);
			viewHolder.number = (TextView) rowView.findViewById(R.id.txtNumber);
			viewHolder.date = (TextView) rowView.findViewById(R.id.txtDate);
			rowView.setTag(viewHolder);
			FontUtils.setCustomFont(rowView, context.getAssets());
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();
		try
		{
			// Each element of the array is expected to be a JSONObject; getBoolean and getString
			// throw JSONException if a field is missing.
			JSONObject obj = (JSONObject) getItem(position);
			String orderNumber;

			//For orders that has problems with payment, we need to paint text in pink

			if (!obj.getBoolean("payment_not_paid"))
			{
				// fromHtml(...).toString() turns any HTML markup or entities in the number into
				// plain text.
				orderNumber = Html.fromHtml(obj.getString("ordernr")).toString();

				//Paint word, number and date in regular colors
				holder.word.setTextColor(context.getResources().getColor(R.color.order_history_cell_word));
				holder.number.setTextColor(context.getResources().getColor(R.color.order_history_cell_data));
				holder.date.setTextColor(context.getResources().getColor(R.color.order_history_cell_data));
			}
			else
			{
				// For example, ordernr "1234" becomes "1234 (" + the localised not_paid string +
				// ")".
				orderNumber = Html.fromHtml(obj.getString("ordernr")).toString()
						+ " (" + context.getString(R.string.not_paid) + ")";

				//Paint text in pink color
				int color = R.color.TEXT_PINK;
				holder.word.setTextColor(context.getResources().getColor(color));
				holder.number.setTextColor(context.getResources().getColor(color));
				holder.date.setTextColor(context.getResources().getColor(color));
			}

			holder.number.setText(orderNumber);

			// The date is decoded the same way as the number before it is shown.
			holder.date.setText(Html.fromHtml(obj.getString("orderdate")).toString());
		} catch (JSONException e)
		{e.printStackTrace();
		}

		return rowView;
	}

	/**
	 * View holder patter for list view
	 */
	static class ViewHolder
	{
		/**
		 * This view is only recoloured here and is never given text by this adapter.
		 */
		public TextView word;
		public TextView number;
		public TextView date;
	}

}
