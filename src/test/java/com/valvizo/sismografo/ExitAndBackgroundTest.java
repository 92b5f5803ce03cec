/*
 * Robolectric tests of lifecycle edges: exit confirmation stopping LocalService and releasing its
 * wake lock, the news subscription made only once, the last known position saved at start, and
 * LocalService staying in the foreground with its wake lock after MainActivity stops, then
 * listening to the sensor again when recreated.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExitAndBackgroundTest {
    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void exitAfterConfirmationStopsServiceReleasesWakeLockAndCloses() {
        MainActivity activity = AppHost.startMain().get();
        // clickButton finds the button by text, so the exit button shows the same string as the
        // confirmation title.
        AppHost.clickButton(activity, R.string.exit_confirm_title);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_confirm_title), shadowOf(confirm).getTitle());
        // The lock is held before confirming, so the later false shows that exit released it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running posted work lets the service stop and the finish be recorded.
        AppHost.idle(0);
        assertEquals(LocalService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void firstStartSubscribesToNewsOnlyOnce() {
        AppHost.startMain();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("subscribed", false));
        ((Set<?>) ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics")).clear();
        PreferredSettings.subscribed = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }

    @Test
    public void startSavesTheLastKnownPosition() {
        AppHost.lastKnownLocation(LocationManager.PASSIVE_PROVIDER, 42.35, 13.4);
        AppHost.startMain();
        // Zero delta works because 42.35 from the location, narrowed to float, equals 42.35f.
        assertEquals(42.35f, PreferredSettings.lat, 0f);
        assertEquals(13.4f, PreferredSettings.lng, 0f);
        assertEquals(42.35f, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getFloat("lat", 0), 0f);
        assertEquals(13.4f, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getFloat("lng", 0), 0f);
    }

    @Test
    public void serviceStaysInForegroundWithWakeLockAfterActivityStops() {
        ActivityController<MainActivity> main = AppHost.startMain();
        // Delivers the start command Android sends, which puts the service in the foreground with
        // its notification.
        AppHost.serviceController.startCommand(0, 1);
        Notification bar = shadowOf(AppHost.service).getLastForegroundNotification();
        assertEquals(AppHost.app().getText(R.string.bar_description), bar.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.pause().stop();
        // Stopping the activity must not stop the service.
        assertNull(shadowOf(AppHost.app()).getNextStoppedService());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(PreferredSettings.serviceRunningInBackground);
        // the phone recreates the service, which runs in background mode, and the app binds again
        AppHost.startService();
        assertTrue(AppHost.sensorManager().hasListener(AppHost.service));
    }
}
