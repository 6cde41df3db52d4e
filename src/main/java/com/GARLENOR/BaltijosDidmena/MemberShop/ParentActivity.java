/*
 * Base activity for the app's screens. On create it pins portrait orientation, stores itself as
 * GlobalConfig.context for MemberAPI, sets the locale, refreshes the basket currency and forwards
 * each lifecycle step to GCMHelper. responseFromApiReceived hides the loading dialog and sends
 * status 100 to responseFromApiReceivedSuccess, which subclasses override. Every other status goes
 * to responseFromApiReceivedFailure. The class also provides dialogs, navigation to the main and
 * login screens, double-press back, font setup for content views and analytics calls through
 * MemberApplication.
 */
package com.GARLENOR.BaltijosDidmena.MemberShop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.GARLENOR.BaltijosDidmena.MemberShop.Discounts.DiscountsActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.GCM.GCMHelper;
import com.GARLENOR.BaltijosDidmena.MemberShop.Login.LoginActivity;
import com.GARLENOR.FontUtils;
import com.GARLENOR.GlobalConfig;
import com.GARLENOR.UpdateCheckerBoss;
import com.GARLENOR.widgets.LoadingProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParentActivity extends Activity {
	protected LoadingProgressDialog internetActivityDialog;
    /**
     * Request code that openLoginActivity passes to startActivityForResult, so the login result
     * can be recognised in onActivityResult.
     */
    public final static int REQUEST_CODE_LOGIN = 20;
    public final static String EXTRA_GCM_MESSAGE = "gcm_message";
    /**
     * When true, back must be pressed twice within 2000 ms to leave; see onBackPressed.
     */
    public boolean doubleBack = false;
    public String screenName = null; // Screen name reported to Google Analytics
    /**
     * Time in ms of the previous back press while doubleBack is on; it stays 0 until the first
     * press.
     */
    private long back_pressed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock the screen to portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This must run before getBasket, because a first getBasket builds the MemberAPI, whose
        // constructor creates the CookieSyncManager from GlobalConfig.context.
        GlobalConfig.context = this;
        Localization.setSystemLocale();
        getBasket().updateCurrencyIfNeeded();
        GCMHelper.getInstance(this).onCreate();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A NullPointerException raised while tracking the screen is printed and does not stop
        // onStart.
        try {
            trackScreen(screenName);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        UpdateCheckerBoss.instance(this).checkForUpdateIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dropped on pause, so the next showLoadingDialog builds a new one.
        if (internetActivityDialog != null) {
            internetActivityDialog.cancel();
            internetActivityDialog = null;
        }
        GCMHelper.getInstance(this).onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GCMHelper.getInstance(this).onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCMHelper.getInstance(this).onStop();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Without this, getIntent() would keep returning the intent that first started the
        // activity.
        setIntent(newIntent);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        try {
            // The platform action bar title is looked up by resource name. Any failure is logged,
            // and the content fonts are still applied. Only this View overload is overridden, so
            // setContentView with a layout id skips this font setup.
            int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            TextView actionBarTitle = (TextView) getWindow().findViewById(actionBarTitleId);
            if (actionBarTitle != null) {
                FontUtils.setCustomFont(actionBarTitle, getAssets());
            }
        } catch (Exception err) {
            Log.e("Fonts", "Failed to obtain action bar title reference");
        }
        prepareFonts();
    }

    protected void prepareFonts() {
        FontUtils.setCustomFont(parentView(), getAssets());
    }

    public ViewGroup parentView() {
        return (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * The id must refer to an EditText in the current layout; a missing view or a view of another
     * type makes this throw.
     */
    protected String editTextString(Integer editTextId) {
        EditText editText = (EditText) findViewById(editTextId);
        return editText.getText().toString();
    }

    public void showLoadingDialog() {
        if (internetActivityDialog == null) {
            internetActivityDialog = new LoadingProgressDialog(this, this.getString(R.string.loading));
        }

        internetActivityDialog.show();
    }

    /**
     * Only cancels the dialog; the instance is kept, so the next showLoadingDialog shows the same
     * one.
     */
    public void hideLoadingDialog() {
        if (internetActivityDialog != null) {
            internetActivityDialog.cancel();
        }
    }

    public MemberAPI getApi() {
        return ((MemberApplication) getApplication()).getApi();
    }

    public Basket getBasket() {
        return ((MemberApplication) this.getApplication()).getBasket();
    }

    public void fullBasketReset() {
        ((MemberApplication) this.getApplication()).fullBasketReset();
    }

    protected boolean isLoggedIn() {
        return ((MemberApplication) this.getApplication()).getBasket().loggedIn;
    }

    /**
     * Both object and info must be non-null. A reply without an integer status makes getInt throw,
     * and the call ends in responseFromApiError. Example: {"status":300} goes to
     * responseFromApiReceivedFailure, which opens the login screen.
     */
    public void responseFromApiReceived(JSONObject object, Map<String, String> info) {
        hideLoadingDialog();
        try {
            Log.v("ParentActivity", "Request: " + info.toString());
            Log.v("ParentActivity", "Object: " + object.toString());
            if (object.getInt("status") == 100) {
                responseFromApiReceivedSuccess(object);
            } else {
                responseFromApiReceivedFailure(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            responseFromApiError();
        }
    }

    /**
     * Subclasses override this to use a status 100 reply; the loading dialog is already hidden by
     * the time it runs.
     */
    public void responseFromApiReceivedSuccess(JSONObject object) {
        // Do nothing, override if need to handle something more
    }

    /**
     * Status 499 shows the reply's "data" string as the message. Every other status, including the
     * 901 and 902 replies that MemberAPI builds, shows the generic server error.
     */
    public void responseFromApiReceivedFailure(JSONObject object) {
        try {
            int status = object.getInt("status");
            switch (status) {
                case 300:
                    openLoginActivity();
                    break;
                case 499:
                    showServerErrorWithReceivedMessage(object);
                    break;
                default:
                    showServerErrorMessage();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showServerErrorMessage();
        }
    }

    public void responseFromApiError() {
        showServerErrorMessage();
    }

    public void showServerErrorMessage() {
        if (!isFinishing()) {
            this.showInfoMessage(R.string.error, R.string.server_error, R.string.ok);
        }
    }

    public void showServerErrorWithReceivedMessage(JSONObject object) {
        if (!isFinishing()) {
            try {
                // If the reply has no "data" value, the exception is printed and no dialog
                // appears.
                String message = object.getString("data");
                this.showInfoMessage(R.string.error, message, R.string.ok);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The OK button has an empty listener, so tapping it only dismisses the dialog. The String
     * overload below differs only in taking the message as literal text.
     */
    public void showInfoMessage(int title, int text, int okButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text);

        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showInfoMessage(int title, String text, int okButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text);

        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * CLEAR_TASK together with NEW_TASK empties the task and starts DiscountsActivity as its only
     * activity, so none of the earlier screens remain beneath it.
     */
    public void openMainActivity() {
        this.hideLoadingDialog();
        Intent intent = new Intent(this, DiscountsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void goBackToMainActivity() {
        // With CLEAR_TOP alone, an existing DiscountsActivity in the task comes to the front and
        // the activities above it are finished. If there is none, a new one is pushed.
        Intent i = new Intent(this, DiscountsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void openLoginActivity() {
        this.hideLoadingDialog();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, ParentActivity.REQUEST_CODE_LOGIN);
    }

    public void activityCantBeLoaded(String toastMessage) {
        Toast toast = Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_SHORT);
        toast.show();
        // finish() does not end the calling method, so callers should return after this call.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Example with doubleBack on: a press at 10000 ms, with the last one at 0, shows the toast
        // and stores 10000. A press at 11500 falls within 10000 + 2000 and goes back. A press at
        // 12500 instead shows the toast again and restarts the window.
        if (! doubleBack) {
            super.onBackPressed();
        } else {
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            }
            back_pressed = System.currentTimeMillis();
        }
    }

    public void focusOnEdit(View view) {
        // The clicked view's tag holds the id name of the field to focus; for example, tag "email"
        // resolves to R.id.email in this package. A missing tag or an unknown name makes this
        // throw.
        int targetId = getResources().getIdentifier(view.getTag().toString(), "id", getPackageName());
        View target = findViewById(targetId);
        target.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns true at the first field whose text is null or empty. Whitespace counts as filled,
     * and an empty array gives false.
     */
    protected boolean formHasEmptyFields(EditText[] required) {
        boolean hasEmptyFields = false;
        for (EditText cur : required) {
            if (cur.getText() == null || cur.getText().toString().equals("")) {
                hasEmptyFields = true;
                break;
            }
        }

        return hasEmptyFields;
    }

    public void trackScreen(String screenName) {
        MemberApplication app = ((MemberApplication)this.getApplication());
        app.trackScreen(screenName);
    }

    public void trackEvent(String category, String action, String label) {
        MemberApplication app = ((MemberApplication)this.getApplication());
        app.trackEvent(category, action, label);
    }

    public void back() {
        this.finish();
    }

    /**
     * True only for the package id checked below and only before the fixed cutoff date parsed
     * here. Any other package, or a parse failure, gives false.
     */
    public boolean shouldAddEuros() {
        boolean addEuros = false;
        if (this.getPackageName().equals("com.GARLENOR.BaltijosDidmena.MemberShop.lt")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date new2015Year = sdf.parse("2015-01-01");
                Date today = new Date();
                if (today.before(new2015Year)) {
                    addEuros = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return addEuros;
    }

    /**
     * Makes the same package check, but returns true only strictly between the two cutoff dates
     * parsed here.
     */
    public boolean shouldAddLitas() {
        boolean addLitas = false;
        if (this.getPackageName().equals("com.GARLENOR.BaltijosDidmena.MemberShop.lt")) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date new2015Year = sdf.parse("2015-01-01");
                Date half2015Year = sdf.parse("2015-07-01");
                Date today = new Date();
                if (today.after(new2015Year) && today.before(half2015Year)) {
                    addLitas = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return addLitas;
    }
}
