/*
 * Drives MainActivity under Robolectric through its start-up paths: the location-permission
 * prompt, the foreground service start and bind, the missing-accelerometer warning, the three-step
 * guide, the play/pause control and the delayed rating prompt. Each test begins from
 * AppHost.reset() and builds activities through AppHost helpers or Robolectric. Results are then
 * read back through shadows, shared preferences and static fields of MainActivity and
 * LocalService. The ok() helper is the common way past a dialog: it checks the title, presses the
 * positive button and calls AppHost.idle(0) before the next assertion.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valvizo.ads.Default;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Single-permission array shared by the grant call and by the simulated permission result, so
     * both name the same permission.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * Reads the status line, which tests compare with texts such as Status: Initializing... or the
     * Status: Calibrated [ prefix.
     */
    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
    }

    private static void ok(AlertDialog dialog, String title) {
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
    }

    @Test
    public void locationIsAskedThenGrantedOpensTheMainScreenAndDeniedCloses() {
        // An accelerometer and the started service are set up before the activity; without the
        // accelerometer the activity takes the warning path checked in a later test.
        AppHost.accelerometer();
        AppHost.startService();
        // Passive-provider fix at latitude 42.35; once permission is granted, the activity is
        // expected to store it under lat in the default preferences.
        AppHost.lastKnownLocation(LocationManager.PASSIVE_PROVIDER, 42.35, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The explanatory dialog comes before the system request; the fine-location permission is
        // checked as requested only after its OK is pressed.
        ok(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(R.string.location_access_title));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied to the application shadow before the result callback runs, so code
        // reached from it sees the permission as held; request code 1 is passed with the result.
        shadowOf(AppHost.app()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Status: Initializing...", status(activity));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertEquals(42.35f, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getFloat("lat", 0), 0f);

        // A second activity answered with PERMISSION_DENIED must finish itself instead of opening
        // the main screen.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        denied.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void mainScreenStartsTheServiceInTheForegroundBindsItAndHoldsTheBanners() {
        MainActivity activity = AppHost.startMain().get();
        assertEquals("Status: Initializing...", status(activity));
        // The service is both started and bound, and MainActivity reports the binding through its
        // static mBound flag.
        assertEquals(LocalService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.mBound);
        assertTrue(activity.findViewById(R.id.mengineeringads) instanceof Default);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void withoutAccelerometerAWarningClosesTheActivity() {
        // Location is granted up front and AppHost.accelerometer() is not called, so only the
        // missing-sensor branch runs: a toast plus a warning dialog whose OK finishes the
        // activity.
        shadowOf(AppHost.app()).grantPermissions(LOCATION);
        AppHost.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.warning_desc), ShadowToast.getTextOfLatestToast());
        ok(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(R.string.warning));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theGuideShowsThreeStepsAndTheLastStartsTheAccelerometer() {
        ActivityController<MainActivity> main = AppHost.startMain();
        MainActivity activity = main.get();
        // Each guide step is confirmed in turn by its title; the service must not be registered as
        // a sensor listener until the third step is accepted.
        for (int step = 0; step < 3; step++) {
            assertFalse(AppHost.sensorManager().hasListener(AppHost.service));
            ok(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(
                    new int[]{R.string.step0_title, R.string.step1_title, R.string.step2_title}[step]));
        }
        assertTrue(AppHost.sensorManager().hasListener(AppHost.service));

        // With guideDisabled set, a fresh activity skips the guide, so calibrating right away
        // reaches the Calibrated status on it.
        AppHost.setting("guideDisabled", true);
        main.pause();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.calibrate();
        assertTrue(status(again).startsWith("Status: Calibrated ["));
    }

    @Test
    public void playPauseSwitchesDetectionAndTheLogCheckboxWarnsWhileOff() {
        AppHost.setting("guideDisabled", true);
        MainActivity activity = AppHost.startMain().get();
        ImageView playPause = activity.findViewById(R.id.imageButton1);
        // One click turns detection off: the service flag drops and the button shows the play
        // image.
        playPause.performClick();
        assertFalse(LocalService.alarmEnabledServ);
        assertEquals(R.drawable.play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        ((CheckBox) activity.findViewById(R.id.chk_logEnabled)).setChecked(true);
        // Turning logging on while detection is off is answered with the warning_alarm dialog.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.warning_alarm), shadowOf(warning).getMessage().toString());

        // A second click restores detection and the pause image.
        playPause.performClick();
        assertTrue(LocalService.alarmEnabledServ);
        assertEquals(R.drawable.pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void stopSoundAsksForAVoteFiveSecondsLater() {
        AppHost.setting("guideDisabled", true);
        MainActivity activity = AppHost.startMain().get();
        activity.findViewById(R.id.imageSound).performClick();
        // The rating dialog follows the stopped sound after 5 s: at 4.9 s nothing is shown, and at
        // 5.1 s the dialog exists with a title built from rate_it, a space and app_name.
        AppHost.idle(4900);
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.idle(200);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotNull(rate);
        assertEquals(activity.getString(R.string.rate_it) + " " + activity.getString(R.string.app_name), shadowOf(rate).getTitle().toString());
    }
}
