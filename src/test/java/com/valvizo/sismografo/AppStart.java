package com.valvizo.sismografo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The start, not a test (it asserts nothing): runs the app in its host, Robolectric, as the phone
 * starts it, with the stand-in server up, and prints what the main screen shows.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.reset();
        StubServer.start();
        MainActivity activity = AppHost.startMain().get();
        System.out.println(((TextView) activity.findViewById(R.id.textView)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }
}
