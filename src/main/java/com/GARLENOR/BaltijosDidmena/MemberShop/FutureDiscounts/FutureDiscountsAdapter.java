/*
 * Binds each upcoming-sale JSON object to a banner row with a title, a start date, a background
 * image and an express-delivery marker. Rows are sized from width and height, which the caller
 * sets before the list draws. Child views are found once per inflated row and kept in a ViewHolder
 * tag. Colours for the text strip and the title are applied once at inflation, while the per-item
 * fields are bound again on every call.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureDiscountsAdapter extends JSONArrayAdapter {

    public FutureDiscountsAdapter(Activity context, int rowViewResource, JSONArray elements) {
        super(context, rowViewResource, elements);
    }
    
    public int width;
    public int height;

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // reuse views
        
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            // The size is fixed at inflation, so width and height must be set before the first row
            // is drawn.
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            params.width = width;
            params.height = height;
            rowView.setLayoutParams(params);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.lblTitle);
            viewHolder.counter = (TextView) rowView.findViewById(R.id.lblCounter);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.imageBackground);
            viewHolder.viewExpress = rowView.findViewById(R.id.viewExpress);

            rowView.setTag(viewHolder);
            FontUtils.setCustomFont(rowView, context.getAssets());
            rowView.findViewById(R.id.textsBackground)
                    .setBackgroundColor(context.getResources().getColor(R.color.FUTURE_DISCOUNT_ROW_TEXT_BACKGROUND));
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.FUTURE_DISCOUNT_ROW_TEXT));
        }


        // fill data
        try {
            ViewHolder holder = (ViewHolder) rowView.getTag();

            JSONObject json = (JSONObject) getItem(position);
            holder.title.setText(Html.fromHtml(json.getString("sTitle")).toString());
            holder.counter.setText(renderActiveFromString(json.getString("oxactivefrom")));
            Picasso.with(context).load(json.getString("mob_img"))
                    .into(holder.image);
            
            // The marker shows only when nfqexpressdelivery is present and equals 1. Otherwise it
            // is set to GONE, which also resets a recycled row.
            if (json.has("nfqexpressdelivery") && json.getInt("nfqexpressdelivery") == 1) {
                holder.viewExpress.setVisibility(View.VISIBLE);
            } else {
                holder.viewExpress.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rowView;
    }
    
    /**
     * Takes a fixed ten-character prefix, so the input must be at least ten characters long or
     * substring throws; anything after the prefix, such as a time, is dropped.
     */
    public String renderActiveFromString(String activeFrom) {
        // keep only the date part (yyyy-MM-dd)
        return activeFrom.substring(0, 10);
    }

    // contains data belonging to a view 
    static class ViewHolder {
        public TextView title;
        public TextView counter;
        public ImageView image;
        public View viewExpress;
    }
}
