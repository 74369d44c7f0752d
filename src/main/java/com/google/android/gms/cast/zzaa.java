/*
 * Handles the end of a Void task for a CastRemoteDisplayLocalService. It sends a result message to
 * zzdv and, on failure, reports an error Status to the held Callbacks.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    zzaa(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.service.zzdv("remote display stopped");
        } else {
            this.service.zzdv("Unable to stop the remote display, result unsuccessful");
            // The Callbacks reference may be empty, in which case no error report is sent.
            if (this.service.zzepa.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzepa.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // This runs after either branch, so zza(service, null) is called whether or not the task
        // succeeded.
        CastRemoteDisplayLocalService.zza(this.service, null);
    }
}
