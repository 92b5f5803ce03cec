// Stand-in for Play services' FusedLocationProviderApi: uses Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final List<String> PROVIDERS = Arrays.asList(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);

    private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // provider absent or not allowed
            }
        }
        return newest;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        // Priority and fastest interval never reach the providers, and fixes arrive from the GPS,
        // network and passive providers separately on the main looper, where Play services fuses
        // them into one stream.
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = listener::onLocationChanged;
        LocationManager lm = manager(client);
        for (String provider : PROVIDERS) {
            try {
                lm.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // provider absent or not allowed
            }
        }
        forwards.put(listener, forward);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = forwards.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }
}
