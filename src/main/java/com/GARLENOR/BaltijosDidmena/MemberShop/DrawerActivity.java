/*
 * Serves as the shared base screen that wraps each subclass layout in a navigation drawer and
 * keeps the drawer menu, basket counters and basket reservation countdown in step with the shared
 * Basket. setContentView builds the drawer shell and looks up every menu view, so it has to run
 * before onResume, which registers this activity as the basket's current activity and redraws the
 * counters, the bottom bar and the menu. Menu buttons open other screens or call the API, and the
 * logout reply comes back through responseFromApiReceived. While the basket holds items, an
 * executor posts a countdown tick to the UI thread each second, and each tick can end the
 * reservation or offer to reset it; onPause stops the ticks.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.Checkout.BasketItemsListActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.FutureDiscounts.FutureDiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.RegisterActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.OrdersHistoryActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Profile.UserProfileActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.Share.InviteFriendActivity;
import com.GARLENOR.WebkitCookieManagerProxy;

import java.net.CookieHandler;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Subclasses must call setContentView with their own layout in onCreate, because onResume and
 * renderMainMenu use the views that setContentView looks up.
 */
public abstract class DrawerActivity extends ParentActivity implements APIReceiver {
    protected FrameLayout actContent;
    protected DrawerLayout fullLayout;
    /**
     * When false, the bottom basket bar stays hidden even when the basket has items, but
     * renderBasketInfoBottomBar still starts the countdown.
     */
    protected boolean showBasketBar = true;

	/** ActionBarDrawerToggle indicates the presence of Navigation Drawer in the action bar */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * When true, basketUpdated shows a toast and leaves this screen for the main activity once the
     * basket count drops below one.
     */
    public boolean closeIfBasketIsEmpty = false;

