/*
 * Feeds data messages to MyFirebaseMessagingService.onMessageReceived and inspects the
 * notifications posted through the shadowed NotificationManager. The receive helper builds the
 * data map, clears earlier notifications and returns what that one message posted, so each count
 * and text belongs to a single message. The tests cover the choice between plain and _en fields, a
 * latitude/longitude box compared with the last known GPS fix, and the showNotification switch.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.RingtoneManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        AppHost.reset();
        // A new service instance is created for each test, so no service state carries over
        // between them.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // the phone has a notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * Arguments come as key, value pairs; cancelAll runs before delivery so the returned list
     * holds only this message's notifications.
     */
    private List<Notification> receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage("sender", data));
        return shadowOf(notifications).getAllNotifications();
    }

    private static String extra(Notification n, String key) {
        // String.valueOf turns a missing extra into the text null, so an absent field fails the
        // comparison instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void dataMessageShowsItsTitleAndTextInTheDeviceLanguage() {
        List<Notification> shown = receive("title", "Quake", "description", "M 4.2 near Visso");
        assertEquals(1, shown.size());
        assertEquals("Quake", extra(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("M 4.2 near Visso", extra(shown.get(0), Notification.EXTRA_TEXT));

        // When _en variants are present, they replace the plain title and description under the
        // test's English locale.
        shown = receive("title", "Terremoto", "title_en", "Earthquake", "description", "vicino", "description_en", "nearby");
        assertEquals("Earthquake", extra(shown.get(0), Notification.EXTRA_TITLE));
        assertEquals("nearby", extra(shown.get(0), Notification.EXTRA_TEXT));
        // no message had an area, so no location client was made
        service.onDestroy();
    }

    @Test
    public void boxedMessageShowsOnlyInsideTheBoxAndShowNotificationOverrides() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granted location and a GPS fix at 42.5, 13.2 are what the box fields are compared
        // against.
        AppHost.lastKnownLocation(LocationManager.GPS_PROVIDER, 42.5, 13.2);

        // A box of latitudes 45 to 47 and longitudes 8 to 10 does not contain the fix, so nothing
        // is posted.
        assertEquals(0, receive("title", "Far", "lat_min", "45", "lat_max", "47", "long_min", "8", "long_max", "10").size());
        // The fix lies between latitudes 42 and 43 and longitudes 12 and 14, with the latitudes
        // given as 43 and 42, and the message is shown.
        assertEquals(1, receive("title", "Near", "lat_min", "43", "lat_max", "42", "long_min", "12", "long_max", "14").size());
        // showNotification set to false suppresses the message even without a box.
        assertEquals(0, receive("title", "Quiet", "showNotification", "false").size());
    }
}
