/*
 * Builds the settings screen. On a fresh start it inflates the layout, creates its helper objects,
 * fills every label with localized text, and wires the controls. Three switches mirror boolean
 * values read from ClsSetting and write "Y" or "N" back on each toggle. Two rows open sub-screens.
 * The static settingAct reference lets ActSettingAlarmPopup call setAlarmAlarmPopup to refresh
 * this screen's summary after a choice is made. An instance recreated with saved state finishes at
 * once instead of rebuilding.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

public class ActSetting extends Activity {
    /**
     * Holds the instance most recently created in onCreate; ActSettingAlarmPopup reads it to call
     * setAlarmAlarmPopup, and the row listeners pass it to moveActivity.
     */
    public static ActSetting settingAct = null;

    private TextView[] setLangText = null;
    private ClsBackPressClose backPressClose = null;
    private LinearLayout settingTitleNavigationBar = null;
    private ImageView settingTitleClose = null;
    private TextView settingAlarmAlarmPopupText = null;
    private TextView settingAlarmDoNotDisturbText = null;
    private SwitchCompat settingAlarmAlarmBtn = null;
    private SwitchCompat settingAlarmSoundBtn = null;
    private SwitchCompat settingAlarmVibrationBtn = null;
    private RelativeLayout settingAlarmPopupBtn = null;
    private RelativeLayout settingDoNotDisturbBtn = null;
    private TextView settingVersionExplainNowVersion = null;
    private ClsLang lang = null;
    private Context settingCon = null;
    private ClsDn dn = null;
    private ClsSetting setting = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state present the activity finishes and returns before any setup, so its
        // fields stay null and initSetting never runs; the user has to reopen the screen.
        if(savedInstanceState == null) {
            setContentView(R.layout.act_setting);
        }else {
            finish();
            return;
        }
        if(settingCon == null) {
            settingCon = this;
        }

        settingAct = this;

        if(lang == null) {
            lang = new ClsLang(settingCon);
        }

        if(dn == null) {
            dn = new ClsDn(settingCon);
        }

        if(backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        if(setting == null) {
            setting = new ClsSetting(settingCon);
        }

        initSetting();
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation (0) for the screen underneath, while this one slides out toward the
        // bottom.
        overridePendingTransition(0, R.anim.anim_slide_out_bottom);
    }

    private void initSetting(){
        // Labels are filled first, then listeners and stored values are wired; setEvent ends by
        // filling the two summary texts.
        setLang();
        setEvent();
    }

    private void setEvent(){
        if(settingTitleNavigationBar == null) {
            settingTitleNavigationBar = (LinearLayout)findViewById(R.id.setting_title_navigation_bar);
        }
        settingTitleNavigationBar.setBackgroundResource(R.color.pointColor);

        if(settingTitleClose == null) {
            settingTitleClose = (ImageView) findViewById(R.id.setting_title_close);
        }
        // Multiplying each channel by white and adding white gives c*1 + 255, which is clamped to
        // 255, so every channel becomes full white; for example a channel of 0x40 becomes 0x40 +
        // 0xFF, clamped to 0xFF. Alpha is kept.
        settingTitleClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        settingTitleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PackageInfo i = null;
        try {
            // Flags 0 request only the basic package info for this app, which is enough for
            // versionName.
            i = (settingCon.getPackageManager()).getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(settingVersionExplainNowVersion == null) {
            settingVersionExplainNowVersion = (TextView)findViewById(R.id.setting_version_explain_now_version);
        }

        String versionName = i.versionName;
        String setting_version_explain_now_version = lang.getLang("setting_version_explain_now_version");
        // The localized prefix is joined directly to the version name with no separator, so any
        // spacing has to come from the prefix text.
        settingVersionExplainNowVersion.setText(setting_version_explain_now_version + versionName);
        
        if(settingAlarmAlarmBtn == null) {
            settingAlarmAlarmBtn = (SwitchCompat)findViewById(R.id.setting_alarm_alarm_btn);
        }

        // The listener is attached before setChecked below, so applying the stored value fires it
        // whenever that value differs from the switch's current state, and it writes the same
        // value straight back.
        settingAlarmAlarmBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as the strings "Y" or "N", while getPushAlarm hands back a Boolean that
                // is unboxed for setChecked.
                String push_alarm = isChecked ? "Y" : "N";
                setting.setPushAlarm(push_alarm);
            }
        });

        Boolean push_alarm = setting.getPushAlarm();
        settingAlarmAlarmBtn.setChecked(push_alarm);

        if(settingAlarmSoundBtn == null) {
            settingAlarmSoundBtn = (SwitchCompat)findViewById(R.id.setting_alarm_sound_btn);
        }

        settingAlarmSoundBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String push_sound = isChecked ? "Y" : "N";
                setting.setPushSound(push_sound);
            }
        });

        Boolean push_sound = setting.getPushSound();
        settingAlarmSoundBtn.setChecked(push_sound);

        if(settingAlarmVibrationBtn == null) {
            settingAlarmVibrationBtn = (SwitchCompat)findViewById(R.id.setting_alarm_vibration_btn);
        }

        settingAlarmVibrationBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String push_vibrate = isChecked ? "Y" : "N";
                setting.setPushVibrate(push_vibrate);
            }
        });

        Boolean push_vibrate = setting.getPushVibrate();
        settingAlarmVibrationBtn.setChecked(push_vibrate);

        if(settingAlarmPopupBtn == null) {
            settingAlarmPopupBtn = (RelativeLayout)findViewById(R.id.setting_alarm_alarm_popup_btn);
        }

        settingAlarmPopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dn.moveActivity(settingAct, ActSettingAlarmPopup.class);
                // Called right after the sub-screen is started: the new screen slides in from the
                // right while this one holds still.
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
            }
        });

        if(settingDoNotDisturbBtn == null) {
            settingDoNotDisturbBtn = (RelativeLayout)findViewById(R.id.setting_alarm_do_not_disturb_btn);
        }

        settingDoNotDisturbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dn.moveActivity(settingAct, ActSettingDoNotDisturb.class);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_hold);
            }
        });

        setAlarmAlarmPopup();
        setDoNotDisturb();
    }

    /**
     * Public so ActSettingAlarmPopup can refresh the summary. The stored value is itself a text
     * key, for example "setting_alarm_alarm_popup_off", so the same string serves as the saved
     * setting and as the lookup key for the displayed text.
     */
    public void setAlarmAlarmPopup(){
        if(settingAlarmAlarmPopupText == null) {
            settingAlarmAlarmPopupText = (TextView)findViewById(R.id.setting_alarm_alarm_popup_text);
        }

        String push_alarm_popup = setting.getPushAlarmPopup();
        String s = lang.getLang(push_alarm_popup);
        settingAlarmAlarmPopupText.setText(s);
    }

    /**
     * Public so it can be called from outside this class after the setting changes.
     */
    public void setDoNotDisturb(){
        if(settingAlarmDoNotDisturbText == null) {
            settingAlarmDoNotDisturbText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_text);
        }

        if(setting.getDoNotDisturb()){
            String s1 = setting.getDoNotDisturbStartTimeAmPm();
            String s2 = setting.getDoNotDisturbStartTime();
            String s3 = setting.getDoNotDisturbEndTimeAmPm();
            String s4 = setting.getDoNotDisturbEndTime();

            // Joined with single spaces and " ~ "; for example "PM", "11:00", "AM", "07:00" gives
            // "PM 11:00 ~ AM 07:00".
            String s = s1 + " " + s2 + " ~ " + s3 + " " + s4;

            settingAlarmDoNotDisturbText.setText(s);
        }else{
            settingAlarmDoNotDisturbText.setText(lang.getLang("setting_alarm_do_not_disturb_set_off"));
        }
    }

    private void setLang(){
        // Each key is used twice: as the name of a view id in act_setting and as the key for the
        // text put into that view.
        String langArr[] = {"setting_title", "setting_alarm_title", "setting_alarm_alarm", "setting_alarm_sound", "setting_alarm_vibration", "setting_alarm_alarm_popup", "setting_alarm_do_not_disturb", "setting_etc", "setting_version"};
        setLangText = new TextView[langArr.length];

        for(int i=0; i<langArr.length; i++){
            // getIdentifier resolves the id by name at runtime and returns 0 when there is no
            // match, so every key in langArr must exist as an id in the layout.
            int resID = getResources().getIdentifier(langArr[i], "id", settingCon.getPackageName());
            setLangText[i] = (TextView)findViewById(resID);
            setLangText[i].setText(lang.getLang(langArr[i]));
        }
    }

}
