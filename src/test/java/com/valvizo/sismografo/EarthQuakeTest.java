/*
 * Robolectric tests of the earthquake tabs: TabActivit hosts EarthQuakeActivity under the tag
 * "Android" and MapsActivity under "Apple", filled from StubServer around the position set in
 * PreferredSettings. One test checks the row count, the newest row's local time, place and
 * magnitude, then opens the map tab and reads the marker titles. The other checks the messages for
 * a far position and for a stopped server.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EarthQuakeTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Every test starts with the server up; the no-service case stops it itself.
        StubServer.start();
    }

    /**
     * Sets the position before the tabs are built, then waits up to about 10 s for the waiting
     * indicator to go away; the assertion makes a timeout fail here.
     */
    private static EarthQuakeActivity listTab(float lat, float lng) throws InterruptedException {
        PreferredSettings.lat = lat;
        PreferredSettings.lng = lng;
        TabActivit tabs = Robolectric.buildActivity(TabActivit.class).setup().get();
        EarthQuakeActivity list = (EarthQuakeActivity) tabs.getLocalActivityManager().getActivity("Android");
        for (int i = 0; i < 200 && list.findViewById(R.id.waiting).getVisibility() != View.GONE; i++) {
            Thread.sleep(50);
            AppHost.idle(0);
        }
        assertEquals(View.GONE, list.findViewById(R.id.waiting).getVisibility());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerItemOpensTheEarthquakeTabs() {
        MainActivity activity = AppHost.startMain().get();
        ((NavigationView) activity.findViewById(R.id.menulaterale)).getMenu().performIdentifierAction(R.id.terremoti_around, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabActivit.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listShowsNearbyQuakesNewestFirstAndMapMarksEach() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The shown date is parsed below in the default zone, so the check passes only if the app
        // formats in that same zone; a half-hour offset exposes a mismatch.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // The newest quake is expected to be 25 minutes old, so its time must fall between
            // these two marks taken around the load.
            long before = System.currentTimeMillis() - 25 * 60000L;
            EarthQuakeActivity list = listTab(42.5f, 13.2f);
            long after = System.currentTimeMillis() - 25 * 60000L;
            ListView view = (ListView) list.findViewById(R.id.keylistView1);
            assertEquals(6, view.getAdapter().getCount());
            View newest = view.getAdapter().getView(0, null, view);
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long shown = local.parse(text(newest, R.id.dataTextView)).getTime();
            // The lower mark is truncated to whole seconds because the text has no milliseconds;
            // for example 1000123456789 becomes 1000123456000.
            assertTrue(text(newest, R.id.dataTextView), shown >= before / 1000 * 1000 && shown <= after);
            assertEquals("Region: 3 km SW Norcia (PG)", text(newest, R.id.locationTextView));
            assertEquals("2.3", text(newest, R.id.magnitudoTextView));

            TabActivit tabs = (TabActivit) list.getParent();
            // Running queued work lets the list's result enable the map tab.
            AppHost.idle(0);
            assertTrue(tabs.tabHost.getTabWidget().getChildTabViewAt(1).isEnabled());
            tabs.tabHost.setCurrentTab(1);
            // The map activity exists only after its tab has been shown.
            MapsActivity maps = (MapsActivity) tabs.getLocalActivityManager().getActivity("Apple");
            GoogleMap[] map = new GoogleMap[1];
            ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
            StringBuilder titles = new StringBuilder();
            for (Marker m : map[0].getMarkers()) {
                titles.append(m.getTitle()).append(' ');
            }
            // The markers follow getMarkers' order, not the list's newest-first order.
            assertEquals("Mag:2.3 Mag:1.8 Mag:3.1 Mag:2.6 Mag:2.0 Mag:4.2 ", titles.toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void farPositionOrNoServiceShowsItsMessage() throws Exception {
        // Position 0,0 is far from every quake the server returns.
        TextView help = (TextView) listTab(0f, 0f).findViewById(R.id.textView1);
        assertEquals("No earthquakes around", help.getText().toString());
        StubServer.stop();
        try {
            EarthQuakeActivity list = listTab(42.5f, 13.2f);
            assertEquals("Web service not available", ((TextView) list.findViewById(R.id.textView1)).getText().toString());
            // With no data the map tab stays disabled.
            assertFalse(((TabActivit) list.getParent()).tabHost.getTabWidget().getChildTabViewAt(1).isEnabled());
        } finally {
            // Restarting in finally leaves the server as setUp left it, even if an assertion
            // fails.
            StubServer.start();
        }
    }
}
