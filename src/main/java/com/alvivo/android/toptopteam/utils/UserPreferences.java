/*
 * Wraps one private SharedPreferences file holding the user's profile, the push registration id
 * with its app version, company colours, banner, admin flag and notification bookkeeping. Every
 * write commits synchronously. Plain getters return an empty string, 0 or false when a key is
 * absent, except getNotifMsg, which returns null. isEmpty treats a missing user id as no user.
 * clear wipes everything except the device id, so getDeviceId stays stable across a clear.
 */
package com.alvivo.android.toptopteam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings.Secure;

public class UserPreferences {
		
	/**
	 * Name of the preferences file that holds every key below.
	 */
	private static final String PREFERENCE_KEY = "com.alvivo.android.toptopteam.PREFERENCES_KEY";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String KEY_DEVICE_ID = "DEVICE_ID";
	public static final String KEY_COLOR1 = "COLOR1";
	public static final String KEY_COLOR2 = "COLOR2";
	public static final String KEY_USER_ID = "USER_ID";
	public static final String KEY_NOTIF = "NOTIFICATION";
	public static final String KEY_NOMBRE = "NOMBRE";
	public static final String KEY_CEDULA = "CEDULA";
	public static final String KEY_EMAIL = "EMAIL";
	public static final String KEY_PIN = "PIN";
	public static final String KEY_COMPANY = "COMPANY";
	public static final String KEY_BANNER = "BANNER";
	public static final String KEY_COMPANY_ID = "COMPANY_ID";
	public static final String KEY_LAST_NOTIF = "LAST_NOTIF";
	public static final String KEY_CHECKED_NOTIFS = "CHECKED_NOTIFS";
	public static final String KEY_ADMIN = "ADMIN";
	
    private SharedPreferences prefs;
    
    public UserPreferences(Context context){
    	prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }
    
    /** Limpiar datos de usuario */
    public void clear(){
    	// The device id is read before the clear and written back in the same edit, so it
    	// survives; an empty id is not restored.
    	String id = null;
    	if(prefs.contains(KEY_DEVICE_ID)){
    		id = prefs.getString(KEY_DEVICE_ID, "");
    	}
    	Editor editor = prefs.edit();
        editor.clear();
        if(id != null && !id.isEmpty()){
        	editor.putString(KEY_DEVICE_ID, id);
        }
        editor.commit();
    }
    
    /** Revisa si hay información del usuario en los settings. */
    public boolean isEmpty(){
    	// Only the user id key decides this; the five-argument saveUserInfo and saveUserId are
    	// what set it.
    	return !prefs.contains(KEY_USER_ID);
    }
    
