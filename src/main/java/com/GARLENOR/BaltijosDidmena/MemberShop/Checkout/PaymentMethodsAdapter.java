/*
 * Draws one row per payment method from a JSON array: its title, a surcharge with the basket
 * currency when it is not zero, and an icon. The row at selectedPosition, which the activity sets,
 * is drawn pink with a colour icon; the other rows are grey with a grayscale icon. Rows are
 * recycled through a ViewHolder stored as the view's tag. The context is cast to
 * PaymentMethodsActivity to read the currency, so the adapter only works inside that screen.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;
import com.picasso.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsAdapter extends JSONArrayAdapter {

    protected JSONArray items;
    protected DiscountsAdapter adapter = null;
    /**
     * A negative start value means that neither position comparison in getView matches any row
     * before the first tap.
     */
    public int selectedPosition = -2;
    public ListView listView;

    public PaymentMethodsAdapter(Activity context, int resource, JSONArray elements) {
        super(context, resource, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        View rowView = convertView;
        // Inflation, holder setup and fonts happen only for new rows; a recycled row keeps its
        // holder and fonts.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView)rowView.findViewById(R.id.txtTitle);
            viewHolder.price = (TextView)rowView.findViewById(R.id.txtPrice);
            viewHolder.image = (ImageView)rowView.findViewById(R.id.imageView);
            viewHolder.line1 = rowView.findViewById(R.id.line1);
            viewHolder.line2 = rowView.findViewById(R.id.line2);
            rowView.setTag(viewHolder);

            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        // fill data
        try {
            final JSONObject item = (JSONObject) getItem(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.position = position;

            // Html.fromHtml turns markup and entities in the server title into plain text.
            holder.title.setText(Html.fromHtml(item.getString("title")).toString());

            // Show price only if it is not zero
            String price = item.getString("addPaymentSum");
            // Only these three exact spellings count as zero. For example "0.0" would still be
            // shown, and "1.50" is shown as 1.50 followed by the basket currency.
            if (price.equals("0.00") || price.equals("0,00") || price.equals("0")) {
                holder.price.setText("");
            } else {
                holder.price.setText(Html.fromHtml(price) + " " + ((PaymentMethodsActivity)context).getBasket().getCurrency());
            }

            String picUrl = item.getString("img");
            // Set selected colors
            int textColor;
            int lineColor;
            // line1 is hidden on every row; only line2 serves as the divider.
            holder.line1.setVisibility(View.INVISIBLE);
            if (position == selectedPosition) {
                textColor = context.getResources().getColor(R.color.TEXT_PINK);
                lineColor = textColor;
                holder.line2.setVisibility(View.VISIBLE);
                // An empty img value hides the icon. Visibility is set on every bind because a
                // recycled row may still show the previous row's icon.
                if (!picUrl.equals("")) {
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso picasso = Picasso.with(context);
                    picasso.load(picUrl).into(holder.image);
                } else {holder.image.setVisibility(View.INVISIBLE);}
            } else {
                textColor = context.getResources().getColor(R.color.TEXT_LIGHT_GREY);
                lineColor = textColor;
                holder.line2.setVisibility(View.VISIBLE);
                if (!picUrl.equals("")) {
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso picasso = Picasso.with(context);
                    picasso.load(picUrl).transform(new GrayscaleTransformation(picasso)).into(holder.image);
                } else {holder.image.setVisibility(View.INVISIBLE);}
                // The divider of the row just above the selected one is also pink, so the
                // selection is framed. For example, selectedPosition 3 colours line2 of rows 2 and
                // 3.
                if (selectedPosition == position+1) {
                    lineColor = context.getResources().getColor(R.color.TEXT_PINK);
                }
            }

            // Colours are set on every bind because a recycled view may still carry the previous
            // row's selected colours.
            holder.line2.setBackgroundColor(lineColor);
            holder.title.setTextColor(textColor);
            holder.price.setTextColor(textColor);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rowView;
    }

    /**
     * Holds elements in our custom row
     */
    static class ViewHolder {
        public TextView title;
        public TextView price;
        public ImageView image;
        public View line1;
        public View line2;
        public int position;
    }
}
