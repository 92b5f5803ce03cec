/*
 * Holds app settings as static fields that are read app-wide, and copies them to and from the
 * default SharedPreferences. Load needs MyApplication's context to be set and must run before the
 * fields are read. Save writes the current field values back.
 */
package com.valvizo.sismografo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferredSettings {
    public static boolean signalFilterEnabled;
    public static boolean serviceRunningInBackground;
    public static boolean isPRO;
    public static boolean tempStarted;

    public static String ringtoneUrl;

    public static boolean subscribed;
    public static float calibrationValue;
    public static float alarmThreshold2;
    public static boolean alarmEnabled;
    public static int vote;
    public static int screenResolution;

    public static boolean guideDisabled;

    public static float lng=0;
    public static float lat=0;

    public static boolean logEnabled = false;

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;



    public static void Load() {
        // The preferences object is fetched once and reused by later Load calls.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());

        }
        logEnabled = prefs.getBoolean("logEnabled",false);
        subscribed = prefs.getBoolean("subscribed",false);
        // Always set to true; it is not read from storage.
        alarmEnabled = true;
        try {
            // Stored as a string. "0.35" gives 0.35f, and text that does not parse gives 0.
            alarmThreshold2 = Float.parseFloat(prefs.getString("alarmThreshold2","0.2"));
        }catch (Exception ex)
        {
            alarmThreshold2 = 0;
        }
        serviceRunningInBackground = prefs.getBoolean("serviceRunningInBackground",false);
        signalFilterEnabled=prefs.getBoolean("signalFilterEnabled",false);
        guideDisabled = prefs.getBoolean("guideDisabled",false);
        screenResolution = prefs.getInt("screenResolution", 50);
        vote=prefs.getInt("vote", -1);
        // Unlike the threshold, this parse is unguarded, so a non-numeric stored value throws out
        // of Load.
        calibrationValue = Float.parseFloat(prefs.getString("calibrationValue", "8.97"));
        ringtoneUrl = prefs.getString("ringtoneUrl", "");
        isPRO=  prefs.getBoolean("isPRO",false);
        // These default to 0 when nothing is saved. getGPS2 and the map use them as the fallback
        // position.
        lat = prefs.getFloat("lat",0.0f);
        lng = prefs.getFloat("lng",0.0f);



    }

    public static void Save()
    {
        // The editor is created once and reused. prefs is set too, so a later Load skips its own
        // lookup.
        if (editor==null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
            editor = prefs.edit();
        }
        editor.putBoolean("logEnabled", logEnabled);
        editor.putString("alarmThreshold2",Float.toString(alarmThreshold2));
        editor.putBoolean("logEnabled", logEnabled);
        editor.putBoolean("guideDisabled",guideDisabled);
        editor.putBoolean("subscribed",subscribed);
        editor.putBoolean("signalFilterEnabled",signalFilterEnabled);
        editor.putBoolean("serviceRunningInBackground",serviceRunningInBackground);
        editor.putInt("screenResolution",screenResolution);
        editor.putInt("vote",vote);
        editor.putFloat("lat",lat);
        editor.putFloat("lng",lng);
        editor.putString("calibrationValue", Float.toString(calibrationValue));
        editor.putString("ringtoneUrl", ringtoneUrl);
        editor.putBoolean("isPRO",isPRO);

        // commit writes synchronously before returning.
        editor.commit();

    }
}