    /**
     * Se guarda el id de registro y el número de versión en la app en las shared preferences.
     * @param regId id de registro
     */
    public void saveRegistrationId(String regId, int version){
    	// The id and version are written together in one commit.
    	Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, version);
        editor.commit();
    }
    
    /**
     * Returns the stored id when present. Otherwise it reads ANDROID_ID once, stores it and
     * returns it, so later calls get the same value.
     */
    public String getDeviceId(Context context){
    	if(prefs.contains(KEY_DEVICE_ID)){
    		return prefs.getString(KEY_DEVICE_ID, "");
    	}
    	
    	String id = Secure.getString(context.getContentResolver(),
                Secure.ANDROID_ID); 
    	
    	Editor editor = prefs.edit();
        editor.putString(KEY_DEVICE_ID, id);
        editor.commit();
        return id;
    }
    
    public void setAccPolitica(String version) {
    	Editor editor = prefs.edit();
    	// One key per policy version, e.g. version 2 gives ACC_POLITICA_2. isAccPolitica only
    	// checks that the key is present, not the stored value.
    	editor.putString("ACC_POLITICA_" + version, "TRUE");
    	editor.commit();
    }
    
    public boolean isAccPolitica(String version) {
    	return prefs.contains("ACC_POLITICA_" + version);
    }
    
    public String getRegId(){
    	return prefs.getString(PROPERTY_REG_ID, "");
    }
    
    public int getAppVersion(){
    	return prefs.getInt(PROPERTY_APP_VERSION, 0);
    }
    
    public void saveNotifMsg(String notificationMsg){
    	Editor editor = prefs.edit();
        editor.putString(KEY_NOTIF, notificationMsg);
        editor.commit();
    }
    
    public String getNotifMsg(){
    	// Returns null rather than an empty string when no message is stored, so callers can tell
    	// a missing message from an empty one.
    	if(prefs.contains(KEY_NOTIF)){
    		return prefs.getString(KEY_NOTIF, "");
    	}else return null;
    }
    
    /** Elimina sola la notificación de la bandeja de notificationes */
    public void deleteNotif(){
    	Editor editor = prefs.edit();
    	editor.remove(KEY_NOTIF);
    	editor.commit();
    }
    
    /**
     * Guardar información del usuario.
     * @param nombre Nombre del usuario
     * @param email Email del usuario
     * @param company Empresa del usuario
     * @param pin Pin del usuario
     * @param userId Id del usuario
     */
    public void saveUserInfo(String nombre, String email, String company, String pin, String userId){
    	// Also writes the user id, which makes isEmpty false. The four-argument form below leaves
    	// the user id and pin untouched and writes the cedula instead.
    	Editor editor = prefs.edit();
    	editor.putString(KEY_NOMBRE, nombre);
    	editor.putString(KEY_EMAIL, email);
    	editor.putString(KEY_PIN, pin);
    	editor.putString(KEY_COMPANY, company);
        editor.putString(KEY_USER_ID, userId);
        editor.commit();
    }
    
    public void saveUserInfo(String nombre, String email, String cedula, String company){
    	Editor editor = prefs.edit();
    	editor.putString(KEY_NOMBRE, nombre);
    	editor.putString(KEY_EMAIL, email);    
    	editor.putString(KEY_CEDULA, cedula);
    	editor.putString(KEY_COMPANY, company); 
        editor.commit();
    }
    
    public void savePin(String pin) {
    	Editor editor = prefs.edit();
        editor.putString(KEY_PIN, pin);
        editor.commit();
		
	}
    
    public void saveUserId(String id) {
    	Editor editor = prefs.edit();
        editor.putString(KEY_USER_ID, id);
        editor.commit();
		
	}
    
    //Para guardar los colores de las empresas con las que registro
    public void saveColors(String color1, String color2){
    	Editor editor = prefs.edit();
    	editor.putString(KEY_COLOR1, color1);
    	editor.putString(KEY_COLOR2, color2);
    	editor.commit();
    }
    
    public boolean saveBanner(String banner){
    	// Returns false without writing when the banner equals the stored one (an absent banner
    	// counts as empty), so true means the banner changed.
    	if(banner.equals(prefs.getString(KEY_BANNER, ""))) return false;
    	Editor editor = prefs.edit();
    	editor.putString(KEY_BANNER, banner);
    	editor.commit();
    	return true;
    }
    
    public void saveCompanyId(String id){
    	Editor editor = prefs.edit();
    	editor.putString(KEY_COMPANY_ID, id);
        editor.commit();
    }
    
    /**
     * While the checked flag is set, this returns true without touching storage. Otherwise it
     * returns false if idNotif matches the stored last id, and for any other id it sets the flag,
     * stores idNotif and returns true. E.g. with last id 7, checking 7 returns false, while
     * checking 8 returns true, and then every later call returns true until resetCheckedNotifs.
     */
    public boolean checkLastNotif(String idNotif){
    	if(prefs.contains(KEY_CHECKED_NOTIFS)){
    		return true; // Tenemos que chequear nuevas notificas
    	}
    	String lastNotif = null;
    	if(prefs.contains(KEY_LAST_NOTIF)){
    		lastNotif = prefs.getString(KEY_LAST_NOTIF, "");
    	}
    	if(lastNotif != null && lastNotif.equals(idNotif) ){
    		return false;
    	}
    	Editor editor = prefs.edit();
        editor.putString(KEY_CHECKED_NOTIFS, "TRUE");
        editor.putString(KEY_LAST_NOTIF, idNotif);
        editor.commit();
        return true;
    }
    
    /** Resetea la variable de comprobación de notificaciones*/
    public void resetCheckedNotifs(){
    	// Removing the flag makes the next checkLastNotif compare against the stored last id
    	// again.
    	Editor editor = prefs.edit();
        editor.remove(KEY_CHECKED_NOTIFS);
        editor.commit();
    }
    
    public String getNombre(){
    	return prefs.getString(KEY_NOMBRE, "");
    }
    
    public String getCedula(){
    	return prefs.getString(KEY_CEDULA, "");
    }
    
    public String getEmail() {
    	return prefs.getString(KEY_EMAIL, "");
    }
    
    public String getCompany(){
    	return prefs.getString(KEY_COMPANY, "");
    }
    
    public String getCompanyId(){
    	return prefs.getString(KEY_COMPANY_ID, "");
    }
    
    public String getPin() {
    	return prefs.getString(KEY_PIN, "");
    }
    
    public String getUserId() {
    	return prefs.getString(KEY_USER_ID, "");
    }    
    
    public String getColor1(){
   	 return prefs.getString(KEY_COLOR1, "");
    }
    
    public String getColor2(){
      	 return prefs.getString(KEY_COLOR2, "");
    }
    
    public boolean isAdmin(){
       	 // Stored as a real boolean, unlike the policy and checked-notification markers, which are
       	 // strings checked only by presence.
       	 return prefs.getBoolean(KEY_ADMIN, false);
    }
    
    public void setIsAdmin(boolean isAdmin){
     	Editor editor = prefs.edit();
    	editor.putBoolean(KEY_ADMIN, isAdmin);
        editor.commit();
    }
}
