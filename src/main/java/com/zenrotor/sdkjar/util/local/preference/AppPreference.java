/*
 * Keeps one private SharedPreferences file holding a device id, a last-init timestamp, an
 * action-hint switch, and strings and booleans under caller-chosen keys. Every setter writes
 * through commit(), which persists synchronously before returning. Getters fall back to an empty
 * string, false, or the current time when a key is absent.
 */
package com.zenrotor.sdkjar.util.local.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

public class AppPreference {
	private static final String PREF_DEVICE_ID = "pref_device_id";
	private static final String PREF_LAST_INIT_TIME = "pref_last_init_time";
	private static final String PREF_TURN_OFF_ACTION_HINT = "pref_turn_off_action_hint";
	private final String PREF_FILE_NAME = "com.zenrotor.huounion.sdk.pref";
	
	private SharedPreferences sharedPreferences;
	
	public AppPreference(Context context){
		// Using the application context means the preferences object does not keep the passed
		// Context, such as an Activity, alive.
		sharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the old value through getExtraStr, joins it, then stores and returns the result. For
	 * example, old "a" with charStr "," and value "b" gives "a,b", while a missing or empty key
	 * gives just "b".
	 */
	public String appendExtraStr(String keyName,String value,String charStr){
		String oldValue = getExtraStr(keyName);
		//旧值非空时，用分隔符把新值追加到旧值后面
		if( !TextUtils.isEmpty( oldValue ) ){
			value = oldValue + charStr + value;
		}
		sharedPreferences.edit().putString(keyName, value).commit();
		return value;
	}
	public String getDeviceId(){
		return sharedPreferences.getString(PREF_DEVICE_ID, "");
	}
	
	public boolean getExtraBoolean(String keyName){
		return sharedPreferences.getBoolean(keyName, false);
	}
	
	public String getExtraStr(String keyName){
		return sharedPreferences.getString(keyName, "");
	}
	
	public long getLastInitTime(){
		// With no stored value the default is the current time, so before updateLastInitTime first
		// runs this reports "now" rather than zero.
		return sharedPreferences.getLong(PREF_LAST_INIT_TIME, new Date().getTime());
	}
	
	public boolean isActionHintOff(){
		return sharedPreferences.getBoolean(PREF_TURN_OFF_ACTION_HINT, false);
	}
	
	public void setDeviceId(String deviceId){
		sharedPreferences.edit().putString(PREF_DEVICE_ID, deviceId).commit();
	}
	
	public void setExtraBoolean(String keyName,boolean value){
		sharedPreferences.edit().putBoolean(keyName, value).commit();
	}
	
	public void setExtraStr(String keyName,String value){
		sharedPreferences.edit().putString(keyName, value).commit();
	}
	
	public void turnOffActionHint(){
		sharedPreferences.edit().putBoolean(PREF_TURN_OFF_ACTION_HINT, true).commit();
	}
	
	public void updateLastInitTime(){
		sharedPreferences.edit().putLong(PREF_LAST_INIT_TIME, new Date().getTime()).commit();
	}
}
