package com.solnevel.lojagasdistribuidor.Util;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Clase Application: guarda la instancia y registra el receptor de conectividad.
 */
public class LojagasAplicacion extends Application {

    private static LojagasAplicacion mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // receptor de cambios de red registrado en codigo
        IntentFilter filtro = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // desde Android 13 hay que indicar si se exporta; el sistema igual lo entrega
            registerReceiver(new ConnectivityReceiver(), filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new ConnectivityReceiver(), filtro);
        }
    }

    public static synchronized LojagasAplicacion getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
