/*
 * Fills eight view fields of a ListaSolicitudes instance from the given root view using
 * ButterKnife's findRequiredViewAsType, which throws an error naming the field when an id is
 * missing or has the wrong type. unbind sets the same eight fields to null and drops the target,
 * so the activity no longer holds its views. It may be called only once.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnevel.lojagasdistribuidor.R;

/**
 * Finds the views ButterKnife needs for ListaSolicitudes and clears them again on unbind.
 */
public class ListaSolicitudes_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards; that null is how a second unbind call is detected.
   */
  private ListaSolicitudes target;

  public ListaSolicitudes_ViewBinding(ListaSolicitudes target, View source) {
    this.target = target;

    // Each lookup pairs a layout id with a field. A field added here needs a matching null
    // assignment in unbind, or the view stays referenced after unbinding.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", CoordinatorLayout.class);
    target.txtVersion = Utils.findRequiredViewAsType(source, R.id.txt_version, "field 'txtVersion'", TextView.class);
    target.contSolicitudes = Utils.findRequiredViewAsType(source, R.id.cont_solicitudes, "field 'contSolicitudes'", LinearLayout.class);
    target.contSolicitudesPendientes = Utils.findRequiredViewAsType(source, R.id.cont_solicitudes_pendientes, "field 'contSolicitudesPendientes'", LinearLayout.class);
    target.recyclerSolicitud = Utils.findRequiredViewAsType(source, R.id.recycler_solicitud, "field 'recyclerSolicitud'", RecyclerView.class);
    target.recyclerSolicitudPendientes = Utils.findRequiredViewAsType(source, R.id.recycler_solicitud_pendientes, "field 'recyclerSolicitudPendientes'", RecyclerView.class);
    target.txtMensaje = Utils.findRequiredViewAsType(source, R.id.txt_mensaje, "field 'txtMensaje'", TextView.class);
  }

  @Override
  public void unbind() {
    ListaSolicitudes target = this.target;
    // unbind may run only once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears exactly the fields assigned in the constructor.
    target.toolbar = null;
    target.mainContent = null;
    target.txtVersion = null;
    target.contSolicitudes = null;
    target.contSolicitudesPendientes = null;
    target.recyclerSolicitud = null;
    target.recyclerSolicitudPendientes = null;
    target.txtMensaje = null;
  }
}
