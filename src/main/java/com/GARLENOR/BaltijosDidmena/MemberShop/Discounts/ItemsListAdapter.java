/*
 * Backs a product grid with JSON item objects and can append one loading row after them. getCount
 * adds that row while isLoading is true, getItemViewType marks every position past the base count
 * as VIEW_TYPE_LOADING, and getView hands such positions to getFooterView instead of binding item
 * data. Item rows are sized from width and height and keep their child views in a ViewHolder tag.
 * The loading row is sized from the two footer fields. Callers set isLoading and the size fields,
 * then call notifyDataSetChanged so the list asks for the new count.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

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

public class ItemsListAdapter extends JSONArrayAdapter {
    
    /**
     * Pixel size given to each item row only when it is first inflated, so it must be set before
     * rows are drawn; later changes reach only newly inflated rows.
     */
    public int width;
    public int height;
    /**
     * Pixel size of the loading row, applied again on every getFooterView call.
     */
    public int widthLoadingFooter;
    public int heightLoadingFooter;


    public ItemsListAdapter(Activity context, int rowViewResource, JSONArray elements) {
        super(context, rowViewResource, elements);
    }

    /**
     * When true, one extra position past the data holds the loading row; for example 20 items give
     * a count of 21, and position 20 is the footer.
     */
    public boolean isLoading = false;
    @Override
    public int getCount() {
        return super.getCount() + (isLoading ? 1 : 0);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        // Footer positions have no JSON object, because getItem returns null for them, so they
        // must not reach the binding code below.
        if (getItemViewType(position) == VIEW_TYPE_LOADING) {
            return getFooterView(position, rowView, parent);
        }
        // reuse views

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            params.width = width;
            params.height = height;
            rowView.setLayoutParams(params);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.textTitle);
            viewHolder.description = (TextView) rowView.findViewById(R.id.textDescription);
            viewHolder.price = (TextView) rowView.findViewById(R.id.textPrice);
            viewHolder.priceOld = (TextView) rowView.findViewById(R.id.textPriceOld);
            viewHolder.soldOutText = (TextView) rowView.findViewById(R.id.textSoldOut);
            viewHolder.stockCounter = (TextView) rowView.findViewById(R.id.textStockCount);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.imageView);
            // Set once per inflated view with a bitwise OR, so the old price stays struck through
            // however often the view is recycled.
            viewHolder.priceOld.setPaintFlags(viewHolder.priceOld.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            rowView.setTag(viewHolder);
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        // fill data
        try {
            ViewHolder holder = (ViewHolder) rowView.getTag();
            JSONObject json = (JSONObject) getItem(position);
            
            holder.title.setText(Html.fromHtml(json.getString("oxtitle")).toString());
            
            holder.description.setText(Html.fromHtml(json.getString("oxshortdesc")).toString());
            holder.price.setText(Html.fromHtml(json.getString("oxfprice")).toString());
            // The old price is optional; an empty string is set when it is absent so a recycled
            // row does not show the previous item's value.
            holder.priceOld.setText(
                    json.has("oxftprice") ? Html.fromHtml(json.getString("oxftprice")).toString() : ""
            );
            
            holder.soldOutText.setText(context.getString(R.string.sold_out));
            
            Picasso.with(context).load(json.getString("oximg"))
                    .into(holder.image);
            // stock_flag picks one of four states: below zero is sold out, zero is reserved, 1 to
            // 3 shows a count, and 4 or more shows the description. Each branch sets all three
            // visibilities because a recycled row may carry any earlier state. For stock_flag 2,
            // the counter shows the stock_count_in_list format filled with 2.
            int stockFlag = json.getInt("stock_flag");
            if (stockFlag < 0) {
                holder.soldOutText.setVisibility(View.VISIBLE);
                holder.stockCounter.setVisibility(View.INVISIBLE);
                holder.description.setVisibility(View.INVISIBLE);
            } else if (stockFlag == 0) {
                holder.stockCounter.setText(context.getString(R.string.reseved));
                holder.stockCounter.setVisibility(View.VISIBLE);
                holder.soldOutText.setVisibility(View.INVISIBLE);
                holder.description.setVisibility(View.INVISIBLE);
            } else if (stockFlag < 4) {
                holder.stockCounter.setVisibility(View.VISIBLE);
                holder.soldOutText.setVisibility(View.INVISIBLE);
                holder.description.setVisibility(View.INVISIBLE);
                holder.stockCounter.setText(String.format(context.getString(R.string.stock_count_in_list), stockFlag));
            } else {
                // in stock
                holder.soldOutText.setVisibility(View.INVISIBLE);
                holder.description.setVisibility(View.VISIBLE);
                holder.stockCounter.setVisibility(View.INVISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rowView;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the data, which means the loading row, yield null.
        if (position < super.getCount()) return super.getItem(position);
        else return null;
    }

    // contains data belonging to a view 
    static class ViewHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public TextView priceOld;
        public TextView soldOutText;
        public TextView stockCounter;
        public ImageView image;
    }

    public static final int VIEW_TYPE_LOADING = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    /**
     * Two view types let the list recycle loading rows and item rows separately, so getView never
     * gets a footer view to bind item data into.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position < super.getCount() ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    /**
     * Inflates the loading layout only when no recycled view is passed in; the list passes back
     * only views of the same type.
     */
    public View getFooterView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.item_cell_loading, parent, false);
        }
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        params.width = widthLoadingFooter;
        params.height = heightLoadingFooter;
        convertView.setLayoutParams(params);
        return convertView;
    }
}
