/*
 * Shows the user's orders. onCreate starts an asynchronous "users/get_account_orders" request and
 * then builds the list with a still-null array, so the list is filled only when the response
 * arrives. A status of 100 with a non-empty "data.orders" array fills the list, while status 300
 * goes to the inherited failure handling. An empty array, any other status or malformed JSON shows
 * a toast and closes the screen. Tapping a row sends that order, serialised as a JSON string, to
 * OrderHistoryActivity.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.APIReceiver;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberAPI;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberApplication;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Which is used to shows list of orders in account to user
 *
 */
public class OrdersHistoryActivity extends DrawerActivity implements APIReceiver
{
	protected JSONArray orders = null;

	protected ListView listView = null;

	protected OrdersAdapter adapter = null;

	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders_history_activity);
        screenName = "Orders";

        // ordersLoaded uses adapter, so the response must only be handled after initListView below
        // has created it.
        loadDataIfNeeded();

		initListView();
	}

	/**
	 * If orders not loaded then load them
	 */
	public void loadDataIfNeeded()
	{
		// orders is set only by a successful response, so a freshly created activity always
		// requests the data.
		if (orders == null)
			{
			loadData();
			}

	}

	/**
	 * Download orders from server
	 */
	public void loadData()
	{
		showLoadingDialog();
		MemberAPI api = ((MemberApplication) this.getApplication()).getApi();
		api.downloadAsync("users", "get_account_orders", "GET", null, null, this);
	}

	@Override
	/**
	 * Called when server is answered
	 */
	public void responseFromApiReceived(JSONObject jObject, Map<String, String> info)
	{
		// The dialog is hidden before branching, so every outcome, including finish, leaves no
		// loading dialog behind.
		hideLoadingDialog();
		int status;
		try
		{
			status = jObject.getInt("status");
			JSONArray array;

			switch (status)
			{
				case 300:
					responseFromApiReceivedFailure(jObject);
					break;
				case 100:

					array = jObject.getJSONObject("data").getJSONArray("orders");
					// An empty array is reported with a "no orders" toast and the screen is closed
					// instead of showing an empty list.
					if (array.length() > 0)
					{
						orders = array;
						ordersLoaded();
					}
					else
					{
						Toast.makeText(getBaseContext(), getString(R.string.orders_no_orders), Toast.LENGTH_SHORT).show();
						this.finish();
					}
					break;
				default:
					Toast.makeText(getBaseContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					finish();
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			Toast.makeText(getBaseContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * When orders info loaded, then notify list view about data change
	 */
	public void ordersLoaded()
	{
		// The adapter was built around the null array, so the downloaded array has to be handed
		// over before notifying the list.
		adapter.setElements(orders);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Init list view for rendering orders
	 */
	public void initListView()
	{
		listView = (ListView) findViewById(R.id.listView);

		// orders is normally still null here; the real data arrives later through setElements in
		// ordersLoaded.
		adapter = new OrdersAdapter(this, R.layout.orders_history_row, orders);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(orderClickedListener);
	}

	/**
	 * When order selected we open order details activity
	 */
	protected AdapterView.OnItemClickListener orderClickedListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		{
			//Get JSON object from adapter
			JSONObject order = (JSONObject) adapter.getItem(position);
			Intent intent =
					new Intent(OrdersHistoryActivity.this, OrderHistoryActivity.class);
			// The order is passed as text, and OrderHistoryActivity parses it back into a
			// JSONObject from this extra.
			intent.putExtra(OrderHistoryActivity.ORDER_MESSAGE, order.toString());
			startActivity(intent);
		}
	};
}
