/*
 * Shows a full-screen translucent dialog announcing server maintenance, with an end time and a
 * message supplied by the caller. onCreate dims the background and fills the labels with localized
 * strings from ClsLang and the two caller values. Its only button finishes the main activity
 * rather than just closing the dialog.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvatix.doznut.R;

/******************************************
 * 서버 점검 dialog
 *****************************************/
public class InspectionDialog extends Dialog {
    private Context context;
    private TextView title, subTitle, etimeTitle, contentTitle, doneButton;
    private TextView etimeView, contentView;
    private ClsLang lang;// DoZNut Lang.
    private String endTime, content;
    //생성자
    public InspectionDialog(Context context, String endTime, String content) {
        // The translucent, title-less theme lets the dimmed activity show behind the dialog
        // content.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.endTime = endTime;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lang = new ClsLang(context);// DoZNut Lang 정의

        // A fresh LayoutParams replaces the window attributes, so only FLAG_DIM_BEHIND with 0.8
        // applies and the screen behind is darkened to 80%.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;//흐리게 배경 처리.
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.inspection_dialog);

        title = (TextView)findViewById(R.id.inspection_title);
        subTitle = (TextView)findViewById(R.id.inspection_subTitle);
        etimeTitle = (TextView)findViewById(R.id.inspection_end_time_title);
        etimeView = (TextView)findViewById(R.id.inspection_end_time);
        contentTitle = (TextView)findViewById(R.id.inspection_content_title);
        contentView = (TextView)findViewById(R.id.inspection_content);
        doneButton = (TextView)findViewById(R.id.inspection_done);

        title.setText(lang.getLang("inspection_title"));
        subTitle.setText(lang.getLang("inspection_sub_title"));
        etimeTitle.setText(lang.getLang("inspection_end_time_title"));
        // A leading space separates each value from its title text.
        etimeView.setText(" " + endTime);
        contentTitle.setText(lang.getLang("inspection_content_title"));
        contentView.setText(" " + content);
        doneButton.setText(lang.getLang("dialog_confirm"));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActMain ma = ActMain.mainAct;
                // When no main activity is registered the tap does nothing, and the dialog stays
                // open.
                if(ma != null){
                    ma.finish();
                }
            }
        });
    }
}
