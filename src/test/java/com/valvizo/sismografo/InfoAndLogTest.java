package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InfoAndLogTest {
    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void infoButtonShowsCopyrightAndVersion() {
        MainActivity activity = AppHost.startMain().get();
        AppHost.clickButton(activity, R.string.menu_info);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(activity.getString(R.string.copyright_info) + activity.getString(R.string.copyright_info_detail) + "\n\nVers: 2.3",
                ((TextView) log.findViewById(R.id.history)).getText().toString());
    }

    @Test
    public void logActivityWithoutExtrasShowsTheLogFile() throws Exception {
        // The path lies under external storage, which reset marks as mounted.
        File file = new File(Environment.getExternalStorageDirectory(), "valvizo/sismografo/log.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "[10:00:01] \t0.31\n[10:00:02] \t0.42".getBytes());
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        // Each line read is expected to end with a newline, so the last line gains one the file
        // lacked.
        assertEquals("[10:00:01] \t0.31\n[10:00:02] \t0.42\n", ((TextView) log.findViewById(R.id.history)).getText().toString());
    }

    @Test
    public void donateShowsThePaymentForm() {
        ProPayActivity pay = Robolectric.buildActivity(ProPayActivity.class).setup().get();
        ShadowWebView.LoadData data = shadowOf((WebView) pay.findViewById(R.id.webview)).getLastLoadData();
        assertEquals("base64", data.encoding);
        // The form is decoded so that its opening tag, its hosted button field and its closing tag
        // can be checked.
        String html = new String(Base64.decode(data.data, Base64.DEFAULT));
        assertTrue(html.startsWith("<form action='https://www.paypal.com/cgi-bin/webscr'"));
        assertTrue(html.contains("name='hosted_button_id'") && html.endsWith("</form>"));
    }
}
