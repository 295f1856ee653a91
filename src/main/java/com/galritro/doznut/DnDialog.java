package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * The app's own alert/confirm dialog. Callers set the texts and the click listeners of btnConfirm
 * and btnCancle, then call showDialog(); a listener closes it with closeDialog().
 */
public class DnDialog extends Dialog {
    public TextView btnConfirm;
    public TextView btnCancle;
    private TextView title;
    private TextView body;

    public DnDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dn_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The page waits for an answer, so only the buttons close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        title = (TextView) findViewById(R.id.dn_dialog_title);
        body = (TextView) findViewById(R.id.dn_dialog_body);
        btnConfirm = (TextView) findViewById(R.id.dn_dialog_confirm);
        btnCancle = (TextView) findViewById(R.id.dn_dialog_cancle);

        ClsLang lang = new ClsLang(context);
        btnConfirm.setText(lang.getLang("dialog_confirm"));
        btnCancle.setText(lang.getLang("dialog_cancle"));
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBody(String text) {
        body.setText(text);
    }

    /** For an alert; the next dialog shows the cancel button again. */
    public void hideCancleBtn() {
        btnCancle.setVisibility(View.GONE);
    }

    public void showDialog() {
        show();
    }

    public void closeDialog() {
        dismiss();
        btnCancle.setVisibility(View.VISIBLE);
    }
}
