/*
 * Walks the rating flow that starts when the sound is stopped: the form reached through rateForm
 * holds a RatingBar at child 1 and a submit button at child 2. A vote of 4 is saved under vote,
 * and the user is thanked and sent to the store entry. After that, a new activity no longer
 * prompts, while AppRater.showRateDialog can still be opened directly.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    @Before
    public void setUp() {
        AppHost.reset();
    }

    /**
     * The form is the first child of the dialog's content frame; the child indexes used below
     * depend on that layout.
     */
    private static LinearLayout rateForm(Dialog dialog) {
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void highVoteIsStoredLeadsToStoreAndEndsPrompts() {
        MainActivity activity = AppHost.startMain().get();
        activity.findViewById(R.id.imageSound).performClick();
        // 5000 ms is the delay after which the prompt first appears once the sound is stopped.
        AppHost.idle(5000);
        LinearLayout form = rateForm(ShadowDialog.getLatestDialog());
        ((RatingBar) form.getChildAt(1)).setRating(4);
        ((Button) form.getChildAt(2)).performClick();
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getInt("vote", -1));
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.thanks), shadowOf(thanks).getTitle());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        // Pressing OK on the thanks dialog starts a VIEW intent on the market URI of the package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valvizo.sismografo_adv", store.getDataString());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.imageSound).performClick();
        AppHost.idle(5000);
        // The latest dialog is still the earlier one, so no new prompt was shown once a vote was
        // stored.
        assertSame(before, ShadowDialog.getLatestDialog());

        AppRater.showRateDialog(activity);
        form = rateForm(ShadowDialog.getLatestDialog());
        ((RatingBar) form.getChildAt(1)).setRating(3);
        // A vote of 3 reaches the same market URI straight from the submit button, with no thanks
        // dialog pressed first.
        form.getChildAt(2).performClick();
        assertEquals("market://details?id=com.valvizo.sismografo_adv", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