    //Views of main menu items
    public View headButtonsContainer,
    btnSales, lineSales,
    btnFuture, lineFuture,
    btnOrders, lineOrders,
    btnFAQ, lineFAQ,
    btnDelivery, lineDelivery,
    btnInvite, lineInvite,
    btnLanguage, lineLanguage,
    btnLogout, lineLogout,
    btnAbout, lineAbout,
    btnLogin, lineLogin,
    btnRegister, lineRegister;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The shell is inflated without a parent, the subclass layout is inflated into its
        // actualContent frame, and only then is the shell set as the window content, so the drawer
        // surrounds the screen's own views.
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_activity, null);
        actContent = (FrameLayout) fullLayout.findViewById(R.id.actualContent);

        getLayoutInflater().inflate(layoutResID, actContent, true);
        super.setContentView(fullLayout);

        //Header buttons
        headButtonsContainer = fullLayout.findViewById(R.id.headButtonsContainer);

        //Sales
        btnSales = fullLayout.findViewById(R.id.btnSales);
        lineSales = fullLayout.findViewById(R.id.lineSales);

        //Future
        btnFuture = fullLayout.findViewById(R.id.btnFuture);
        lineFuture = fullLayout.findViewById(R.id.lineFuture);

        //Orders history
        btnOrders = fullLayout.findViewById(R.id.btnOrders);
        lineOrders = fullLayout.findViewById(R.id.lineOrders);

        //FAQ
        btnFAQ = fullLayout.findViewById(R.id.btnFAQ);
        lineFAQ = fullLayout.findViewById(R.id.lineFAQ);

        //Delivery and payment
        btnDelivery = fullLayout.findViewById(R.id.btnDelivery);
        lineDelivery = fullLayout.findViewById(R.id.lineDelivery);

        //Friend's Invitation
        btnInvite = fullLayout.findViewById(R.id.btnInvite);
        lineInvite = fullLayout.findViewById(R.id.lineInvite);

        //Language select
        btnLanguage = fullLayout.findViewById(R.id.btnLanguage);
        lineLanguage = fullLayout.findViewById(R.id.lineLanguage);

        //Logout
        btnLogout = fullLayout.findViewById(R.id.btnLogout);
        lineLogout = fullLayout.findViewById(R.id.lineLogout);

        //About
        btnAbout = fullLayout.findViewById(R.id.btnAbout);
        lineAbout = fullLayout.findViewById(R.id.lineAbout);

        //Login
        btnLogin = fullLayout.findViewById(R.id.btnLogin);
        lineLogin = fullLayout.findViewById(R.id.lineLogin);

        //Register
        btnRegister = fullLayout.findViewById(R.id.btnRegister);
        lineRegister = fullLayout.findViewById(R.id.lineRegister);

        // Both calls need the views found above: initDrawer attaches the toggle to fullLayout, and
        // initLanguageSelect looks up the language button and line.
        initDrawer();
        initLanguageSelect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity registers here and clears itself in onPause, so only the resumed activity
        // is the basket's current activity.
        getBasket().currentActivity = this;
        // The views are redrawn on each resume because the basket or the login state may have
        // changed while another screen was on top; renderBasketInfoBottomBar also restarts the
        // countdown when the basket has items.
        getBasket().updateInfo(false);
        renderBasketInfoInDrawer();
        renderBasketInfoBottomBar();
        this.renderMainMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        getBasket().currentActivity = null;
        // Stopping the executor ends ticks that would otherwise keep posting UI updates to a
        // paused screen. The ended dialog is cancelled and the field cleared, so a new one can be
        // built after resume.
        stopBasketBarTimer();
        if (basketTimeEndedDialog != null) {
            basketTimeEndedDialog.cancel();
            basketTimeEndedDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the reset offer here keeps its window from outliving the activity.
        if (timerResetDialog != null) {
            timerResetDialog.dismiss();
        }
    }

    /**
     * Called when the session changes, so that the logged-in and logged-out menu sets are swapped.
     */
    public void loginStatusChanged() {
        this.renderMainMenu();
    }

    public void renderMainMenu() {
        // Logged in shows the header and the orders, FAQ, delivery, invite and logout entries;
        // logged out shows about, login and register instead. Sales, future and language entries
        // are not touched here.
        boolean isLoggedIn = isLoggedIn();

        headButtonsContainer.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //Orders history
        btnOrders.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        lineOrders.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //FAQ
        btnFAQ.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        lineFAQ.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //Delivery and payment
        btnDelivery.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        lineDelivery.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //Friend's Invitation
        btnInvite.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        lineInvite.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //Logout
        btnLogout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        lineLogout.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);

        //About
        btnAbout.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        lineAbout.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);

        //Login
        btnLogin.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        lineLogin.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);

        //Register
        btnRegister.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        lineRegister.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
    }


    /**
     * This will setup the drawer to be toggled with the action bar icon
     *
     * This implementation uses the default ActionBarDrawerToggle provided by
     * the V4 Support library
     */
    public void initDrawer() {
        // The toggle uses the ic_drawer icon with open and close descriptions, and it is set as
        // the drawer listener so the icon state follows the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                                                  fullLayout,
                                                  R.drawable.ic_drawer,
                                                  R.string.drawer_open,
                                                  R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                //Do nothing here
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //Do nothing here
                super.onDrawerOpened(drawerView);
            }
        };
        fullLayout.setDrawerListener(mDrawerToggle);

        // The home button has to be enabled for the toggle to receive the icon click in
        // onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    public void closeDrawer() {
		fullLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home icon click and opens or closes the drawer; any other item
        // falls through to the parent.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle is null when setContentView was never called, hence the check before
        // syncState.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    public void btnBasketPressed(View view) {
        openBasket();
    }

    public void btnProfilePressed(View view) {
        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivity(intent);
    }

    public void btnSalesPressed(View view) {
        closeDrawer();
        openMainActivity();
    }

    public void btnFuturePressed(View view) {
        Intent intent = new Intent(this, FutureDiscountsActivity.class);
        startActivity(intent);
    }

    public void btnOrdersPressed(View view) {
        Intent intent = new Intent(this, OrdersHistoryActivity.class);
        startActivity(intent);
    }

    public void btnFAQPressed(View view) {
        closeDrawer();
        // The page key chooses which text page TextActivity loads; FAQ, delivery and about all
        // follow this pattern with their own key and title.
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_faq_page");
        intent.putExtra(TextActivity.TITLE_MESSAGE, this.getString(R.string.FAQ));
        startActivity(intent);
    }

    public void btnDeliveryPressed(View view) {
        closeDrawer();
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_shipping_page");
        intent.putExtra(TextActivity.TITLE_MESSAGE, this.getString(R.string.shipping));
        startActivity(intent);
    }

    public void btnAboutPressed(View view) {
        closeDrawer();
        Intent intent = new Intent(this, TextActivity.class);
        intent.putExtra(TextActivity.PAGE_MESSAGE, "get_about_page");
        intent.putExtra(TextActivity.TITLE_MESSAGE, this.getString(R.string.about));
        startActivity(intent);
    }

    public void btnInvitePressed(View view) {
        Intent intent = new Intent(this, InviteFriendActivity.class);
        startActivity(intent);
    }

    /**
     * The language button gets its click listener in initLanguageSelect, so this handler does
     * nothing.
     */
    public void btnLanguagePressed(View view) {
        //logic in initLanguageSelect method
    }

    public void btnLoginPressed(View view) {
        this.openLoginActivity();
    }

    public void btnLogoutPressed(View view) {
        closeDrawer();
        // The activity is passed as the receiver, so the logout reply comes back to
        // responseFromApiReceived, which hides the loading dialog.
        this.showLoadingDialog();
        MemberAPI api = this.getApi();
        api.downloadAsync("users", "logout", "GET", null, null, this);
    }

    public void btnRegisterPressed(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void responseFromApiReceived(JSONObject result, Map<String, String> info) {
        // Only the users/logout reply is handled here, and info must carry controller and action
        // keys. Everything else goes to the parent. On logout all cookies are removed, which needs
        // the default CookieHandler to be a WebkitCookieManagerProxy for the cast, then the basket
        // is fully reset and the main screen opened.
        if (info.get("controller").equals("users") && info.get("action").equals("logout")) {
            this.trackEvent("User action", "Logout", "");
            this.hideLoadingDialog();

            WebkitCookieManagerProxy cookieManager = (WebkitCookieManagerProxy)CookieHandler.getDefault();
            cookieManager.removeAll();

            this.fullBasketReset();
            this.openMainActivity();
        } else {
            super.responseFromApiReceived(result, info);
        }
    }

    /**
     * Each language button carries its position in languages_ids as an Integer tag, and this
     * listener passes that position to setLanguage.
     */
    protected View.OnClickListener languagesButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setLanguage((Integer)v.getTag());
        }
    };

    protected void initLanguageSelect() {
        // With no language ids the entry is hidden. With exactly one, the button shows the name at
        // position 0 and is tagged with 0. With two or more, the entry is hidden and an error is
        // logged. Both typed arrays are recycled after use.
        TypedArray languages = getResources().obtainTypedArray(R.array.languages_ids);
        int count = languages.length();

        if (count < 1) {
            findViewById(R.id.btnLanguage).setVisibility(View.GONE);
            findViewById(R.id.lineLanguage).setVisibility(View.GONE);
        } else if (count == 1) {
            int langPosition = 0;
            TypedArray languageNames = getResources().obtainTypedArray(R.array.languages_names);

            Button button = (Button)findViewById(R.id.btnLanguage);
            View line = findViewById(R.id.lineLanguage);

            button.setText(languageNames.getString(langPosition));
            button.setTag(new Integer(langPosition));
            button.setOnClickListener(languagesButtonClicked);
            button.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            languageNames.recycle();

        } else {
            Log.e("initLanguageSelect", "More than two languages per app is not implemented!");
            findViewById(R.id.btnLanguage).setVisibility(View.GONE);
            findViewById(R.id.lineLanguage).setVisibility(View.GONE);
        }
        languages.recycle();
    }

    protected void setLanguage(int languagePosition) {
        // An id such as lt_LT is handed to Localization, which stores country lt and region LT;
        // the main activity is then reopened.
        final TypedArray languages = getResources().obtainTypedArray(R.array.languages_ids);
        String languageId = languages.getString(languagePosition);
        languages.recycle();
        Localization.setLocaleFromId(languageId);
        this.openMainActivity();
    }

    /**
     * Redraws both basket views and then, on screens that set closeIfBasketIsEmpty, leaves for the
     * main activity once the basket holds no items.
     */
    public void basketUpdated() {
        renderBasketInfoInDrawer();
        renderBasketInfoBottomBar();
        if (closeIfBasketIsEmpty && this.getBasket().count() < 1) {
            Toast.makeText(getBaseContext(), getString(R.string.basket_is_empty), Toast.LENGTH_SHORT).show();
            openMainActivity();
        }
    }

    /**
     * The drawer counter is hidden for an empty basket and otherwise shows the item count.
     */
    public void renderBasketInfoInDrawer() {

        Basket basket = getBasket();

        if (basket.isEmpty()) {
            findViewById(R.id.basketCounter).setVisibility(View.GONE);
        } else {
            findViewById(R.id.basketCounter).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.basketCounter)).setText(Integer.toString(basket.count()));
        }
    }

    public void renderBasketInfoBottomBar() {
        Basket basket = getBasket();

        // An empty basket always hides the bar, whatever showBasketBar says. In that case the
        // countdown is stopped.
        if (basket.isEmpty() == true) {
            findViewById(R.id.basketBar).setVisibility(View.GONE);
            stopBasketBarTimer();
        } else {
            if (showBasketBar == true) {
                findViewById(R.id.basketBar).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.basketBar).setVisibility(View.GONE);
            }

            // Stop comes before start because startBasketBarTimer creates a new executor each time
            // and overwrites the field, so an executor still running at that point could not be
            // stopped later and would keep ticking.
            stopBasketBarTimer();
            startBasketBarTimer();

            ((TextView)findViewById(R.id.basketCounterBar)).setText(Integer.toString(basket.count()));

        }
    }

    /**
     * Splits the basket's seconds left into minutes and seconds; for example 125 gives 125 / 60 =
     * 2 minutes and 125 - 120 = 5 seconds, which is formatted as 02:05.
     */
    public String renderBasketTimeLeft() {
        Basket basket = getBasket();

        long timeLeft = basket.timeLeft();
        long minutes = timeLeft / 60;
        long seconds = timeLeft - (60 * minutes);

        return String.format("%02d:%02d", minutes, seconds);
    }

    Runnable timerBasketTimeTask;
    ScheduledThreadPoolExecutor timerBasketThreadPoolExecutor;
    ScheduledFuture<?> basketPeriodicFuture;
    public AlertDialog timerResetDialog;

    public void startBasketBarTimer() {

        // The tick runs on an executor thread and computes the text there; view changes and
        // dialogs are posted to the UI thread.
        timerBasketTimeTask = new Runnable() {
            @Override
            public void run() {
                final String timeLeft = renderBasketTimeLeft();

                DrawerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Basket basket = getBasket();

                        basketTimer().setText(timeLeft);

                        // Below one second the reservation is over; a tick posted before the basket
                        // was emptied is ignored. basketTimeEnded stops the executor, and any open
                        // reset offer is dropped.
                        if (!basket.isEmpty() && basket.timeLeft() < 1) {
                            basketTimeEnded();
                            if (timerResetDialog != null) {
                                timerResetDialog.dismiss();
                                timerResetDialog = null;
                            }
                        }

                        // Checked on every tick while time is left. The basket is told the dialog
                        // was shown before the dialog is built.
                        if (basket.timeLeft() > 0 && basket.shouldShowResetTimerDialog()) {
                            basket.resetTimerDialogWasShown();
                            AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);

                                builder.setTitle(timerResetDialogTitle())
                                    .setMessage(R.string.NFQ_RESERVATION_UPDATE_DESCRIPTION);
                                builder.setPositiveButton(R.string.NFQ_RESERVATION_UPDATE_BUTTON, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        showLoadingDialog();
                                        // Both outcomes hide the loading dialog and clear the
                                        // field, so the else branch below stops retitling a dialog
                                        // that is gone.
                                        basket.resetBasketTime(new Basket.TimerWasResetDelegate(){
                                            @Override
                                            public void timerWasReset() {
                                                hideLoadingDialog();
                                                timerResetDialog = null;
                                            }
                                            @Override
                                            public void timerWasNotReset() {
                                                hideLoadingDialog();
                                                timerResetDialog = null;
                                            }
                                        });
                                    }
                                });
                                // Cancel only closes the dialog. The field keeps it until the
                                // end-of-reservation path or onDestroy dismisses it.
                                builder.setNegativeButton(R.string.NFQ_RESERVATION_UPDATE_BUTTON_CANCEL, null);

                                timerResetDialog = builder.create();
                                timerResetDialog.show();
                        } else if (timerResetDialog != null && timerResetDialog.isShowing()) {
                            timerResetDialog.setTitle(timerResetDialogTitle());
                        }
                    }
                });
            }
               };

        // A new two-thread executor is created on every start; the task runs with no initial delay
        // and then once a second until shutdownNow in stopBasketBarTimer.
        timerBasketThreadPoolExecutor = (ScheduledThreadPoolExecutor)
        Executors.newScheduledThreadPool(2);

        basketPeriodicFuture = timerBasketThreadPoolExecutor.scheduleAtFixedRate(timerBasketTimeTask,
                                                                                 0, 1, TimeUnit.SECONDS);


    }

    /**
     * The title ends with the current mm:ss, so retitling the dialog on each tick turns it into a
     * live countdown.
     */
    private CharSequence timerResetDialogTitle() {
        return this.getString(R.string.NFQ_RESERVATION_UPDATE_TIMER_HEAD) + " " + this.renderBasketTimeLeft();
    }

    public TextView basketTimerTextView;

    /**
     * The view is looked up once and cached for later ticks.
     */
    public TextView basketTimer() {
        if (basketTimerTextView == null) {
            basketTimerTextView = (TextView)findViewById(R.id.basketTime);
        }
        return basketTimerTextView;
    }

    /**
     * Does nothing before the first start. shutdownNow cancels the periodic task, and calling it
     * again on a stopped executor has no further effect.
     */
    public void stopBasketBarTimer() {
        if (timerBasketThreadPoolExecutor != null)
            timerBasketThreadPoolExecutor.shutdownNow();
    }

    public AlertDialog basketTimeEndedDialog = null;

    /**
     * Stops the countdown first so no further tick fires while this dialog is up. The dialog
     * cannot be cancelled, so only OK closes it, and OK empties the basket and asks it to refresh
     * with updateInfo(true).
     */
    public void basketTimeEnded() {
        this.stopBasketBarTimer();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error).setMessage(R.string.basket_reservation_ended);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Basket basket = getBasket();
                basket.cleanBasket();
                basket.updateInfo(true);
            }

        });
        basketTimeEndedDialog = builder.create();
        basketTimeEndedDialog.setCancelable(false);
        basketTimeEndedDialog.show();
    }

    public void btnHomeClicked(View view) {
        openMainActivity();
    }

    public void btnBasketBarClicked(View view) {
        openBasket();
    }

    public void openBasket() {
        Intent intent = new Intent(this, BasketItemsListActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key toggles the drawer
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The drawer is looked up by the drawer_layout id. The menu key closes it if it is
            // open and opens it otherwise, and the key is always consumed.
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
