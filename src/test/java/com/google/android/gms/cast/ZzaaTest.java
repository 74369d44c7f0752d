/*
 * Checks how zzaa's onComplete reacts to a finished task for a CastRemoteDisplayLocalService. Each
 * test builds a fresh service whose callbacks record reported errors in a list. It then completes
 * zzaa with a failed or a successful Task and inspects the list, the finalizado flag and zzepa.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** zzaa: a failed stop tells the callbacks 2202, a successful one does not; both reset the service. */
@RunWith(RobolectricTestRunner.class)
public class ZzaaTest {

    /**
     * Filled only through the callback installed in servicio. JUnit creates a new test instance
     * per method, so each test starts with an empty list.
     */
    private final List<Status> errores = new ArrayList<>();

    private CastRemoteDisplayLocalService servicio() {
        CastRemoteDisplayLocalService servicio = new CastRemoteDisplayLocalService() { };
        servicio.zzepa.set(new CastRemoteDisplayLocalService.Callbacks() {
            @Override
            public void onRemoteDisplaySessionError(Status status) {
                errores.add(status);
            }
        });
        return servicio;
    }

    @Test
    public void paradaFallidaAvisaConEstado2202YReinicia() {
        CastRemoteDisplayLocalService servicio = servicio();
        // Tasks.forException yields an already-failed task, so onComplete sees the failure at
        // once.
        new zzaa(servicio).onComplete(Tasks.<Void>forException(new Exception("sin pantalla")));
        assertEquals(1, errores.size());
        assertEquals(2202, errores.get(0).getStatusCode());
        assertTrue(servicio.finalizado);
        assertNull(servicio.zzepa.get());
    }

    @Test
    public void paradaExitosaNoAvisaYReinicia() {
        CastRemoteDisplayLocalService servicio = servicio();
        new zzaa(servicio).onComplete(Tasks.<Void>forResult(null));
        assertTrue(errores.isEmpty());
        assertTrue(servicio.finalizado);
        assertNull(servicio.zzepa.get());
    }
}
