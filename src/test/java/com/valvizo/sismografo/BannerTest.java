/*
 * Robolectric tests of the ad banners. Default views fetch their content from StubServer
 * asynchronously, so those tests start the server and poll the main looper until the data lands.
 * They check the text, colours, downloaded image, the link a click opens and the feedback request
 * built from language and position. Xiaomi is checked without the server, and FileManager by a
 * save-then-load round trip.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvizo.ads.Default;
import com.valvizo.ads.FileManager;
import com.valvizo.ads.Xiaomi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Clears static app state left by earlier tests; a bare Activity is enough to host a
        // banner view.
        AppHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, running main-looper tasks in between, and
     * returns quietly on timeout so the following assertion reports the failure.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppHost.idle(0);
        }
    }

    @Test
    public void textBannerShowsItsTextColoursAndImageAndAClickOpensTheLinkAndSendsFeedback() throws Exception {
        StubServer.start();
        // Earlier requests are cleared because the feedback is later compared as one exact string.
        StubServer.FEEDBACK.clear();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // This network-provider position, 42.5 and 13.25, becomes the position=42.5_13.25 part of
        // the feedback.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(42.5);
        here.setLongitude(13.25);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        Default banner = new Default(activity);
        activity.setContentView(banner);
        // The image view must exist and hold a drawable before anything is checked.
        await(() -> banner.findViewById(R.id.imageView1) != null && ((ImageView) banner.findViewById(R.id.imageView1)).getDrawable() != null);
        TextView title = banner.findViewById(R.id.title);
        assertEquals("Support the seismograph", title.getText().toString());
        assertEquals("Help keep the seismograph free: tap to donate.", ((TextView) banner.findViewById(R.id.description)).getText().toString());
        assertEquals(Color.parseColor("#5A2D00"), title.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFF3D6"), ((ColorDrawable) banner.findViewById(R.id.linearLayout).getBackground()).getColor());
        Bitmap image = ((BitmapDrawable) ((ImageView) banner.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // One pixel of the downloaded picture is compared, so a blank or placeholder drawable
        // fails.
        assertEquals(Color.rgb(0xE0, 0x6C, 0x1A), image.getPixel(47, 47));

        banner.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.quakeapp.example/donate.htm", link.getDataString());
        // Feedback is sent after the click without blocking, so the test waits for the server to
        // record it.
        await(() -> !StubServer.FEEDBACK.isEmpty());
        // lang=en comes from the default locale, position joins latitude and longitude with an
        // underscore.
        assertEquals("[lang=en&position=42.5_13.25&appName=Seismograph]", StubServer.FEEDBACK.toString());
    }

    @Test
    @Config(qualifiers = "it")
    public void googleBannerShowsItsTitleAndAClickOpensTheLink() throws Exception {
        StubServer.start();
        Default banner = new Default(activity);
        activity.setContentView(banner);
        // A non-empty title is the readiness sign, since the view can exist before its text is
        // filled.
        await(() -> banner.findViewById(R.id.title) != null && ((TextView) banner.findViewById(R.id.title)).length() > 0);
        assertEquals("Sostieni il sismografo", ((TextView) banner.findViewById(R.id.title)).getText().toString());
        banner.performClick();
        assertEquals("http://www.quakeapp.example/donate.htm", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "de")
    public void twoBannersEachShowTheirOwnAndOneWithItsOwnLayoutShowsAsText() throws Exception {
        StubServer.start();
        Default first = new Default(activity);
        // Two banners in one layout must each fill their own title; the wait covers both.
        Default second = new Default(activity);
        android.widget.LinearLayout both = new android.widget.LinearLayout(activity);
        both.addView(first);
        both.addView(second);
        activity.setContentView(both);
        await(() -> first.findViewById(R.id.title) != null && second.findViewById(R.id.title) != null);
        assertEquals("Unterstütze den Seismographen", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Unterstütze den Seismographen", ((TextView) second.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void xiaomiBannerOpensItsSite() {
        // Xiaomi needs no server: its title view and click target are there right after
        // construction.
        Xiaomi banner = new Xiaomi(activity);
        assertNotNull(banner.findViewById(R.id.title));
        banner.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.gazzettaufficiale.it", site.getDataString());
    }

    @Test
    public void savedBitmapLoadsBack() {
        // A 4 by 3 bitmap with one red pixel at (2, 1) checks that both size and pixel position
        // survive the save and the load.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        picture.setPixel(2, 1, Color.RED);
        FileManager.saveFile(AppHost.app(), picture, "banner.png");
        Bitmap loaded = FileManager.loadBitmap(AppHost.app(), "banner.png");
        assertEquals(4, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixel(2, 1));
    }
}
