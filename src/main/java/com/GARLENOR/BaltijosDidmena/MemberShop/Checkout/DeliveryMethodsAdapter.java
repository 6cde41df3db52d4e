/*
 * Shows a list of delivery methods built from a JSON array, with up to two dependent drop-down
 * selects per method that appear only on the selected row. getView fills each recycled row from
 * its JSON item and highlights the row at selectedPosition. It then calls initSpinners and
 * fillParams. Per-row choices live in DeliveryDataHolder objects indexed by list position, so they
 * survive view recycling. Changing a spinner runs selectValueUpdated, which re-filters dependent
 * selects, rebuilds their spinners, recomputes the request params and toggles the description
 * label.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Checkout;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsAdapter;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;
import com.GARLENOR.FontUtils;
import com.GARLENOR.GlobalConfig;
import com.GARLENOR.JSONArrayAdapter;
import com.picasso.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryMethodsAdapter extends JSONArrayAdapter {

    /**
     * Per-row selection state, indexed by adapter position rather than by view, because row views
     * are recycled while the user's choices must persist.
     */
    public ArrayList<DeliveryDataHolder> dataHolders;

    /**
     * Position of the highlighted row. The initial -2 matches no row, and since position + 1 is at
     * least 1 it also never triggers the pink separator on the row above.
     */
    public int selectedPosition;
    public ListView listView;

    protected DiscountsAdapter adapter = null;
    protected JSONArray items;

    public DeliveryMethodsAdapter(Activity context, int rowViewResourceId, JSONArray data) {
        super(context, rowViewResourceId, data);
        dataHolders = new ArrayList<>();
        selectedPosition = -2;
    }

    /**
     * Complete means every select of the row has a stored spinner index of at least 1. Index 0 is
     * the prompt title that selectValuesArray puts first, so 0 means nothing chosen yet. Items
     * with hasSelects below 1 count as complete, and a JSONException while reading also falls
     * through to true.
     */
    public boolean isDeliveryTypeSelectedFully(DeliveryDataHolder deliveryDataHolder){
        try{
            int hasSelects = deliveryDataHolder.item.getInt("hasSelects");
            if (hasSelects<1)return true;

            for (int i = 0; i < hasSelects; i++) {
                DeliveryDataHolder dataHolder = getDataHolder(deliveryDataHolder.position);
                if (dataHolder.selectedValues.isEmpty())return false;
                if (dataHolder.selectedValues.get(i)<1)return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Caches a row's child views so a recycled row is refilled without repeated findViewById
     * calls. It also records which item and position the row currently shows, which the spinner
     * listeners read.
     */
    static class ViewHolder {
        public JSONObject item;
        public int position;
        public TextView title;
        public TextView price;
        public ImageView image;
        public View line1;
        public View line2;
        public TextView lblDescriptionOfSelection;
        public DeliveryMethodsActivity parent;
        public ArrayList<View> selects;
        public ArrayList<Spinner> spinners;
    }

    /**
     * Survives recycling. selectedValues holds raw spinner indices (prompt included),
     * filteredValues holds one list of allowed JSON values per select, and params holds the
     * key/value pairs built by fillParams.
     */
    public class DeliveryDataHolder{
        public int position;
        public JSONObject item;
        public HashMap<String,String> params;
        public ArrayList<ArrayList<JSONObject>> filteredValues = new ArrayList<>();
        public ArrayList<Integer> selectedValues = new ArrayList<>();
    }

    /**
     * Assumes getView has already padded dataHolders up to this position.
     */
    public DeliveryDataHolder getDataHolder(int position){
        return dataHolders.get(position);
    }

    public ArrayList<Integer> getSelectedValues(int position){
        return getDataHolder(position).selectedValues;
    }

    public ArrayList<ArrayList<JSONObject>> getFilteredValues(int position){
        return getDataHolder(position).filteredValues;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        // Only a freshly inflated row gets a new ViewHolder, and the layout supplies exactly two
        // select containers and two spinners. Rows therefore show at most two selects regardless
        // of hasSelects.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(rowViewResource, parent, false);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.title = (TextView) rowView.findViewById(R.id.txtTitle);
            viewHolder.price = (TextView) rowView.findViewById(R.id.txtPrice);
            viewHolder.image = (ImageView)rowView.findViewById(R.id.imageView);
            viewHolder.line1 = rowView.findViewById(R.id.line1);
            viewHolder.line2 = rowView.findViewById(R.id.line2);
            viewHolder.lblDescriptionOfSelection = (TextView)rowView.findViewById(R.id.lblDescriptionOfSelection);
            rowView.setTag(viewHolder);

            FontUtils.setCustomFont(rowView, context.getAssets());


            viewHolder.selects = new ArrayList<>();
            viewHolder.selects.add(rowView.findViewById(R.id.select1));
            viewHolder.selects.add(rowView.findViewById(R.id.select2));

            viewHolder.spinners = new ArrayList<>();
            viewHolder.spinners.add((Spinner)rowView.findViewById(R.id.spinner1));
            viewHolder.spinners.add((Spinner) rowView.findViewById(R.id.spinner2));
        }

        //Create data holder
        try {
            // Rows may first be requested out of order, so holders are added up to this position.
            dataHolders.get(position);
        } catch (IndexOutOfBoundsException e) {
            while (dataHolders.size() <= position)
                dataHolders.add(new DeliveryDataHolder());

        }
        // The holder keeps its previous choices when the row is rebound; only position and item
        // are refreshed.
        DeliveryDataHolder dataHolder = dataHolders.get(position);
        dataHolder.position = position;



        try {

            JSONObject item = (JSONObject)this.getItem(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.item = item;
            dataHolder.item = item;
            holder.position = position;



            // Html.fromHtml(...).toString() strips markup and decodes entities so plain text is
            // shown.
            holder.title.setText(Html.fromHtml(item.getString("title")).toString());

            // An item with an "error" key shows that message in the price line instead of the
            // delivery time.
            if (item.has("error")) {
                holder.price.setText(item.optString("error"));
            } else {
                holder.price.setText(Html.fromHtml(item.getString("delivery_time_title")).toString());
            }


            // Long titles (over 70 characters after HTML stripping) get a smaller text size to fit
            // the row.
            if(holder.title.getText().length() > 70)
                holder.title.setTextSize(8);
            else
                holder.title.setTextSize(12);

            String picUrl = item.getString("img");

            holder.line1.setVisibility(View.INVISIBLE);

            int color;
            int lineColor;
            // The selected row uses pink text and the image in colour. Other rows use grey text
            // and a grayscale image. An empty img string hides the image view without loading
            // anything.
            if(position == selectedPosition){
                lineColor = color = context.getResources().getColor(R.color.TEXT_PINK);
                holder.line2.setVisibility(View.VISIBLE);
                if(!picUrl.equals("")) {
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso p = Picasso.with(this.context);
                    p.load(item.getString("img")).into(holder.image);

                }else {
                    holder.image.setVisibility(View.INVISIBLE);
                }
            }else{
                lineColor = color = context.getResources().getColor(R.color.TEXT_LIGHT_GREY);
                holder.line2.setVisibility(View.VISIBLE);
                if(!picUrl.equals("")) {
                    holder.image.setVisibility(View.VISIBLE);
                    Picasso p = Picasso.with(this.context);
                    p.load(picUrl).transform(new GrayscaleTransformation(p)).into(holder.image);
                }else {
                    holder.image.setVisibility(View.INVISIBLE);
                }

                // The row directly above the selected one keeps grey text but gets a pink
                // separator line. For example, with selectedPosition 3, row 2 has a pink line2.
                if(selectedPosition == position + 1){
                    lineColor = context.getResources().getColor(R.color.TEXT_PINK);
                }


            }

            holder.line2.setBackgroundColor(lineColor);
            holder.title.setTextColor(color);
            holder.price.setTextColor(color);

            int maxSelects = holder.selects.size();
            int hasSelects = item.getInt("hasSelects");

            // A select container is visible only on the selected row and only for indices below
            // hasSelects. With hasSelects 1, select1 shows and select2 is GONE.
            for (int i = 0; i < maxSelects; i++) {
                if (i<hasSelects && selectedPosition == position) {
                    holder.selects.get(i).setVisibility(View.VISIBLE);
                }else{
                    holder.selects.get(i).setVisibility(View.GONE);
                }
            }

            //Mark as hidden
            if (selectedPosition != position) holder.lblDescriptionOfSelection.setVisibility(View.GONE);


            //Collect selects data
            initSpinners(holder);
            //Fill params
            fillParams(holder);

        } catch (JSONException e) {
            e.printStackTrace();
        }



        return rowView;
    }

    /**
     * filterValues must run first, because selectValuesArray reads the filtered lists it stores.
     * Each spinner lists the select's title followed by the filtered value titles.
     */
    public void initSpinners(DeliveryMethodsAdapter.ViewHolder holder){
        try {
            int position = holder.position;
            final JSONObject item = (JSONObject) this.getItem(position);
            int hasSelects = item.getInt("hasSelects");

            filterValues(holder);


            for (int i = 0; i < hasSelects; i++) {
                final JSONObject selectData = item.getJSONArray("select").getJSONObject(i);
                ArrayList<String> selectValuesArrayList = selectValuesArray(holder, i);

                final Spinner spinner = holder.spinners.get(i);
                final int index = i;

                spinner.setPrompt(selectData.getString("title"));

                //The index you want to select
                int selectedValue = 0;

                // The first time a select is seen, a stored index of 0 (the prompt) is inserted at
                // this slot. Later binds restore the stored index instead.
                try {
                    getSelectedValues(holder.position).get(i);
                    selectedValue = getSelectedValues(holder.position).get(i);
                } catch(IndexOutOfBoundsException e) {
                    getSelectedValues(holder.position).add(index,selectedValue);
                }

                DeliveryMethodSelectAdapter spinnerArrayAdapter = new DeliveryMethodSelectAdapter(
                        GlobalConfig.context, android.R.layout.simple_spinner_item, selectValuesArrayList);

                spinnerArrayAdapter.setDropDownViewResource(R.layout.quantity_spinner_item);

                spinner.setAdapter(spinnerArrayAdapter);
                spinner.setSelection(selectedValue);

                // The listener compares against the stored index, so a callback reporting the
                // already-stored position (such as the one following setSelection) changes
                // nothing. It reads holder.position when it fires, so a recycled holder targets
                // whatever row it currently shows.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int spinnerPosition, long id) {
                        int currentSelectedItem = getSelectedValues(holder.position).get(index);
                        if(currentSelectedItem != spinnerPosition)
                        {
                            getSelectedValues(holder.position).set(index, spinnerPosition);
                            selectValueUpdated(holder, index);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes all filtered lists, then rebuilds only the spinners whose filterBy.select points
     * at the changed select index. Their stored indices in selectedValues are not touched here.
     */
    public void selectValueUpdated(DeliveryMethodsAdapter.ViewHolder holder, int index){
        try {
            this.filterValues(holder);
            int position = holder.position;
            JSONObject item = (JSONObject)this.getItem(position);
            int hasSelects = item.getInt("hasSelects");

            for (int i = 0; i < hasSelects; i++) {
                JSONObject select = item.getJSONArray("select").getJSONObject(i);
                if (select.has("filterBy")){
                    JSONObject filterBy = select.getJSONObject("filterBy");
                    int selectId = filterBy.getInt("select");
                    if (selectId==index){
                        //Do reload
                        Spinner spinner = holder.spinners.get(i);
                        ArrayList<String> selectValuesArrayList = selectValuesArray(holder, i);

                        DeliveryMethodSelectAdapter spinnerArrayAdapter = new DeliveryMethodSelectAdapter(
                                GlobalConfig.context, android.R.layout.simple_spinner_item, selectValuesArrayList);

                        spinnerArrayAdapter.setDropDownViewResource(R.layout.quantity_spinner_item);


                        spinner.setAdapter(spinnerArrayAdapter);
                        spinnerArrayAdapter.notifyDataSetChanged();
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        fillParams(holder);
        //Check
        DeliveryDataHolder dataHolder = getDataHolder(holder.position);
        // When all selects are chosen and the item sets showTextAfterSelection to 1, the label
        // shows the configured field of the chosen value. Otherwise the method returns early and
        // leaves the label as it was.
        if (!isDeliveryTypeSelectedFully(dataHolder)) {
            holder.lblDescriptionOfSelection.setVisibility(View.GONE);
        }else{
            String titleString = "";
            try {
                if (dataHolder.item.has("showTextAfterSelection") && dataHolder.item.getInt("showTextAfterSelection")==1){
                    int selectIndex = dataHolder.item.getInt("showTextAfterSelection_selectIndex");
                    String field = dataHolder.item.getString("showTextAfterSelection_field");
                    // Spinner indices include the prompt at 0, so subtracting 1 gives the position
                    // in the filtered list. A stored 2 picks filteredValues[selectIndex][1].
                    int selectedIndex = dataHolder.selectedValues.get(selectIndex) - 1;
                    JSONObject obtainedValue = dataHolder.filteredValues.get(selectIndex).get(selectedIndex);
                    titleString = obtainedValue.getString(field);
                    Log.v("","");
                }else {
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            holder.lblDescriptionOfSelection.setText(titleString);
            holder.lblDescriptionOfSelection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the row's params map on every call. It always holds delivery_method_oxid, plus one
     * entry per select keyed by that select's return_field.
     */
    public void fillParams(DeliveryMethodsAdapter.ViewHolder holder){
        int position = holder.position;
        JSONObject item = (JSONObject)this.getItem(position);

        DeliveryDataHolder dataHolder  = getDataHolder(holder.position);
        dataHolder.params = new HashMap<String,String>();

        try {
            dataHolder.params.put("delivery_method_oxid",item.getString("oxid"));

            int hasSelects = item.getInt("hasSelects");

            for (int i = 0; i < hasSelects; i++) {

                ArrayList<JSONObject> selectValuesData = selectValuesDataArray(holder, i);

                int selectIndex = getSelectedValues(holder.position).get(i);
                // Converts the spinner index to a filtered-list index. When the prompt is still
                // chosen this yields -1, get(-1) throws, and the parameter is stored as an empty
                // string.
                selectIndex = selectIndex - 1;

                JSONObject select = item.getJSONArray("select").getJSONObject(i);
                String returnField = select.getString("return_field");
                String field = select.getString("field");
                JSONObject selectedObject = null;
                try{
                    selectedObject = selectValuesData.get(selectIndex);
                    dataHolder.params.put(returnField,selectedObject.getString(field) );
                }catch(IndexOutOfBoundsException e){
                    //Error happened
                     dataHolder.params.put(returnField, "");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the allowed values for each select in index order. A select without filterBy keeps
     * all its values. A select with filterBy keeps only values whose childField equals the
     * parentField of the value chosen in the parent select.
     */
    public void filterValues(DeliveryMethodsAdapter.ViewHolder holder) throws JSONException {

        int position = holder.position;
        JSONObject item = (JSONObject)this.getItem(position);

        int hasSelects = item.getInt("hasSelects");
        for (int i = 0; i < hasSelects; i++) {

            JSONObject select = item.getJSONArray("select").getJSONObject(i);
            ArrayList<JSONObject> data = new ArrayList<JSONObject>();

            if (select.has("filterBy"))
            {
                JSONObject filterBy = select.getJSONObject("filterBy");
                int selectId = filterBy.getInt("select");
                int selectedValue = 0;
                try{
                    // If the parent still shows its prompt, this index is -1 and the lookup
                    // throws. The child's list then stays empty.
                    selectedValue = getSelectedValues(holder.position).get(selectId)-1;
                    String parentField = filterBy.getString("parentField");
                    String childField = filterBy.getString("childField");

                    // The parent's list comes from the stored filteredValues. It reflects this
                    // pass only when the parent's index is lower than this select's, since lists
                    // are rebuilt in ascending order.
                    ArrayList<JSONObject> parentValues = selectValuesDataArray(holder, selectId);
                    String value = parentValues.get(selectedValue).getString(parentField);
                    JSONArray fullData = select.getJSONArray("values");

                    int fullDataItemsCount = fullData.length();
                    for (int g = 0; g < fullDataItemsCount; g++) {
                        JSONObject singleDataObject = fullData.getJSONObject(g);
                        String singleValue = singleDataObject.getString(childField);
                        if (singleValue.equals(value))
                        {
                            data.add(singleDataObject);
                        }

                    }
                }catch(IndexOutOfBoundsException e){
                    //Error happened Do nothing
                }
            }else{
                JSONArray dataArray = select.getJSONArray("values");
                int dataCount = dataArray.length();
                for (int j = 0; j < dataCount; j++) {
                    JSONObject singleDataObject = dataArray.getJSONObject(j);
                    data.add(singleDataObject);
                }
            }

            ArrayList<ArrayList<JSONObject>> allData = getDataHolder(position).filteredValues;

            // Slots fill in ascending order, so when the list is shorter add(i, ...) appends
            // exactly at index i. Later passes overwrite the slot.
            if(allData.size()>i){
                allData.set(i, data);
            }else{
                allData.add(i, data);
            }
        }
    }

    /**
     * The returned labels line up with spinner positions: position 0 is the select's title and
     * position p is filtered value p - 1. With values A and B the list is [title, A, B].
     */
    public ArrayList<String> selectValuesArray(DeliveryMethodsAdapter.ViewHolder holder, int index) throws JSONException {
        Log.d("selectValuesArray", "index: " + index);

        ArrayList<JSONObject> data = selectValuesDataArray(holder, index);

        ArrayList<String> list = new ArrayList<String>();

        JSONObject parent = (JSONObject)this.getItem(holder.position);
        JSONObject select = parent.getJSONArray("select").getJSONObject(index);
        list.add(select.getString("title"));

        for (JSONObject singleDataObject : data) {
            list.add(singleDataObject.getString("title"));
        }
        return list;
    }

    /**
     * Returns the stored list itself, not a copy, as last built by filterValues.
     */
    public ArrayList<JSONObject> selectValuesDataArray(DeliveryMethodsAdapter.ViewHolder holder, int index) {
        return getFilteredValues(holder.position).get(index);
    }
}
