/*
 * Assigns seven view fields of a Login instance from the given root view through ButterKnife's
 * findRequiredViewAsType, and sets the same fields back to null in a single allowed call to
 * unbind.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnevel.lojagasdistribuidor.R;

/**
 * Finds the views ButterKnife needs for Login and clears them again on unbind.
 */
public class Login_ViewBinding implements Unbinder {
  /**
   * Cleared on the first unbind, which makes any later call throw.
   */
  private Login target;

  public Login_ViewBinding(Login target, View source) {
    this.target = target;

    // Every id must exist in the source layout with the stated type; otherwise the lookup throws
    // and names the field in its message.
    target.editUsuario = Utils.findRequiredViewAsType(source, R.id.editUsuario, "field 'editUsuario'", EditText.class);
    target.editPassUsuario = Utils.findRequiredViewAsType(source, R.id.editPassUsuario, "field 'editPassUsuario'", EditText.class);
    target.chPass = Utils.findRequiredViewAsType(source, R.id.ch_pass, "field 'chPass'", CheckBox.class);
    target.btnIniciarSesion = Utils.findRequiredViewAsType(source, R.id.btn_iniciar_sesion, "field 'btnIniciarSesion'", Button.class);
    target.btnRegistrarse = Utils.findRequiredViewAsType(source, R.id.btn_registrarse, "field 'btnRegistrarse'", Button.class);
    target.btnRecuperar = Utils.findRequiredViewAsType(source, R.id.btn_recuperar, "field 'btnRecuperar'", Button.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", CoordinatorLayout.class);
  }

  @Override
  public void unbind() {
    Login target = this.target;
    // unbind may run only once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Sets to null every field the constructor assigned, so the activity does not keep its views
    // after unbinding.
    target.editUsuario = null;
    target.editPassUsuario = null;
    target.chPass = null;
    target.btnIniciarSesion = null;
    target.btnRegistrarse = null;
    target.btnRecuperar = null;
    target.mainContent = null;
  }
}
