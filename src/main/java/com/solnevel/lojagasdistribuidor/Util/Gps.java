/*
 * Starts GPS-only location updates in the constructor and relays each fix to a caller-supplied
 * listener, caching it so getLastLocation can answer without waiting. The caller is told up front
 * when the provider is off, but the request is still made. onstop removes the updates and drops
 * both listeners, after which further fixes reach nobody.
 */
package com.solnevel.lojagasdistribuidor.Util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

/**
 * Ubicacion por GPS usando solo LocationManager (sin Google Play services).
 */
public class Gps {

    /**
     * Minimum time between updates in milliseconds. With a minimum distance of 0, fixes are
     * requested about once a second even when standing still.
     */
    private static final long INTERVALO = 1000;

    private LocationManager locationManager;
    private LocationListener listener;
    private android.location.LocationListener locationListenerAndroid;
    /**
     * Stays null until the first fix arrives, so getLastLocation falls back to the provider's
     * cached fix.
     */
    private Location ultimaUbicacion;

    public Gps(Context context, LocationListener listener) {
        this.listener = listener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        locationListenerAndroid = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ultimaUbicacion = location;
                if (Gps.this.listener != null) {
                    Gps.this.listener.onLocationChange(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPS apagado
            listener.onGpsDisable();
        }
        if (locationManager != null) {
            // Tambien con el GPS apagado: la primera ubicacion llega cuando se encienda.
            try {
                // Callbacks run on the main looper, so ultimaUbicacion and the listener are
                // touched on the UI thread whichever thread built this object.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVALO, 0,
                        locationListenerAndroid, Looper.getMainLooper());
            } catch (SecurityException e) {
                // Without location permission the request throws and is only printed, so no fixes
                // come and getLastLocation relies on the last known fix.
                e.printStackTrace();
            }
        }
    }

    /**
     * Ultima ubicacion recibida, o la ultima conocida del proveedor GPS.
     */
    public Location getLastLocation() {
        if (ultimaUbicacion != null) {
            return ultimaUbicacion;
        }
        if (locationManager == null) {
            return null;
        }
        try {
            // Also null when the provider has never had a fix.
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null && locationListenerAndroid != null) {
            locationManager.removeUpdates(locationListenerAndroid);
        }
    }

    /**
     * Suelta las referencias a los listeners (y deja de escuchar si aun seguia).
     */
    public void onstop() {
        stopLocationUpdates();
        // Clearing locationListenerAndroid makes later stopLocationUpdates calls no-ops, so a
        // second onstop is harmless.
        listener = null;
        locationListenerAndroid = null;
    }

    public interface LocationListener {
        void onLocationChange(Location location);

        void onGooglePlayServicesDisable(int resultCode);

        void onGpsDisableNewApi(Status status);

        void onGpsDisable();
    }
}
