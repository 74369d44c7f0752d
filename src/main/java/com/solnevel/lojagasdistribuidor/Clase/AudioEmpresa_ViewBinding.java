/*
 * Connects the two view fields of AudioEmpresa to the views with matching ids in the inflated
 * layout, and clears them again. The constructor looks up each view and fails at once if it is
 * missing or of the wrong type; unbind sets both fields back to null.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnevel.lojagasdistribuidor.R;

public class AudioEmpresa_ViewBinding implements Unbinder {
  private AudioEmpresa target;

  @UiThread
  public AudioEmpresa_ViewBinding(AudioEmpresa target, View source) {
    this.target = target;

    target.messagesContainer = Utils.findRequiredViewAsType(source, R.id.messagesContainer, "field 'messagesContainer'", ListView.class);
    target.btnAudioEmpresa = Utils.findRequiredViewAsType(source, R.id.btn_audio_empresa, "field 'btnAudioEmpresa'", ImageButton.class);
  }

  @Override
  public void unbind() {
    AudioEmpresa target = this.target;
    // target is set to null by the first unbind, so a second unbind throws instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messagesContainer = null;
    target.btnAudioEmpresa = null;
  }
}
