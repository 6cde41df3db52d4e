package com.GARLENOR.BaltijosDidmena.MemberShop.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.PaymentWebActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.DrawerActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDataSourceDelegate;
import com.GARLENOR.BaltijosDidmena.MemberShop.MemberItemsDownloader;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity with data about 1 order
 */
public class OrderHistoryActivity extends DrawerActivity implements MemberItemsDataSourceDelegate
{
	/**
	 * Intent extra key. Its value must be the order's JSON as a string, as put by
	 * OrdersHistoryActivity.
	 */
	public static final String ORDER_MESSAGE = "com.GARLENOR.BaltijosDidmena.MemberShop.OrderHistoryActivity.ORDER_MESSAGE";
	protected JSONObject order = null;
	protected JSONArray items = null;
	/**
	 * Tells the payment result apart from other results in onActivityResult.
	 */
	private static final int REQUEST_CODE = 18;

	//For showing message about payment
	protected boolean notPaid;
	protected String orderId;
	protected String paymentUrl;

	SimpleViewPagerIndicator pageIndicator;

	@Override
	public
	void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_history_actvity);
        screenName = "Order";

		try
		{

			Intent intent = getIntent();
			// The order must contain orderid and payment_not_paid. payment_retry_url is read only
			// for unpaid orders, so paymentUrl stays null for paid ones.
			order = new JSONObject(intent.getStringExtra(ORDER_MESSAGE));
			orderId = order.getString("orderid");
			notPaid = order.getBoolean("payment_not_paid");

			if (notPaid)
				paymentUrl = order.getString("payment_retry_url");

		}
		catch (JSONException e)
		{e.printStackTrace();
			// Any missing field shows a server error toast and finishes the activity.
			Toast.makeText(getBaseContext(), getString(R.string.server_error),Toast.LENGTH_SHORT).show();
			finish();
		}

        loadDataIfNeeded();
	}

	/**
	 * Collects ids of the order items and downloads their details
	 */
	public void loadDataIfNeeded()
	{
		//We need to receive details about specific items informations next
		//For create list of items
		String[] itemsIds;

		try
		{
			// Every entry must carry article_oxid; one missing id makes the whole screen fail
			// through activityCantBeLoaded.
			items = order.getJSONArray("items");

			//Array of all items in this order
			int len = items.length();
			itemsIds = new String[len];

			for (int i = 0; i < len; i++)
			{
				itemsIds[i] = items.getJSONObject(i).getString("article_oxid");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			activityCantBeLoaded(getString(R.string.error));
			return;
		}


		//Downloads all items listed earlier
		MemberItemsDownloader itemsDownloader = new MemberItemsDownloader();
		// A positive count means item details are still being fetched, so the loading dialog stays
		// until itemsReceived hides it.
		int itemsToDownload = itemsDownloader.downloadItems(itemsIds, getApi(), this);
		//If we are waiting for items, then we show dialog
		if (itemsToDownload > 0)
			showLoadingDialog();
	}

	/**
	 * Method for rendering views when data received
	 */
	public void renderViews()
	{
		// A missing order field stops filling the remaining text views, but the items pager is
		// still set up below.
		try
		{
			((TextView) findViewById(R.id.txtOrderNumber)).setText(order.getString("ordernr"));
			((TextView) findViewById(R.id.txtOrderDate)).setText(order.getString("orderdate"));
			((TextView) findViewById(R.id.txtStatus)).setText(order.getString("status"));
			((TextView) findViewById(R.id.txtPayment)).setText(order.getString("payment_title"));
			((TextView) findViewById(R.id.txtReceiver)).setText(order.getString("fname") + " " + order.getString("lname"));

			//If payment not paid, show pay button

			if (notPaid)
			{
				// Unpaid orders show the buy button and paint the order number and its label pink;
				// paid orders hide the button.
				findViewById(R.id.viewForBuyButton).setVisibility(View.VISIBLE);

				//Paint ordernumber automatically in pink, if not paid
				int color = R.color.TEXT_PINK;

				((TextView) findViewById(R.id.txtOrderNumber)).setTextColor(getResources().getColor(color));
				((TextView) findViewById(R.id.txtOrderNumberWord)).setTextColor(getResources().getColor(color));
			}
			else
				findViewById(R.id.viewForBuyButton).setVisibility(View.GONE);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		//Initialize list of items

		initItemsList();
	}

	/**
	 * Initializes viewpager which holds order items
	 */
	public void initItemsList()
	{
		// The adapter reads the order's currency for each item price, so the order is handed over
		// as well.
		OrderHistoryItemsPagerListAdapter adapter = new OrderHistoryItemsPagerListAdapter(this, items, ((ViewGroup)findViewById(R.id.viewpager)));
		adapter.order = order;

		ViewPager myPager = (ViewPager) findViewById(R.id.viewpager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		pageIndicator = (SimpleViewPagerIndicator)findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(myPager);
		pageIndicator.notifyDataSetChanged();
	}

	/**
	 * Shows notification overlay
	 * @param textUp - text above
	 * @param textDown - text below
	 */
	public void showOverlay(String textUp, String textDown)
	{
		((TextView)(findViewById(R.id.txtOverlayUp))).setText(textUp);
		((TextView)(findViewById(R.id.txtOverlayDown))).setText(textDown);
		findViewById(R.id.overlay).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides notification overlay
	 */
	public void hideOverlay()
	{
		findViewById(R.id.overlay).setVisibility(View.GONE);
	}

	/**
	 * Called when items downloaded
	 */
	@Override
	public void itemsReceived()
	{
		// Views are rendered only after item details arrive, because the pager rows show them.
		renderViews();
		hideLoadingDialog();
	}

	@Override
	public void itemsNotReceived()
	{
		activityCantBeLoaded(getString(R.string.error));
	}

	/**
	 * When buy button pressed
	 * @param view
	 */
	public void btnBuyPressed(View view)
	{
		// Does nothing for a paid order, where paymentUrl was never set.
		if (notPaid)
			repeatPayment();
	}

	/**
	 * Repeats payment
	 */
	public void repeatPayment()
	{
		Intent intent =
				new Intent(this, PaymentWebActivity.class);
		intent.putExtra(PaymentWebActivity.URL_MESSAGE, paymentUrl);
		intent.putExtra(PaymentWebActivity.ORDER_ID_MESSAGE, orderId);
		startActivityForResult(intent,REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		//If result of the payment shows that order paid, then thank user and exit
		if (resultCode == RESULT_OK)
		{
			// Only a RESULT_OK from the payment request that carries a result status is acted on;
			// anything else leaves the screen as it is.
			if (requestCode == REQUEST_CODE)
			{
				if (data.hasExtra(PaymentWebActivity.RESULT_MESSAGE))
				{
					Bundle bun = data.getExtras();
					int status = bun.getInt(PaymentWebActivity.RESULT_MESSAGE);
					// Status 100 shows the thank-you overlay before leaving. Any other status
					// empties and refreshes the basket and opens the main activity at once.
					if (status == PaymentWebActivity.RESULT_PAYMENT_OK)
					{
						showSuccessAndClose();
					}
					else
					{
						getBasket().cleanBasket();
						getBasket().updateInfo(true);
						openMainActivity();
					}
				}
			}
		}
	}

	/**
	 * When repeated payment sucesful, we show overlay with success, and after 3 seconds open main activity
	 */
	public void showSuccessAndClose()
	{
		showOverlay(getString(R.string.order_confirm_complete),
				getString(R.string.order_confirm_thank_you));

		// The task runs on the Timer's own thread after 3 * 1000 = 3000 ms.
		Timer timer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				getBasket().cleanBasket();
				getBasket().updateInfo(true);
				openMainActivity();
			}
		};
		timer.schedule(task, 3 * 1000);
	}

}
