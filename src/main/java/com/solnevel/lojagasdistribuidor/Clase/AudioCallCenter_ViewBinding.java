/*
 * ButterKnife binding for AudioCallCenter. The constructor, reached through ButterKnife.bind,
 * fills the fragment's list and button fields from the inflated view, and unbind clears them
 * again.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solnevel.lojagasdistribuidor.R;

public class AudioCallCenter_ViewBinding implements Unbinder {
  private AudioCallCenter target;

  public AudioCallCenter_ViewBinding(AudioCallCenter target, View source) {
    this.target = target;

    // Throws if the id is missing or its view has another type; the quoted text names the field in
    // the error message.
    target.messagesContainer = Utils.findRequiredViewAsType(source, R.id.messagesContainer, "field 'messagesContainer'", ListView.class);
    target.btnAudioCallCenter = Utils.findRequiredViewAsType(source, R.id.btn_audio_call_center, "field 'btnAudioCallCenter'", ImageButton.class);
  }

  @Override
  public void unbind() {
    AudioCallCenter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messagesContainer = null;
    target.btnAudioCallCenter = null;
  }
}
