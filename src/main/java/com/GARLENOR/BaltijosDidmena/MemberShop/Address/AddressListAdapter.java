/*
 * Renders each address entry as one row showing street and house number. Rows are recycled through
 * a ViewHolder kept in the view tag, and the inherited JSONObjectAdapter supplies the entries,
 * context and row layout.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Address;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.JSONObjectAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends JSONObjectAdapter {
    public  AddressListAdapter(Activity context, int resource, JSONObject elements){
        super(context, resource, elements);
    }

    static class ViewHolder{
        public TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View rowView = convertView;

        // Only new rows are inflated and get the custom font. Recycled rows already carry their
        // holder.
        if(rowView == null){
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.lblTitle);

            rowView.setTag(viewHolder);

            FontUtils.setCustomFont(rowView, context.getAssets());
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        try {
            JSONObject content = (JSONObject) this.getItem(position);
            // Html.fromHtml decodes HTML entities in the stored values, and toString then drops
            // any markup.
            holder.title.setText(android.text.Html.fromHtml(content.getString("oxaddress__oxstreet") + " " + content.getString("oxaddress__oxstreetnr")).toString());
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        String addressTitle = String.valueOf(holder.title.getText());
        // With at most one entry and a title under two characters, the row shows the new-address
        // label instead. For example, an empty street and house number leave only the joining
        // space.
        if(getCount() <= 1 && addressTitle.length() < 2)
        {
            holder.title.setText(R.string.new_address);
        }

        return rowView;
    }
}
