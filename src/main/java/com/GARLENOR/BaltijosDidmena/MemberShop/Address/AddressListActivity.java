/*
 * Lists the user's saved addresses and opens AddressActivity to edit one or add a new one. The
 * list comes from the ADDRESSES_MESSAGE extra when given, otherwise from a get_all_address
 * request, and initListView binds it to AddressListAdapter. When AddressActivity returns,
 * onActivityResult reloads the list in normal mode. In order mode it instead forwards a returned
 * key to this screen's caller and closes.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends DrawerActivity {

    public static final String ADDRESSES_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressListActivity.ADDRESSES_MESSAGE";
    public static final String SHOW_BASKET_BAR_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressListActivity.SHOW_BASKET_BAR_MESSAGE";
    public static final String IS_ORDER_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.AddressListActivity.IS_ORDER_MESSAGE";
    /**
     * Request code shared by both launches of AddressActivity. onActivityResult checks it only in
     * order mode.
     */
    private static final int REQUEST_CODE = 15;
    /**
     * When true, the screen acts as an address picker: a returned key is passed back instead of
     * reloading the list.
     */
    protected boolean isOrder;

    /**
     * Address entries keyed by address key. null triggers loading from the server.
     */
    JSONObject addresses = null;
    public ListView listView;
    protected AddressListAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_list_activity);
        screenName = "Addresses";

        Intent intent = getIntent();
        // If the addresses string is malformed, parsing throws before IS_ORDER_MESSAGE is read.
        // isOrder then stays false and addresses stays null, so the list is loaded from the
        // server.
        try {
            if (intent.hasExtra(SHOW_BASKET_BAR_MESSAGE)) {
                showBasketBar = intent.getBooleanExtra(SHOW_BASKET_BAR_MESSAGE, false);
            } else {
                showBasketBar = false;
            }

            if (intent.hasExtra(ADDRESSES_MESSAGE)) {
                addresses = new JSONObject(intent.getStringExtra((ADDRESSES_MESSAGE)));
            }

            if (intent.hasExtra(IS_ORDER_MESSAGE)) {
                isOrder = intent.getBooleanExtra(IS_ORDER_MESSAGE, false);
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }

        if(addresses == null){
            loadAddresses();
        }
        else{
            initListView();
        }

    }

    @Override
    public void responseFromApiReceivedSuccess(JSONObject result){
        // Responses are handled by the individual request callbacks.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.address_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled;

        switch(item.getItemId()){
            // No key extra is sent, so AddressActivity opens an empty form in create mode.
            case R.id.btnNewAddress:
                Intent intent = new Intent(this, AddressActivity.class);
                intent.putExtra(AddressActivity.SHOW_BASKET_BAR_MESSAGE, showBasketBar);
                startActivityForResult(intent, REQUEST_CODE);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Any status other than 100, or a parse error, falls through to the error toast and closes the
     * screen.
     */
    public void loadAddresses(){
        showLoadingDialog();
        MemberAPI api = getApi();
        api.downloadAsync("users", "get_all_address", "GET", null, null, new APIReceiver() {
            @Override
            public void responseFromApiReceived(JSONObject jObject, Map<String, String> info) {
                hideLoadingDialog();
                try {
                    int status = jObject.getInt("status");
                    switch (status) {
                        case 100:
                            addresses = jObject.getJSONObject("data");
                            initListView();
                            // Returning here skips the error toast and finish below.
                            return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(getBaseContext(),getString(R.string.error),Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Each call builds a new adapter, so a reload replaces the whole list.
     */
    public void initListView(){
        listView = (ListView) findViewById(R.id.listView);
        adapter = new AddressListAdapter(this, R.layout.address_list_row, addresses);
        final Activity activity = this;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends both the key and the entry's JSON, because AddressActivity fills its form
                // only when a key is present.
                final JSONObject address = (JSONObject) adapter.getItem(position);
                Intent intent = new Intent(activity, AddressActivity.class);
                intent.putExtra(AddressActivity.ADDRESS_KEY_MESSAGE, adapter.key(position));
                intent.putExtra(AddressActivity.ADDRESS_MESSAGE, address.toString());
                intent.putExtra(AddressActivity.SHOW_BASKET_BAR_MESSAGE, showBasketBar);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

        listView.setAdapter(adapter);
    }

    /**
     * In normal mode the list reloads whatever the result, since an add or edit may have changed
     * it. In order mode only a non-empty returned key closes this screen, passing the key on;
     * otherwise the picker stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
       if(!isOrder) {
           addresses = null;
           loadAddresses();
       }
        else if(resultCode == RESULT_OK && requestCode == REQUEST_CODE && data.hasExtra(AddressActivity.ADDRESS_KEY_MESSAGE)){
            String addressKey = data.getExtras().getString(AddressActivity.ADDRESS_KEY_MESSAGE);
            if(addressKey != null && addressKey.length() > 0){
                Intent intent = new Intent();
                intent.putExtra(AddressActivity.ADDRESS_KEY_MESSAGE, addressKey);
                this.setResult(RESULT_OK, intent);
                finish();
            }
        }
    }


}
