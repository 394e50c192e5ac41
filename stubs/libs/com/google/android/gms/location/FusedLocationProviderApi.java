// Stand-in for Google Play services location's FusedLocationProviderApi. It hands requests on to
// Android's LocationManager: GPS and network providers for PRIORITY_HIGH_ACCURACY, the network
// provider otherwise, with updates on the main looper. The freshest last known location of those
// providers, if any, is delivered right away (posted on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FusedLocationProviderApi {

    /** One request: its client, the app's listener and the listener given to Android. */
    private static final class Registration {
        final GoogleApiClient client;
        final LocationListener listener;
        final android.location.LocationListener forwarder;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
            this.forwarder = listener::onLocationChanged;
        }
    }

    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    /** Replaces an earlier request of the same listener. Needs a location permission. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);

        final Registration registration = new Registration(client, listener);
        Location last = null;
        for (String provider : providers) {
            if (!manager.getAllProviders().contains(provider)) continue;
            manager.requestLocationUpdates(provider, request.getInterval(), 0, registration.forwarder, Looper.getMainLooper());
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        registrations.add(registration);
        if (last != null) {
            final Location lastKnown = last;
            mainHandler.post(() -> {
                if (registrations.contains(registration)) listener.onLocationChanged(lastKnown);
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    /** Stops every request made through the client (GoogleApiClient.disconnect calls this). */
    public void removeLocationUpdates(GoogleApiClient client) {
        remove(client, null);
    }

    private void remove(GoogleApiClient client, LocationListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.client == client && (listener == null || registration.listener == listener)) {
                locationManager(client).removeUpdates(registration.forwarder);
                it.remove();
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
