/*
 * Binds voucher entries from a JSON object to list rows. Each row shows the voucher number, its
 * discount with the basket currency, and a close icon tagged with the entry's key.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONObjectAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class VouchersAdapter extends JSONObjectAdapter {

    public VouchersAdapter(Activity context, int row, JSONObject elements) {
        super(context, row, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Rows are inflated, given a ViewHolder and set to the custom font only once; recycled
        // rows reuse all three, so the lookups and font setup are skipped.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.txtTitle);
            viewHolder.price = (TextView) rowView.findViewById(R.id.txtPrice);
            viewHolder.close = (ImageView) rowView.findViewById(R.id.imageView);

            rowView.setTag(viewHolder);
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        try {
            ViewHolder holder = (ViewHolder) rowView.getTag();

            JSONObject voucher = (JSONObject) getItem(position);
            // Html.fromHtml decodes entities in the voucher fields, so "&amp;" shows as "&".
            holder.title.setText(context.getResources().getText(R.string.voucher_discount) + " (" + Html.fromHtml(voucher.getString("sVoucherNr")).toString() + ")");
            // The context must be an OrderConfirmActivity, since the currency comes from its
            // basket; any other Activity throws ClassCastException here.
            holder.price.setText(Html.fromHtml(voucher.getString("fVoucherdiscount")).toString() + " " + ((OrderConfirmActivity) context).getBasket().getCurrency());
            holder.id = key(position);
            // The close icon carries the row's key as its tag, so a click handler can tell which
            // voucher it belongs to.
            holder.close.setTag(key(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView title;
        public TextView price;
        public ImageView close;

        public String id;
    }
}
