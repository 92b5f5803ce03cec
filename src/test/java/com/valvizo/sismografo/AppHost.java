package com.valvizo.sismografo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Android's part around the app, as the phone plays it: the accelerometer, the location
 * permission, LocalService created and its binder handed to bindService, MainActivity started from
 * the launcher. Tests and the start (AppStart) use it.
 */
public class AppHost {
    public static LocalService service;
    public static ServiceController<LocalService> serviceController;

    /**
     * Clears what outlives one Robolectric test in static fields of the app and stops the stand-in
     * server (tests that need it start it); the phone's external storage is mounted.
     */
    public static void reset() {
        stubserver.StubServer.stop();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(PreferredSettings.class, "prefs", null);
        ReflectionHelpers.setStaticField(PreferredSettings.class, "editor", null);
        ReflectionHelpers.setStaticField(LocalService.class, "wakeLock", null);
        PreferredSettings.tempStarted = false;
        MainActivity.mService = null;
        MainActivity.mBound = false;
        MainActivity.getHistory = false;
        LocalService.alarmEnabledServ = true;
        Vector3D.ClearEpsilon();
        TabActivit.lista = null;
        ((java.util.Set<?>) ReflectionHelpers.getField(com.google.firebase.messaging.FirebaseMessaging.getInstance(), "topics")).clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A setting saved before the app reads it, as the Settings screen saves it. */
    public static void setting(String key, boolean value) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, value).commit();
    }

    /** The phone's last known position from this provider, as another app left it. */
    public static void lastKnownLocation(String provider, double lat, double lng) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, fix);
    }

    public static void accelerometer() {
        sensorManager().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public static org.robolectric.shadows.ShadowSensorManager sensorManager() {
        return shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Creates LocalService as Android does on the first bind, and registers its binder. */
    public static LocalService startService() {
        serviceController = Robolectric.buildService(LocalService.class).create();
        service = serviceController.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocalService.class), service.onBind(new Intent()));
        return service;
    }

    /** MainActivity from the launcher intent, the location permission granted, the accelerometer present. */
    public static ActivityController<MainActivity> startMain() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        accelerometer();
        startService();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Clicks the button that shows this text, as a user taps it. */
    public static void clickButton(android.app.Activity activity, int textId) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View view : found)
            if (view instanceof android.widget.Button) {
                view.performClick();
                return;
            }
    }

    /** One accelerometer sample to the registered listeners. */
    public static void sample(float x, float y, float z) {
        Sensor accelerometer = ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(1).build());
        idle(0);
    }

    /** Samples until LocalService is calibrated on a phone lying still. */
    public static void calibrate() {
        for (int i = 0; i < 86; i++)
            sample(0.1f, 0.2f, 9.8f);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
