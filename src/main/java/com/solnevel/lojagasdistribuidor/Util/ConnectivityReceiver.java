/*
 * Forwards network-change broadcasts to one screen listener held in a static field, which
 * LojagasAplicacion sets. The connected flag comes from the static isConnected, which asks the
 * system for the active network through the application instance.
 */
package com.solnevel.lojagasdistribuidor.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Avisa a la pantalla activa cuando cambia el estado de la red.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance. Each setter call replaces the previous listener, and null
     * silences notifications.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // el broadcast sticky inicial no es un cambio
        if (isInitialStickyBroadcast()) {
            return;
        }
        boolean isConnected = isConnected();
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public static boolean isConnected() {
        LojagasAplicacion aplicacion = LojagasAplicacion.getInstance();
        if (aplicacion == null) {
            // Before the application's onCreate has run there is no instance, so the answer is
            // false instead of a crash.
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) aplicacion.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
