/*
 * Shows a loading message in an untitled dialog with a transparent background, built from the
 * loading_dialog layout. Touching outside doesn't dismiss it, and the back key both cancels it and
 * sends the hosting activity back.
 */
package com.GARLENOR.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.GARLENOR.BaltijosDidmena.MemberShop.ParentActivity;
import com.GARLENOR.BaltijosDidmena.MemberShop.R;

public class LoadingProgressDialog extends Dialog {

    Context context;
    View view;

    TextView txtText;


    public LoadingProgressDialog(Context context, String text) {
        super(context);
        // Requested before setContentView, which the constructor calls last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        this.context = context;

        view = getLayoutInflater().inflate(R.layout.loading_dialog, null);

        txtText = view.findViewById(R.id.textView);

        txtText.setText(text);

        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        this.cancel();
        ((ParentActivity) context).back();
    }
}
