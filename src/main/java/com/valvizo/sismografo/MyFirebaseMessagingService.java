/*
 * Handles incoming push data messages. It can filter a message by whether the device lies inside a
 * latitude/longitude box sent in the payload. It picks the title, text and sound from the payload,
 * with per-language overrides, and posts a notification that opens MainActivity. For an area
 * message, onMessageReceived connects a Google API client and then blocks, polling until a
 * location callback stores a position in the static GPS_lat and GPS_long and clears wait4Position.
 * getGPS2 fills the same statics from the last passive fix or from the saved settings.
 */
package com.valvizo.sismografo;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static and kept between messages. If no callback updates them before the timeout, the box
     * test uses the last stored values, or 0 if none were ever stored.
     */
    public static double GPS_lat;
    public static double GPS_long;
    LocationRequest mLocationRequest;
    /**
     * Set again for each message with an area, and cleared by the location callbacks to end the
     * wait in onMessageReceived.
     */
    boolean wait4Position = true;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title=getString(R.string.app_name);
        String description="";
        // Data messages without an area and without a showNotification key are always shown.
        // Messages with an empty data payload show nothing.
        boolean showNotification = true;
        Boolean sound = true;
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {


            // The lat_min key alone turns on the area filter. lat_max, long_min and long_max must
            // then also be present and numeric, or Double.valueOf throws.
            if(remoteMessage.getData().containsKey("lat_min")) {

                wait4Position = true;
                connectLocationService(); //request one-time position

                //wait position with timeout

                long startTime = SystemClock.elapsedRealtime();
                // Checks every 100 ms and gives up after 30000 ms, blocking the calling thread the
                // whole time.
                while(wait4Position) {
                    SystemClock.sleep(100) ;
                    if(SystemClock.elapsedRealtime()-startTime>30000)
                    {
                        Log.d(TAG, "Position not available");
                        break;
                    }
                }


                Double lat_min = Double.valueOf(remoteMessage.getData().get("lat_min"));
                Double lat_max = Double.valueOf(remoteMessage.getData().get("lat_max"));
                Double long_min = Double.valueOf(remoteMessage.getData().get("long_min"));
                Double long_max = Double.valueOf(remoteMessage.getData().get("long_max"));

                // Swapping makes the order of the bounds irrelevant; for example, lat_min 46 and
                // lat_max 44 become the range 44 to 46.
                if (lat_min > lat_max)
                {
                    Double swap = lat_min;
                    lat_min = lat_max;
                    lat_max = swap;
                }

                if (long_min > long_max)
                {
                    Double swap = long_min;
                    long_min = long_max;
                    long_max = swap;
                }

                // The bounds are inclusive. With latitude 44–46 and longitude 10–12, a position of
                // 45.2, 11.0 is shown, and 47.0, 11.0 is hidden.
                if (GPS_lat >= lat_min && GPS_lat <= lat_max && GPS_long >= long_min && GPS_long <= long_max)
                    showNotification = true;
                else
                    showNotification = false;



                try {
                    // The client is disconnected after each area message. connectLocationService
                    // reconnects the same client next time. Errors here are ignored.
                    mGoogleApiClient.disconnect();
                }catch(Throwable t)
                {

                }
            }


            //override showNotification

            if(remoteMessage.getData().containsKey("showNotification")) {
                // An explicit value overrides the area result. Boolean.valueOf gives true only for
                // "true" in any case, so any other text hides the notification.
                showNotification = Boolean.valueOf(remoteMessage.getData().get("showNotification"));
            }


            if(remoteMessage.getData().containsKey("title")) {
                title = String.valueOf(remoteMessage.getData().get("title"));
            }
            if(remoteMessage.getData().containsKey("description")) {
                description = String.valueOf(remoteMessage.getData().get("description"));
            }

            if(remoteMessage.getData().containsKey("sound")) {
                sound = Boolean.valueOf(remoteMessage.getData().get("sound"));
            }


            // Localized keys are read after the generic ones, so they win. On a device whose
            // language is "it", "title_it" and "description_it" replace title and description.
            String lang = Locale.getDefault().getLanguage();

            if(remoteMessage.getData().containsKey("title_"+lang)) {
                title = String.valueOf(remoteMessage.getData().get("title_"+lang));
            }
            if(remoteMessage.getData().containsKey("description_"+lang)) {
                description = String.valueOf(remoteMessage.getData().get("description_"+lang));
            }


            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


            //showNotification

            if (showNotification)
                sendNotification(title, description, sound);

        }
    }



    /**
     * Create and show a simple notification containing the received FCM message.
     * The notification opens MainActivity when selected.
     *
     * @param pushTitle notification title.
     * @param pushDescription notification text.
     * @param sound whether to play the notification sound.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void sendNotification(String pushTitle, String pushDescription, Boolean sound) {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
        // it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_ONE_SHOT makes the pending intent usable only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);



        NotificationCompat.Builder notificationBuilder;

        // If any step of the channel setup throws, as the missing channel classes do before API 26,
        // the catch builds a plain notification without a channel or big-text style.
        try {
            // The channel id is fixed. Creating a channel that already exists updates only its
            // name and description, so the sound and importance from the first creation stay in
            // effect.
            String channelId = "channelId";
            String channelName = "channelId";
            int importance = NotificationManager.IMPORTANCE_MIN;


            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            notificationChannel.setDescription(pushDescription);

            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.WHITE);

            if (sound)
            {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                notificationChannel.setSound(defaultSoundUri, attributes);

            }
            notificationChannel.enableVibration(false);
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            notificationChannel.setVibrationPattern(pattern);

            NotificationManager notificationManager =
                    (NotificationManager)
                            getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // ...and set a channel id in your notificationBuilder:

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcherbn)
                    .setContentTitle(pushTitle)
                    .setContentText(pushDescription)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(pushDescription))
                    .setContentIntent(pendingIntent).setChannelId(channelId);




        } catch (Throwable ex) {

            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcherbn)
                    .setContentTitle(pushTitle)
                    .setContentText(pushDescription)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

        }

        // The builder sound covers the path without a channel, and the ringtone is also played
        // directly.
        if (sound)
        {
            notificationBuilder.setSound(defaultSoundUri);

            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), defaultSoundUri);
            r.play();
        }



        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns null when coarse location is not granted on API 23+. Returns "lat_long", for example
     * "45.1_9.2", from the last passive fix. Otherwise returns "none" after loading the saved
     * position into the statics.
     */
    public String getGPS2(Context context)
    {
        String ret = "none";
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            Log.d("EVS", "PackageManager.PERMISSION_GRANTED?");

            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        LocationManager lm =  (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location location =
                lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (location != null)
        {
            GPS_lat=location.getLatitude();
            GPS_long=location.getLongitude();
            ret = GPS_lat+"_"+GPS_long;


        }
        else {


            // Reloads settings so the fallback uses the last saved position.
            PreferredSettings.Load();

            GPS_lat = PreferredSettings.lat;
            GPS_long = PreferredSettings.lng;


        }


        return ret;
    }

    /**
     * Requests low-power updates with a 10 s interval and a 5 s fastest interval. onConnected
     * builds this just before it may request updates.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    GoogleApiClient mGoogleApiClient=null;
    /**
     * The client is built once and reused. connect is called again for every area message, after
     * the previous disconnect.
     */
    public void connectLocationService() {
        if (mGoogleApiClient==null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mGoogleApiClient.connect();
    }

    @Override public void onDestroy() {
        Log.d("EVS", "Service destroyed!");
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }


    @Override
    public void onLocationChanged(Location location) {



        GPS_lat=location.getLatitude();
        GPS_long=location.getLongitude();
        wait4Position=false;
        // Removing updates after the first fix makes each request a single position reading.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection ends the wait at once, so the stored position is used.
        wait4Position=false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmallow+
            Log.d("EVS", "PackageManager.PERMISSION_GRANTED?");

            // Returning here leaves wait4Position set, so the caller waits out the full 30 s
            // timeout.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
        }


        createLocationRequest();

        // Without a cached fix, updates are requested, and onLocationChanged ends the wait; the
        // caller's timeout leaves the previously stored position in use.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location==null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }


        if (location != null)
        {
            GPS_lat=location.getLatitude();
            GPS_long=location.getLongitude();
            wait4Position=false;



        }





    }

    /**
     * Suspension does nothing, and the wait lasts until another callback or the timeout.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }
}
