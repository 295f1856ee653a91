/*
 * Wraps ClsPreferences as a typed key-value layer for app settings: each setter writes one string
 * under a fixed key, and the matching getter reads it back, passing a fallback for unset keys. All
 * keys live in the "setting" store except the hash key, which uses "appData". Yes/no flags are
 * kept as strings, and the Boolean getters return true only for an exact "Y". Some fallbacks are
 * computed rather than constant: the do-not-disturb times default to the clock time at the moment
 * of the call, and an empty brand color is stored as white.
 */
package com.galritro.doznut;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClsSetting {
	private Context settingCon = null;
	private ClsPreferences preferences = null;


	/**
	 * Both fields are still null when the constructor body runs, so the checks always pass. Each
	 * instance therefore binds the given context and builds its own ClsPreferences on it, and
	 * every accessor below relies on both being set here.
	 */
	public ClsSetting(Context settingCon){
		if(this.settingCon == null){
			this.settingCon = settingCon;
		}
		if(preferences == null){
			preferences = new ClsPreferences(this.settingCon);
		}
	}

	/**
	 * Stored as given; getPrivacyPolicy reports true only if this value is exactly "Y".
	 */
	public void setPrivacyPolicy(String value){
		preferences.setPreferences(settingCon,"setting","isPrivacyPolicy", value);
	}

	public Boolean getPrivacyPolicy(){
		String value = "Y";
		// An unset key falls back to "N", so the result is false until "Y" is written.
		String prefVal = preferences.getPreferences(settingCon, "setting","isPrivacyPolicy","N");
		// contentEquals is case-sensitive: "Y" gives true, while "y", "N" or "true" all give
		// false.
		return value.contentEquals(prefVal);
	}

/* push */
	public void setPushAlarmPopup(String value){
			preferences.setPreferences(settingCon, "setting", "isAlarmAlarmPopup",value);
	}

	public String getPushAlarmPopup(){
		// Returned raw rather than as a flag; an unset key yields the literal
		// "setting_alarm_alarm_popup_always_receive" instead of Y or N.
		return preferences.getPreferences(settingCon, "setting", "isAlarmAlarmPopup","setting_alarm_alarm_popup_always_receive");
	}

	public void setPushAlarm(String value){
		preferences.setPreferences(settingCon, "setting", "isAlarmAlarm",value);
	}

	public Boolean getPushAlarm(){
		String value = "Y";
		// The alarm, sound and vibration flags fall back to "Y", so they read true until a value
		// other than "Y" is stored.
		String prefVal = preferences.getPreferences(settingCon, "setting","isAlarmAlarm","Y");
		return value.contentEquals(prefVal);
	}

	public void setPushSound(String value){
		preferences.setPreferences(settingCon, "setting", "isAlarmSound",value);
	}

	public Boolean getPushSound(){
		String value = "Y";
		String prefVal = preferences.getPreferences(settingCon, "setting","isAlarmSound","Y");
		return value.contentEquals(prefVal);
	}

	public void setPushVibrate(String value){
		preferences.setPreferences(settingCon, "setting", "isAlarmVibration",value);
	}

	public Boolean getPushVibrate(){
		String value = "Y";
		String prefVal = preferences.getPreferences(settingCon, "setting", "isAlarmVibration","Y");
		return value.contentEquals(prefVal);
	}

	public void setDoNotDisturb(String value){
		preferences.setPreferences(settingCon, "setting", "isDoNotDisturb",value);
	}

	public Boolean getDoNotDisturb(){
		String value = "Y";
		// Do-not-disturb falls back to "N", so it reads false until "Y" is stored.
		String prefVal = preferences.getPreferences(settingCon, "setting", "isDoNotDisturb","N");
		return value.contentEquals(prefVal);
	}

	public void setDoNotDisturbStartTimeAmPm(String value){
		preferences.setPreferences(settingCon,"setting","DoNotDisturbStartTimeAmPm",value);
	}

	public String getDoNotDisturbStartTimeAmPm(){
		Date date = new Date();
		// The fallback is the current half of the day, formatted with a US English locale so it is
		// "AM" or "PM" whatever the device language; at 14:05 it is "PM".
		SimpleDateFormat sdf = new SimpleDateFormat ("a",  new Locale ("en", "US"));
		String datetime = sdf.format(date);
		return preferences.getPreferences(settingCon, "setting", "DoNotDisturbStartTimeAmPm",datetime);
	}

	public void setDoNotDisturbStartTime(String value){
		preferences.setPreferences(settingCon,"setting","DoNotDisturbStartTime",value);
	}

	public String getDoNotDisturbStartTime(){
		Date date = new Date();
		// The fallback is the current time in 24-hour form with the default locale, e.g. "14:05"
		// at 2:05 pm, so an unset start time reads as now and changes from call to call.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String datetime = sdf.format(date);
		return preferences.getPreferences(settingCon, "setting", "DoNotDisturbStartTime",datetime);
	}


	public void setDoNotDisturbEndTimeAmPm(String value){
		preferences.setPreferences(settingCon,"setting","DoNotDisturbEndTimeAmPm",value);
	}

	public String getDoNotDisturbEndTimeAmPm(){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat ("a",  new Locale ("en", "US"));
		String datetime = sdf.format(date);
		return preferences.getPreferences(settingCon, "setting", "DoNotDisturbEndTimeAmPm",datetime);
	}

	public void setDoNotDisturbEndTime(String value){
		preferences.setPreferences(settingCon,"setting","DoNotDisturbEndTime",value);
	}

	public String getDoNotDisturbEndTime(){
		Date date = new Date();
		// Same current-time fallback as the start time, so when both are unset and read together
		// they give the same minute.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String datetime = sdf.format(date);
		return preferences.getPreferences(settingCon, "setting", "DoNotDisturbEndTime",datetime);
	}

	public void setDeviceCode(String value){
		preferences.setPreferences(settingCon,"setting","DeviceCode", value);
	}

	public String getDeviceCode(){
		return preferences.getPreferences(settingCon, "setting", "DeviceCode","");
	}

	public void setId(String value){
		preferences.setPreferences(settingCon,"setting","id", value);
	}

	public String getId(){
		return preferences.getPreferences(settingCon, "setting", "id","");
	}

	public void setLoginStatus(String value){
		preferences.setPreferences(settingCon,"setting","LoginStatus", value);
	}

	public Boolean getLoginStatus(){
		String value = "Y";
		String prefVal = preferences.getPreferences(settingCon, "setting", "LoginStatus", "N");
		return value.contentEquals(prefVal);
	}

	public void setAlbumType(String value){
		preferences.setPreferences(settingCon,"setting","albumType",value);
	}

	public String getAlbumType(){
		return preferences.getPreferences(settingCon, "setting", "albumType","");
	}

	public void setLaunchImgUrl(String value){
		preferences.setPreferences(settingCon,"setting","launchImgUrl",value);
	}

	public String getLaunchImgUrl(){
		return preferences.getPreferences(settingCon, "setting", "launchImgUrl","");
	}

	public void setNewVersionCode(String value){
		preferences.setPreferences(settingCon,"setting","newVersionCode",value);
	}

	public String getNewVersionCode(){
		// Returns a string; an unset key gives "0" rather than an empty string, so callers that
		// parse it get zero.
		return preferences.getPreferences(settingCon, "setting", "newVersionCode","0");
	}

	public void setPersonalDomainList(String value){
		preferences.setPreferences(settingCon,"setting","personalDomainList",value);
	}

	public String getPersonalDomainList(){
		return preferences.getPreferences(settingCon, "setting", "personalDomainList","");
	}

	public void setLocalMoveDomainList(String value){
		preferences.setPreferences(settingCon,"setting","localMoveDomainList",value);
	}

	public String getLocalMoveDomainList(){
		return preferences.getPreferences(settingCon, "setting", "localMoveDomainList","");
	}

	public void setUseLogin(String value){
		preferences.setPreferences(settingCon,"setting","isUseLogin", value);
	}

	public Boolean isUseLogin(){
		String value = "Y";
		String prefVal = preferences.getPreferences(settingCon, "setting", "isUseLogin", "N");
		return value.contentEquals(prefVal);
	}

	public void setBrandColor(String value){
		// An empty string is replaced by "#ffffff", so an empty input never reaches the store;
		// null is not equal to "" and is handed on unchanged.
		if(!"".equals(value)) {
			preferences.setPreferences(settingCon, "setting", "brand_color", value);
		}else{
			preferences.setPreferences(settingCon, "setting", "brand_color", "#ffffff");
		}
	}

	public String getBrandColor() {
		// White is also the fallback for an unset key. CustomProgressDialog reads this value and
		// handles "#rgb", "#rrggbb" and "rgba(r,g,b,a)" forms.
		return preferences.getPreferences(settingCon, "setting", "brand_color","#ffffff");
	}

	public void setUnitCode(String value){
		preferences.setPreferences(settingCon,"setting","unit_code",value);
	}

	public String getUnitCode() {
		return preferences.getPreferences(settingCon, "setting", "unit_code", "");
	}

	public void setLanguage(String value){
		preferences.setPreferences(settingCon,"setting","language",value);
	}

	public String getLanguage() {
		return preferences.getPreferences(settingCon, "setting", "language", "");
	}
	public void setNativeHashKey(String value){
		// Kept in the separate "appData" store, while every other key in this class uses
		// "setting".
		preferences.setPreferences(settingCon,"appData","hashKey",value);
	}

	public String getNativeHashKey() {
		return preferences.getPreferences(settingCon, "appData", "hashKey", "");
	}

	public void setUseBrandColorInStatusBar(String value){
		preferences.setPreferences(settingCon,"setting","use_brand_color_in_status_bar",value);
	}

	public String getUseBrandColorInStatusBar() {
		// This getter and the two below return the raw string with "N" as fallback, so callers
		// compare it themselves, unlike the Boolean getters above.
		return preferences.getPreferences(settingCon, "setting", "use_brand_color_in_status_bar", "N");
	}

	public void setCopyProtection(String value){
		preferences.setPreferences(settingCon,"setting","copy_protection",value);
	}

	public String getCopyProtection() {
		return preferences.getPreferences(settingCon, "setting", "copy_protection", "N");
	}

	public void setUsedLoginBtn(String value){
		preferences.setPreferences(settingCon,"setting","used_login_btn",value);
	}

	public String getUsedLoginBtn() {
		return preferences.getPreferences(settingCon, "setting", "used_login_btn", "N");
	}
}
