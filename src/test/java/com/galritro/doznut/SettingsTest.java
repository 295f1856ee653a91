/*
 * Drives the settings activity and the popup and do-not-disturb activities that its buttons start.
 * Each switch, radio choice and time pick must be stored in ClsSetting right away, and must show
 * up in the texts of the screen and of the settings screen behind it. Sub-screens are built from
 * the intent that the clicked button started, while the settings activity stays alive. Time picks
 * go through the real TimePickerDialog, and the main looper is run so that posted updates land.
 */
package com.galritro.doznut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.belvatix.doznut.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: the settings screen and its popup and do-not-disturb screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads a TextView's text, and throws ClassCastException if the id belongs to another kind of
     * view.
     */
    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * The click must start an activity, because the intent it started is the one that builds and
     * sets up the new screen.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Sets a time with the picker the do-not-disturb screen opens. */
    private static void pick(ActSettingDoNotDisturb screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        // Takes the latest dialog shown, which must be the picker just opened.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button hands the chosen hour and minute to the screen's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the stored values and texts are updated before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job14_settings() throws Exception {
        ActSetting act = Robolectric.buildActivity(ActSetting.class).setup().get();
        ClsSetting setting = new ClsSetting(act);
        assertEquals("설정", text(act, R.id.setting_title));
        assertEquals("현재 버전 1.0", text(act, R.id.setting_version_explain_now_version));

        SwitchCompat sound = act.findViewById(R.id.setting_alarm_sound_btn);
        // Sound is on by default, and one click turns it off in the settings at once.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(setting.getPushSound());
        ((SwitchCompat) act.findViewById(R.id.setting_alarm_alarm_btn)).performClick();
        assertFalse(setting.getPushAlarm());

        // The settings screen is never resumed after this. Its popup summary is still expected to
        // follow the choice made in the popup screen.
        ActSettingAlarmPopup popup = open(act, R.id.setting_alarm_alarm_popup_btn, ActSettingAlarmPopup.class);
        AppCompatRadioButton off = popup.findViewById(R.id.setting_alarm_alarm_popup_off_radio);
        // The radios are exclusive: choosing off unchecks always-receive and stores its key.
        off.performClick();
        assertEquals("setting_alarm_alarm_popup_off", setting.getPushAlarmPopup());
        assertTrue(off.isChecked());
        assertFalse(((AppCompatRadioButton) popup.findViewById(R.id.setting_alarm_alarm_popup_always_receive_radio)).isChecked());
        assertEquals("받지 않기", text(act, R.id.setting_alarm_alarm_popup_text));

        ActSettingDoNotDisturb dnd = open(act, R.id.setting_alarm_do_not_disturb_btn, ActSettingDoNotDisturb.class);
        // Turning the switch on shows the time rows.
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
        assertTrue(setting.getDoNotDisturb());
        assertEquals(View.VISIBLE, dnd.findViewById(R.id.setting_alarm_do_not_disturb_setting_time).getVisibility());
        // 22:30 is shown as "PM" with "10:30", and 7:05 as "AM 07:05". The summary joins them as
        // "start ~ end".
        pick(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 22, 30);
        pick(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, 7, 5);
        assertEquals("PM", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_am_pm_text));
        assertEquals("10:30", text(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_text));
        assertEquals("PM 10:30 ~ AM 07:05", text(act, R.id.setting_alarm_do_not_disturb_text));

        // A second click turns do-not-disturb off, and the summary returns to the off text.
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();
        assertFalse(setting.getDoNotDisturb());
        assertEquals("사용 안 함", text(act, R.id.setting_alarm_do_not_disturb_text));
    }

    /** The picker opens at the stored time in 24 hours: a PM time gains 12 hours, noon as "PM 12" stays. */
    @Test
    public void timePickerOpensAtStoredTime() throws Exception {
        ActSetting act = Robolectric.buildActivity(ActSetting.class).setup().get();
        ActSettingDoNotDisturb dnd = open(act, R.id.setting_alarm_do_not_disturb_btn, ActSettingDoNotDisturb.class);
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_on_switch).performClick();

        // 21:15 is stored in 12-hour form as PM 09:15, and the picker reopens at 9 + 12 = 21.
        pick(dnd, R.id.setting_alarm_do_not_disturb_set_start_time_btn, 21, 15);
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_start_time_btn).performClick();
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertEquals(21, shadowOf((TimePickerDialog) reopened).getHourOfDay());

        // Noon is stored as "PM 12:00", and the picker reopens at 12, not 24. So the 12 hours are
        // not added when the stored hour is 12.
        pick(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_btn, 12, 0);
        assertEquals("PM", text(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_am_pm_text));
        assertEquals("12:00", text(dnd, R.id.setting_alarm_do_not_disturb_set_end_time_text));
        dnd.findViewById(R.id.setting_alarm_do_not_disturb_set_end_time_btn).performClick();
        assertEquals(12, shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog()).getHourOfDay());
    }
}
