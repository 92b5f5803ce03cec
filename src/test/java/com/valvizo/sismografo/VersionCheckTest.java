/*
 * Starts MainActivity against StubServer and checks the update prompt, with the stub reporting
 * version 2.4 for the package unless a test changes StubServer.VERSIONS. versionDialog polls in 50
 * ms rounds, idling AppHost and sleeping so the background reply can arrive. It returns the first
 * shown AlertDialog titled New version 2.4 that has a positive button, or null once waitMs runs
 * out.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private static final String PKG = "com.valvizo.sismografo_adv";

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        StubServer.start();
    }

    private static AlertDialog versionDialog(long waitMs) throws InterruptedException {
        String title = "New version 2.4";
        // The loop runs waitMs / 50 + 1 rounds, so 10000 allows 201 of them.
        for (long t = 0; t <= waitMs; t += 50) {
            AppHost.idle(50);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf(d).getTitle()))
                        && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void newerVersionOffersTheStorePage() throws Exception {
        MainActivity activity = AppHost.startMain().get();
        AlertDialog dialog = versionDialog(10000);
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = null;
        // The store intent may come after the click returns, so it is polled for up to 100 rounds
        // of 20 ms, about 2 s.
        for (int i = 0; i < 100 && store == null; i++) {
            Thread.sleep(20);
            store = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, store.getDataString());
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        // VERSIONS is static and shared across tests, so finally puts the default 2.4 back.
        StubServer.VERSIONS.put(PKG, "2.3");
        try {
            AppHost.startMain();
            // With the stub reporting 2.3, no dialog may appear within about 2 s.
            assertNull(versionDialog(2000));
        } finally {
            StubServer.VERSIONS.put(PKG, "2.4");
        }
    }
}
