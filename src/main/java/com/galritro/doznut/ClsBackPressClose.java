/*
 * Builds the exit question from ClsLang texts on each onBackPressedMain call; the yes button
 * dismisses it and finishes the held activity, and the no button only dismisses it, leaving the
 * activity running.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks before the back key leaves the app.
 */
public class ClsBackPressClose {
    private Activity activity;

    public ClsBackPressClose(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressedMain() {
        ClsLang lang = new ClsLang(activity);
        new AlertDialog.Builder(activity)
                .setMessage(lang.getLang("back_finish_msg"))
                .setPositiveButton(lang.getLang("back_finish_msg_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismissing before finish() keeps the dialog window from outliving the
                        // activity that owns it.
                        activity.finish();
                    }
                })
                .setNegativeButton(lang.getLang("back_finish_msg_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
