/*
 * Shows a do-not-disturb settings screen where the user turns the mode on or off and picks its
 * start and end times. The switch listener shows or hides the time section, fills it from
 * ClsSetting, stores "Y" or "N", and calls settingAct.setDoNotDisturb() so the parent settings
 * screen can react. Each time button turns its displayed 12-hour text back into a 24-hour value
 * and opens a TimePickerDialog. The shared timeListener formats the picked time as an AM/PM label
 * plus "hh:mm" text, then writes it to both the screen and the settings. The isStartOrEnd field
 * carries which end is being edited from showTimePickerDialog to that listener.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.widget.TimePicker;

import com.belvatix.doznut.R;

public class ActSettingDoNotDisturb extends Activity {

    private TextView[] setLangText=null;
    private ClsBackPressClose backPressClose = null;
    private ClsLang lang = null;
    private Context settingCon = null;
    private ClsDn dn=null;
    private RelativeLayout settingAlarmDoNotDisturbSetStartTimeBtn=null,settingAlarmDoNotDisturbSetEndTimeBtn=null;
    private LinearLayout settingAlarmDoNotDisturbSettingTime=null,settingAlarmDoNotDisturbNavigationBar=null;
    private ImageView settingAlarmDoNotDisturbClose=null;
    private SwitchCompat settingAlarmDoNotDisturbSetOnSwitch=null;
    private TextView settingAlarmDoNotDisturbSetStartAmPmTimeText=null,settingAlarmDoNotDisturbSetStartTimeText=null,settingAlarmDoNotDisturbSetEndAmPmTimeText=null,settingAlarmDoNotDisturbSetEndTimeText=null;
    /**
     * Written by showTimePickerDialog and read by timeListener; while it is still "", timeListener
     * matches neither branch and only notifies settingAct.
     */
    private String isStartOrEnd="";
    private TimePickerDialog dialog=null;
    private ActSetting settingAct=null;
    private ClsSetting setting=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning before setContentView means no views are looked up and no listeners are
        // attached on this path; the screen just closes.
        if(savedInstanceState != null){  //OS에서 강제로 종료되어 런처에서 다시 실행되옜을때의 예외처리
        /*
            New Intent(BootLaucher) -> onCreate()
            SaveInstance(Setting) -> onCreate() -> onRestoreInstanceState()
            사용자에 의한 화면전환(세로보기<->가로보기)시도 SaveInstance()함수가 자동 호출됨.
            위의 SaveInstance()는 데이터 이동이 아니라 단순 재 실행이지만 Stack/Queue에 저장되는 데이터는 비슷하게 됨.
        */
            finish();
            return;
        }

        setContentView(R.layout.act_setting_do_not_disturb);

        //======================================================================================================
        //  Object-Lang DB init
        //======================================================================================================
        if(settingCon == null){
            settingCon = this;
        }
        if(lang == null) {
            lang = new ClsLang(settingCon);
        }
        if(dn == null) {
            dn = new ClsDn(settingCon);
        }
        if(backPressClose == null){
            backPressClose = new ClsBackPressClose(this);
        }
        // Taken from a static field on ActSetting. Both the switch listener and timeListener call
        // setDoNotDisturb() on it, so it must hold the parent screen whenever those callbacks run.
        settingAct = ActSetting.settingAct;
        setting = new ClsSetting(settingCon);
        initSetting();
    }

    /**
     * Every exit goes through here, including the close button and the restored-state path in
     * onCreate, so all of them get the same slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();

        //오픈 트랜지션 100% 순 애니메이션에 종료
        overridePendingTransition(R.anim.anim_hold, R.anim.anim_slide_out_left);
    }

    private void initSetting() {

        setLang();
        setEvent();
    }

    private void setEvent() {
        if(settingAlarmDoNotDisturbNavigationBar == null){
            settingAlarmDoNotDisturbNavigationBar = (LinearLayout)findViewById(R.id.setting_alarm_do_not_disturb_navigation_bar);
        }
        settingAlarmDoNotDisturbNavigationBar.setBackgroundResource(R.color.pointColor);

        if (settingAlarmDoNotDisturbClose == null) {
            settingAlarmDoNotDisturbClose = (ImageView)findViewById(R.id.setting_alarm_do_not_disturb_close);
        }
        // LightingColorFilter computes each channel as channel*mul/255 + add, clamped to 255. With
        // white as both values, every colour channel ends at 255, so the close icon's background
        // is drawn white.
        settingAlarmDoNotDisturbClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"),Color.parseColor("#ffffff")));

        settingAlarmDoNotDisturbClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { //눌렀을 때 이벤트 처리
                finish();
            }
        });

        if(settingAlarmDoNotDisturbSetStartAmPmTimeText == null){
            settingAlarmDoNotDisturbSetStartAmPmTimeText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text);
        }
        if(settingAlarmDoNotDisturbSetStartTimeText == null){
            settingAlarmDoNotDisturbSetStartTimeText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_text);
        }
        if(settingAlarmDoNotDisturbSetEndAmPmTimeText == null){
            settingAlarmDoNotDisturbSetEndAmPmTimeText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text);
        }
        if(settingAlarmDoNotDisturbSetEndTimeText == null){
            settingAlarmDoNotDisturbSetEndTimeText = (TextView)findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_text);
        }
        if(settingAlarmDoNotDisturbSettingTime == null) {
            settingAlarmDoNotDisturbSettingTime = (LinearLayout)findViewById(R.id.setting_alarm_do_not_disturb_setting_time);
        }
        if(settingAlarmDoNotDisturbSetOnSwitch == null) {
            settingAlarmDoNotDisturbSetOnSwitch = (SwitchCompat)findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch); // 방해 금지 사용 유무
        }
        // The listener is attached before the stored value is applied below. When that setChecked
        // call changes the switch state, it runs this listener, which writes the value back and
        // notifies settingAct.
        settingAlarmDoNotDisturbSetOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When switched on, the four time labels are reloaded from ClsSetting, so they
                // always show the stored times rather than earlier text.
                if (isChecked){
                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.VISIBLE); //레이아웃을 보여줌
                    String doNotDisturbStartTimeAmPm = setting.getDoNotDisturbStartTimeAmPm();
                    String doNotDisturbStartTime = setting.getDoNotDisturbStartTime();
                    String doNotDisturbEndTimeAmPm = setting.getDoNotDisturbEndTimeAmPm();
                    String doNotDisturbEndTime = setting.getDoNotDisturbEndTime();
                    settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(doNotDisturbStartTimeAmPm);
                    settingAlarmDoNotDisturbSetStartTimeText.setText(doNotDisturbStartTime);
                    settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(doNotDisturbEndTimeAmPm);
                    settingAlarmDoNotDisturbSetEndTimeText.setText(doNotDisturbEndTime);
                }else{
                    settingAlarmDoNotDisturbSettingTime.setVisibility(View.GONE); //레이아웃을 숨김
                }
                // Stored in both branches, then settingAct is notified, so the parent reads the
                // new value.
                setting.setDoNotDisturb(isChecked?"Y":"N");
                settingAct.setDoNotDisturb();
            }
        });
        Boolean doNotDisturb = setting.getDoNotDisturb();
        settingAlarmDoNotDisturbSetOnSwitch.setChecked(doNotDisturb);



        settingAlarmDoNotDisturbSetStartTimeBtn = (RelativeLayout)findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn);
        settingAlarmDoNotDisturbSetStartTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the displayed "hh:mm" text. For example, "03:05" with "PM" gives hour 3,
                // which becomes 15. "12:05" with "PM" stays 12 because of the hour<12 check, and
                // "00:05" with "AM" stays 0.
                String dateTime = String.valueOf(settingAlarmDoNotDisturbSetStartTimeText.getText());
                String[] dateTimeArr = dateTime.split(":");
                int hour = Integer.valueOf(dateTimeArr[0]);
                // 표시된 12시간제 시각을 PM이면 24시간제로 되돌림
                hour=("PM".contentEquals(settingAlarmDoNotDisturbSetStartAmPmTimeText.getText()) && hour<12)?hour+12:hour;
                int minute = Integer.valueOf(dateTimeArr[1]);
                // This local hides the field of the same name; showTimePickerDialog copies it into
                // the field for timeListener.
                String isStartOrEnd = "start";
                showTimePickerDialog(isStartOrEnd,hour, minute);
            }
        });
        settingAlarmDoNotDisturbSetEndTimeBtn = (RelativeLayout)findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn);
        settingAlarmDoNotDisturbSetEndTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parsing as the start button, but it reads the end-time labels.
                String dateTime = String.valueOf(settingAlarmDoNotDisturbSetEndTimeText.getText());
                String[] dateTimeArr = dateTime.split(":");
                int hour = Integer.valueOf(dateTimeArr[0]);
                // 표시된 12시간제 시각을 PM이면 24시간제로 되돌림
                hour=("PM".contentEquals(settingAlarmDoNotDisturbSetEndAmPmTimeText.getText()) && hour<12)?hour+12:hour;
                int minute = Integer.valueOf(dateTimeArr[1]);
                String isStartOrEnd = "end";
                showTimePickerDialog(isStartOrEnd,hour, minute);
            }
        });
    }
    /**
     * The last argument, false, asks for 12-hour display with an AM/PM selector. The listener
     * still receives hourOfDay in 0–23. Each call builds a new dialog and overwrites the dialog
     * field.
     */
    private void showTimePickerDialog(String isStartOrEnd,int hour,int minute){
        this.isStartOrEnd = isStartOrEnd;
        dialog=new TimePickerDialog(this,timeListener,hour,minute,false);
        dialog.show();
    }

    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String amPm="AM";
            // The picker always reports hourOfDay as 0–23. 12–23 are PM, so 15:05 is stored as
            // "PM" and "03:05", noon is "PM" with "12:05", and midnight is "AM" with "00:05".
            if(hourOfDay>=12){
                amPm="PM";
                hourOfDay = hourOfDay>12 ? hourOfDay-12 : hourOfDay;
            }
            // Zero-pads to two digits so the stored text keeps the "hh:mm" shape the button
            // handlers split on ":". For example, hour 9 becomes "09" and minute 5 becomes "05".
            String hourText = String.valueOf(hourOfDay);
            if(hourOfDay<10){
                hourText = "0"+ String.valueOf(hourOfDay);
            }
            String minuteText = String.valueOf(minute);
            if(minute<10){
                minuteText = "0"+ String.valueOf(minute);
            }
            String dateTime = hourText+":"+minuteText;

            // Chooses which pair of labels and settings to update from the field set by the button
            // that opened the dialog.
            if("start".contentEquals(isStartOrEnd)){
                settingAlarmDoNotDisturbSetStartAmPmTimeText.setText(amPm);
                settingAlarmDoNotDisturbSetStartTimeText.setText(dateTime);
                setting.setDoNotDisturbStartTimeAmPm(amPm);
                setting.setDoNotDisturbStartTime(dateTime);
            }else if("end".contentEquals(isStartOrEnd)){
                settingAlarmDoNotDisturbSetEndAmPmTimeText.setText(amPm);
                settingAlarmDoNotDisturbSetEndTimeText.setText(dateTime);
                setting.setDoNotDisturbEndTimeAmPm(amPm);
                setting.setDoNotDisturbEndTime(dateTime);
            }
            // Runs after the new time is stored, for either end.
            settingAct.setDoNotDisturb();


        }
    };

    private void setLang(){
        // Each name serves two purposes: it is the layout view id resolved through getIdentifier,
        // and it is the key passed to lang.getLang for that view's text.
        String setLangList[] = {
                "setting_alarm_do_not_disturb"
                ,"setting_alarm_do_not_disturb_set_on"
                ,"setting_alarm_do_not_disturb_set_on_explain"
                ,"setting_alarm_do_not_disturb_time_setting_title"
                ,"setting_alarm_do_not_disturb_set_start_time"
                ,"setting_alarm_do_not_disturb_set_end_time"
        };

        setLangText = new TextView[setLangList.length];
        for(int i=0;i<setLangList.length;i++){
            // getIdentifier turns the name into a resource id within this app's package, so each
            // listed name must match a view id in act_setting_do_not_disturb.
            setLangText[i] = (TextView)findViewById(getResources().getIdentifier(setLangList[i], "id", settingCon.getPackageName()));
            setLangText[i].setText(lang.getLang(setLangList[i]));
        }
    }
}
