package com.GARLENOR;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when the user touches the screen outside the text fields.
 */
public class KeyboardAutoHider {

    /**
     * Every view under viewId that is not an EditText hides the keyboard when touched. The touch
     * itself still goes on to the view, so buttons keep working. Views added later are not
     * covered.
     */
    public static void makeKeyboardAutohidable(final Activity activity, int viewId) {
        View topView = activity.findViewById(viewId);
        if (topView != null) {
            hideOnTouch(activity, topView);
        }
    }

    protected static void hideOnTouch(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideOnTouch(activity, group.getChildAt(i));
            }
        }
    }

    protected static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
