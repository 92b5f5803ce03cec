/*
 * Robolectric tests of MainActivity's side drawer: each selects a menu item through the
 * NavigationView and checks the intent it starts. The sound and settings tests then replay the
 * result Android would return and check what PreferredSettings and the default shared preferences
 * hold afterwards.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.reset();
        // A last known position exists before MainActivity starts, so setup does not depend on
        // location being absent.
        AppHost.lastKnownLocation(LocationManager.PASSIVE_PROVIDER, 0, 0);
        controller = AppHost.startMain();
        activity = controller.get();
    }

    /**
     * Acts on the menu item as a tap would and returns the next activity started for a result, or
     * null if none was.
     */
    private IntentForResult select(int itemId) {
        ((NavigationView) activity.findViewById(R.id.menulaterale)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void soundOpensRingtonePickerAndSavesPickedTone() {
        IntentForResult picker = select(R.id.menu_sound);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(5, picker.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Replays the picker's answer under the recorded request code, as Android returns it to
        // the activity.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferredSettings.ringtoneUrl);
        // Both the static field and the saved ringtoneUrl preference must hold the picked URI.
        assertEquals(tone.toString(), PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("ringtoneUrl", ""));
    }

    @Test
    public void settingsDisablingTheGuideIsLoadedOnReturnAndSkipsTheGuide() {
        // The first start shows the guide's first step; this is the baseline the end of the test
        // expects to be gone.
        assertEquals(activity.getString(R.string.step0_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        IntentForResult open = select(R.id.menu_settings);
        assertEquals(Settings.class.getName(), open.intent.getComponent().getClassName());
        // Stop, restart, result, resume follows the order Android uses around a sub-activity, so
        // the app reloads settings at the right point.
        controller.pause().stop();
        PreferenceActivity settings = Robolectric.buildActivity(Settings.class, open.intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("guideDisabled")).setChecked(true);
        controller.restart();
        // Settings returns CANCELED with no data, and guideDisabled must still be reloaded
        // afterwards.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertTrue(PreferredSettings.guideDisabled);
        // Clears the dialog record so only dialogs from the new MainActivity are seen.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog or a dialog other than the guide's first step passes.
        assertTrue(shown == null || !activity.getString(R.string.step0_title).equals(shadowOf(shown).getTitle()));
    }

    @Test
    public void infoOpensLogActivityWithCopyright() {
        Intent info = select(R.id.menu_info).intent;
        assertEquals(LogActivity.class.getName(), info.getComponent().getClassName());
        // The description extra is the two strings joined with nothing between them.
        assertEquals(activity.getString(R.string.copyright_info) + activity.getString(R.string.copyright_info_detail),
                info.getStringExtra("description"));
    }

    @Test
    public void privacyOpensThePolicyPage() {
        ((NavigationView) activity.findViewById(R.id.menulaterale)).getMenu().performIdentifierAction(R.id.menu_privacy, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.quakeapp.example/policy.htm", page.getDataString());
    }
}
