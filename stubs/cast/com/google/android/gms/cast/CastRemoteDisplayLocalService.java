// Stand-in for play-services-cast's CastRemoteDisplayLocalService (not served by any registry), written from zzaa's calls.
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Only what zzaa uses: the log helper, the callbacks reference and the static reset.
 */
public abstract class CastRemoteDisplayLocalService extends Service {

    private static final String TAG = "CastRemoteDisplayLocalService";

    // callbacks de la sesion (zzaa lee get())
    final AtomicReference<Callbacks> zzepa = new AtomicReference<>();

    // marca que la sesion termino
    boolean finalizado;

    void zzdv(String mensaje) {
        Log.d(TAG, mensaje);
    }

    /**
     * Limpia el estado del servicio al terminar la pantalla remota.
     */
    static void zza(CastRemoteDisplayLocalService service, Object algo) {
        if (service != null) {
            service.finalizado = true;
            service.zzepa.set(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }
}
