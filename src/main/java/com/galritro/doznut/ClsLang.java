/*
 * Builds a table that maps keys to interface text for the current language from Android string
 * resources. It stores the table as JSON text in the "langData" preferences file and answers
 * single lookups from it. The constructor sets up a context, a ClsDn and a ClsSetting, then calls
 * setLang(false), so a table exists before any getLang call. setLang fills both the data string
 * and the langData object. getLang reparses data and calls setLang(true) to rebuild when the text
 * is empty or holds fewer entries than the key list.
 */
package com.galritro.doznut;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ClsLang {
    /**
     * Name of the preferences file that holds the cached table; the entry inside it also uses the
     * key "langData".
     */
    private String sharedPre = "langData";
    private Context langCon = null;
    private JSONObject langData = null;
    /**
     * Serialized JSON of the table; the empty string means no table has been built yet.
     */
    private String data = "";
    /**
     * Every key the table must contain; getLang compares its length against the parsed table to
     * detect a shorter cached table.
     */
    private String[] langArray = null;

    private ClsDn dn = null;
    private ClsSetting setting = null;

    public ClsLang(Context con) {
        if( langCon == null ) {
            langCon = con;
        }

        if( dn == null ) {
            dn = new ClsDn( langCon );
        }

        setting = new ClsSetting( langCon );

        setLang(false);
    }

    public void setLang(Boolean reset) {
        ClsPreferences clsPreferences = new ClsPreferences(langCon);
        // The cached entry is removed before it is read, and apply updates the in-memory
        // preferences at once, so the read below finds no key and yields "", which leads to a
        // rebuild from resources.
        clsPreferences.delPreferences( langCon, sharedPre, "langData" );

        if(reset) {
            data = "";
        } else {
            data = clsPreferences.getPreferences( langCon, sharedPre, "langData", "" );
        }

        langArray = new String[] {"network_error", "network_status_check", "network_status_restart", "network_status_end"
            , "back_finish_msg", "back_finish_msg_yes", "back_finish_msg_no"
            , "acra_title", "acra_text", "acra_toast_text", "acra_comment_prompt", "acra_ok_toast"
            , "dialog_cancle", "dialog_confirm"
            , "push_offscreen_open", "push_offscreen_close", "push_notification_more", "push_notification_pull"
            , "setting_title"
            , "setting_alarm_title", "setting_alarm_alarm", "setting_alarm_sound", "setting_alarm_vibration"
            , "setting_alarm_alarm_popup" , "setting_alarm_alarm_popup_always_receive" , "setting_alarm_alarm_popup_always_receive_explain"
            , "setting_alarm_alarm_popup_onscreen_receive" , "setting_alarm_alarm_popup_onscreen_receive_explain"
            , "setting_alarm_alarm_popup_off" , "setting_alarm_alarm_popup_off_explain", "setting_alarm_do_not_disturb"
            , "setting_alarm_do_not_disturb_set_on" , "setting_alarm_do_not_disturb_set_off" , "setting_alarm_do_not_disturb_set_on_explain"
            , "setting_alarm_do_not_disturb_time_setting_title" , "setting_alarm_do_not_disturb_set_start_time" , "setting_alarm_do_not_disturb_set_end_time"
            , "setting_etc", "setting_version", "setting_version_explain_now_version"
            , "custom_select_album_text", "custom_select_camera_text"
            , "album_list_camera_roll", "album_list_sub_upload_btn", "album_list_sub_back", "max_upload_cnt"
            , "toast_download", "socail_google_error", "permission_location", "permission_storage", "permission_camera"
            , "notification_channel_name", "notification_channel_setting", "copy_url", "open_default_browser", "inspection_title", "inspection_sub_title", "inspection_end_time_title", "inspection_content_title"
            , "app_setting", "app_finish"
            };

        try {
            if ("".contentEquals(data)) {
                langData = new JSONObject();
                for( int i = 0; i < langArray.length; i++ ) {
                    String langValue = "";

                    // Only the first pass can find the language unset; it is then filled from dn
                    // in upper case and stored through ClsSetting for the remaining keys.
                    if( setting.getLanguage() == null || setting.getLanguage().equals("") ) {
                        setting.setLanguage( dn.getLanguage().toUpperCase() );
                    }

                    // Resources are named "<LANG>_<key>"; Korean uses the "KR" prefix, and missing entries fall back to it
                    try {
                        // Example: language EN and key dialog_confirm look up EN_dialog_confirm.
                        // getIdentifier returns 0 for a missing name, and getString then throws,
                        // which sends control to the KR_ lookup.
                        langValue = langCon.getString(langCon.getResources().getIdentifier((setting.getLanguage().equals("KO")?"KR":setting.getLanguage()) + "_" + langArray[i], "string", langCon.getPackageName()));
                    } catch(Exception e) {
                        // If the KR_ entry is also missing, this throws out of setLang, because
                        // the outer block catches only JSONException.
                        langValue = langCon.getString(langCon.getResources().getIdentifier("KR_" + langArray[i], "string", langCon.getPackageName()));
                        e.printStackTrace();
                    }

                    langData.put(langArray[i], langValue);
                }

                data = langData.toString();
                // The finished JSON text is stored under the same key that was cleared at the top
                // of the method.
                clsPreferences.setPreferences( langCon, sharedPre, "langData", data );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLang(String key) {
        String ret = "";

        try {
            if ("".contentEquals(data)) {
                setLang(true);
            }

            // Parsed again on each call from the current data text.
            langData = new JSONObject(data);

            // A cached table built from a shorter key list has fewer entries than langArray, so it
            // is rebuilt; setLang(true) reassigns langData, so the lookup below uses the rebuilt
            // table.
            if( langArray.length > langData.length() ) {
                setLang(true);
            }

            // An unknown key makes getString throw JSONException, so the method returns "" instead
            // of text.
            ret = langData.getString(key);

            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
