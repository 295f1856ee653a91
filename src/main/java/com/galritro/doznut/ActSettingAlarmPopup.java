/*
 * Lets the user pick one of three alarm popup modes. It pre-selects the radio button whose key
 * matches the stored value. On a new pick it stores that option's key in ClsSetting and asks the
 * ActSetting instance captured at creation to refresh its summary. The activity is its own
 * checked-change listener for all three buttons and keeps them exclusive itself, because they are
 * not tied together by a group. Like ActSetting, an instance recreated with saved state finishes
 * at once.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class ActSettingAlarmPopup extends Activity implements CompoundButton.OnCheckedChangeListener {
    private TextView[] setLangText = null;
    private ClsBackPressClose backPressClose = null;
    private ClsLang lang = null;
    private Context settingCon = null;
    private LinearLayout settingAlarmAlarmPopupNavigationBar = null;
    private ImageView settingAlarmAlarmPopupClose = null;
    private AppCompatRadioButton settingAlarmAlarmPopupAlwaysReceiveRadio = null;
    private AppCompatRadioButton settingAlarmAlarmPopupOnscreenReceiveRadio = null;
    private AppCompatRadioButton settingAlarmAlarmPopupOffRadio = null;
    private ActSetting settingAct = null;
    private ClsSetting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            finish();
            return;
        }

        // Captures the settings screen that ActSetting.onCreate stored, so every later selection
        // can call setAlarmAlarmPopup on it.
        settingAct = ActSetting.settingAct;

        setContentView(R.layout.act_setting_alarm_popup);
        if(settingCon == null) {
            settingCon = this;
        }

        if(lang == null) {
            lang = new ClsLang(settingCon);
        }

        if(setting == null) {
            setting = new ClsSetting(settingCon);
        }

        if(backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        initSetting();
    }

    @Override
    public void finish() {
        super.finish();
        // The screen underneath holds still while this one slides out to the left.
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }

    private void initSetting(){
        setLang();
        setEvent();
    }

    private void setEvent(){
        if(settingAlarmAlarmPopupNavigationBar == null) {
            settingAlarmAlarmPopupNavigationBar = (LinearLayout)findViewById(R.id.setting_alarm_alarm_popup_navigation_bar);
        }
        settingAlarmAlarmPopupNavigationBar.setBackgroundResource(R.color.pointColor);

        if(settingAlarmAlarmPopupClose == null) {
            settingAlarmAlarmPopupClose = (ImageView) findViewById(R.id.setting_alarm_alarm_popup_close);
        }
        settingAlarmAlarmPopupClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingAlarmAlarmPopupClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(settingAlarmAlarmPopupAlwaysReceiveRadio == null) {
            settingAlarmAlarmPopupAlwaysReceiveRadio = (AppCompatRadioButton)findViewById(R.id.setting_alarm_alarm_popup_always_receive_radio);
        }
        // All three buttons share this activity's onCheckedChanged, which tells them apart by view
        // id.
        settingAlarmAlarmPopupAlwaysReceiveRadio.setOnCheckedChangeListener(this);

        if(settingAlarmAlarmPopupOnscreenReceiveRadio == null) {
            settingAlarmAlarmPopupOnscreenReceiveRadio = (AppCompatRadioButton)findViewById(R.id.setting_alarm_alarm_popup_onscreen_receive_radio);
        }
        settingAlarmAlarmPopupOnscreenReceiveRadio.setOnCheckedChangeListener(this);

        if(settingAlarmAlarmPopupOffRadio == null) {
            settingAlarmAlarmPopupOffRadio = (AppCompatRadioButton)findViewById(R.id.setting_alarm_alarm_popup_off_radio);
        }
        settingAlarmAlarmPopupOffRadio.setOnCheckedChangeListener(this);

        // Checking the matching button below fires onCheckedChanged, because listeners are already
        // attached; that stores the same key again and refreshes ActSetting. If the value matches
        // none of the three keys, no button is checked.
        String push_alarm_popup = setting.getPushAlarmPopup();

        // contentEquals compares by characters; the receiver is the literal, so the comparison
        // works whatever the stored value's CharSequence type.
        if("setting_alarm_alarm_popup_always_receive".contentEquals(push_alarm_popup)){
            settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true);
        }else if("setting_alarm_alarm_popup_onscreen_receive".contentEquals(push_alarm_popup)){
            settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true);
        }else if("setting_alarm_alarm_popup_off".contentEquals(push_alarm_popup)){
            settingAlarmAlarmPopupOffRadio.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // All three buttons are cleared and then only the tapped one is rechecked, which keeps
        // exactly one selected. Callbacks for buttons being switched off arrive with isChecked
        // false and fall through each case without storing anything.
        settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(false);
        settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(false);
        settingAlarmAlarmPopupOffRadio.setChecked(false);

        switch(buttonView.getId()) {
            case R.id.setting_alarm_alarm_popup_always_receive_radio :
                if(isChecked) {
                    // The saved value is the option's own text key, which
                    // ActSetting.setAlarmAlarmPopup then turns into its summary text.
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_always_receive");
                    settingAlarmAlarmPopupAlwaysReceiveRadio.setChecked(true);
                    settingAct.setAlarmAlarmPopup();
                }
                break;
            case R.id.setting_alarm_alarm_popup_onscreen_receive_radio :
                if(isChecked) {
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_onscreen_receive");
                    settingAlarmAlarmPopupOnscreenReceiveRadio.setChecked(true);
                    settingAct.setAlarmAlarmPopup();
                }
                break;
            case R.id.setting_alarm_alarm_popup_off_radio :
                if(isChecked) {
                    setting.setPushAlarmPopup("setting_alarm_alarm_popup_off");
                    settingAlarmAlarmPopupOffRadio.setChecked(true);
                    settingAct.setAlarmAlarmPopup();
                }
                break;
            default:
                break;
        }
    }

    private void setLang(){
        // Each key is both a view id name in act_setting_alarm_popup and the key for that view's
        // text, so each one must exist as an id in the layout.
        String langArr[] = {"setting_alarm_alarm_popup", "setting_alarm_alarm_popup_always_receive", "setting_alarm_alarm_popup_always_receive_explain", "setting_alarm_alarm_popup_onscreen_receive", "setting_alarm_alarm_popup_onscreen_receive_explain", "setting_alarm_alarm_popup_off", "setting_alarm_alarm_popup_off_explain"};
        setLangText = new TextView[langArr.length];

        for(int i=0; i<langArr.length; i++){
            // getIdentifier returns 0 when the name has no matching id, which is why the keys and
            // the layout ids must stay in step.
            int resID = getResources().getIdentifier(langArr[i], "id", settingCon.getPackageName());
            setLangText[i] = (TextView)findViewById(resID);
            setLangText[i].setText(lang.getLang(langArr[i]));
        }
    }

}
