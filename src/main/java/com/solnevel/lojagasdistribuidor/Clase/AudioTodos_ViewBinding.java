/*
 * Connects the two view fields of AudioTodos to the views with matching ids in the inflated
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

public class AudioTodos_ViewBinding implements Unbinder {
  private AudioTodos target;

  @UiThread
  public AudioTodos_ViewBinding(AudioTodos target, View source) {
    this.target = target;

    target.btnAudioTodos = Utils.findRequiredViewAsType(source, R.id.btn_audio_todos, "field 'btnAudioTodos'", ImageButton.class);
    target.messagesContainer = Utils.findRequiredViewAsType(source, R.id.messagesContainer, "field 'messagesContainer'", ListView.class);
  }

  @Override
  public void unbind() {
    AudioTodos target = this.target;
    // target is set to null by the first unbind, so a second unbind throws instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAudioTodos = null;
    target.messagesContainer = null;
  }
}
