/*
 * Turns a JSON array of sales into list rows, with an optional extra first row that renders an
 * HTML snippet in a WebView. When setTTS receives a non-empty string, getCount adds one row,
 * getItemViewType marks position 0 as the Tts type, and getView shifts every later position back
 * by one before reading the array. Sale rows are inflated once, sized with the public width and
 * height, and reused through a ViewHolder kept in the view tag. The HTML row uses only width and
 * ttsWebViewClient, and all three fields are read when a row is inflated, so callers set them
 * before the list first asks for views.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Discounts;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONArrayAdapter;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountsAdapter extends JSONArrayAdapter {
    
    /**
     * The integer values are what getItemViewType returns, so they must stay within 0 to
     * getViewTypeCount() minus 1, as ListView requires.
     */
    public enum RowType {
        Sale(0),
        Tts(1);
        
        private final int value;
        
        RowType(int value)
        {
            this.value = value;
        }
        
        public int getValue()
        {
            return value;
        }
    }
    
    /**
     * A null or empty value hides the HTML row; any other value adds it at position 0.
     */
    protected String topTTS = null;
    /**
     * Applied only when a row is inflated, so changing these later does not resize rows the list
     * is already reusing.
     */
    public int width;
    public int height;
    public int ttsRowViewResource;
    public WebViewClient ttsWebViewClient;

    /**
     * Caches the sale row's child views so that binding a reused row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        public TextView title;
        public TextView counter;
        public ImageView image;
        public View viewExpress;
    }
    
    static class ViewHolderTts {
        public WebView webView;
    }
    
    public DiscountsAdapter(Activity context, int resource, JSONArray elements) {
        super(context, resource, elements);
    }
    
    public void setTTS(String newTTS) {
        topTTS = newTTS;
    }
    
    protected boolean showTTS() {
        return topTTS != null && topTTS.length() > 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Position 0 is routed here only while showTTS() is true, so sale binding below never sees
        // the HTML row.
        if (getItemViewType(position) == RowType.Tts.getValue()) {

            return getTTSView(position, convertView, parent);
        }

        View rowView = convertView;
        ViewHolder viewHolder;

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            
            ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            rowView.setLayoutParams(layoutParams);
            
            viewHolder = new ViewHolder();
            
            viewHolder.title = (TextView)rowView.findViewById(R.id.lblTitle);
            viewHolder.counter = (TextView)rowView.findViewById(R.id.lblCounter);
            viewHolder.image = (ImageView)rowView.findViewById(R.id.imageBackground);
            viewHolder.viewExpress = rowView.findViewById(R.id.viewExpress);
            
            rowView.setTag(viewHolder);
            
            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        try {
            viewHolder = (ViewHolder) rowView.getTag();

            // With the HTML row shown, list position 1 reads array index 0 and position 5 reads
            // index 4. Without it, positions map directly.
            JSONObject rowData = (JSONObject)getItem(position + (showTTS() ? -1 : 0));

            viewHolder.title.setText(Html.fromHtml(rowData.getString("sTitle")).toString());
            // The adapter's context must be a DiscountsActivity, or this cast throws
            // ClassCastException.
            viewHolder.counter.setText(((DiscountsActivity)context).renderTimeLeftString(rowData.getString("oxactiveto")));
            Picasso.with(context).load(rowData.getString("mob_img")).into(viewHolder.image);
            
            // The badge is shown only when the key exists and equals 1. Otherwise it is set to
            // GONE explicitly, because a reused row may still be VISIBLE from an earlier sale.
            if (rowData.has("nfqexpressdelivery") && rowData.getInt("nfqexpressdelivery") == 1) {
                viewHolder.viewExpress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.viewExpress.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // If a key is missing, the fields set before the failure keep their new values and the
            // rest keep whatever the reused row last showed.
            e.printStackTrace();
        }

        return rowView;
    }
    
    public View getTTSView(int position, View convertView, ViewGroup parent) {
        
        View rowView = convertView;
        ViewHolderTts viewHolder;
        
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(ttsRowViewResource, parent, false);
            
            ViewGroup.LayoutParams layoutParams = rowView.getLayoutParams();
            layoutParams.width = width;
            rowView.setLayoutParams(layoutParams);
            
            viewHolder = new ViewHolderTts();

            viewHolder.webView = (WebView) rowView.findViewById(R.id.webView);
            viewHolder.webView.setWebViewClient(ttsWebViewClient);

            rowView.setTag(viewHolder);
        }

        viewHolder = (ViewHolderTts) rowView.getTag();

        // The HTML is reloaded on every bind, against a fixed base URL, so a new setTTS value
        // appears once the list rebinds this row.
        viewHolder.webView.loadDataWithBaseURL("http://invalidurl/", topTTS, "text/html", "UTF-8", "");
        
        return rowView;
    }
    
    @Override
    public int getCount() {
        // For example, 5 sales with the HTML row give 6 rows, and a null array with the HTML row
        // gives 1.
        return (showTTS() ? 1 : 0) + (elements != null ? elements.length() : 0);
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return showTTS() ? (position == 0 ? RowType.Tts.getValue() : RowType.Sale.getValue()) : RowType.Sale.getValue();
    }
    
    /**
     * Two types give sale rows and HTML rows separate reuse pools, so getTTSView receives only
     * convertViews that hold a ViewHolderTts tag.
     */
    public int getViewTypeCount()
    {
        return 2;
    }
}
