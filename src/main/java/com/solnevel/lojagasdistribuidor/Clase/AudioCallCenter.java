/*
 * Fragment that lists the call-center chat and records voice notes with its button. A long press
 * starts recording to a file named by the socket service; releasing the finger stops the
 * recording, plays a short sound and hands the file name to the host activity to send. The host
 * activity must implement OnHandleEnviarAudio, which onAttach casts and keeps, and it supplies the
 * socket service, the chat messages and the send call. The message list is rebuilt from the host's
 * data when the view is created, after each release, and whenever cargarMensajes is called.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solnevel.lojagasdistribuidor.Adaptador.ChatAdapter;
import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast.OnMensajesCallCenter;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnHandleEnviarAudio;

import java.util.ArrayList;

public class AudioCallCenter extends Fragment implements OnMensajesCallCenter {

    private static final String TAG = AudioCallCenter.class.getName();

    @BindView(R.id.messagesContainer)
    ListView messagesContainer;

    @BindView(R.id.btn_audio_call_center)
    ImageButton btnAudioCallCenter;

    //mensajes
    private ChatAdapter adapter;

    //audio
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    /**
     * The host activity, set in onAttach; the framework calls onAttach before onCreateView, so the
     * listeners there can use it.
     */
    private OnHandleEnviarAudio mCallback;
    /**
     * True only between a successful MediaRecorder.start and the next release; it decides whether
     * the release sends anything.
     */
    private boolean isPlay;
    /**
     * File name of the current recording, taken from the socket service on each long press and
     * appended to Chat.path.
     */
    String nameAudio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_call_center, container, false);
        ButterKnife.bind(this, view);
        adapter = new ChatAdapter(getActivity(), new ArrayList<>());
        btnAudioCallCenter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The released recording goes to the thread and the fields are cleared here,
                    // so a long press during the sleep starts a recording of its own, and the next
                    // release does nothing until a new long click.
                    final MediaRecorder grabadora = mediaRecorder;
                    final boolean grabando = isPlay;
                    final String nombre = nameAudio;
                    isPlay = false;
                    mediaRecorder = null;
                    // Runs on its own thread so that the one-second sleep does not block the UI
                    // thread.
                    new Thread(new Runnable() {
                        public void run() {
                            if (grabadora != null) {
                                if (grabando) {
                                    try {
                                        // The recorder keeps running during this wait, so about
                                        // the last second after release is still captured before
                                        // it stops.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // Each release creates a new player, which releases itself
                                    // when the sound ends; the field holds only the latest one.
                                    mediaPlayer = MediaPlayer.create(getActivity(), R.raw.grabar);
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    mediaPlayer.start();
                                    grabadora.stop();
                                    // Sent with 1, only when recording started.
                                    mCallback.onGrabarEnviarAudio(nombre, 1);
                                }
                                grabadora.release();
                                // mensajesUsuarioCallCenter switches to the UI thread itself, so
                                // calling it from this worker thread is allowed.
                                mensajesUsuarioCallCenter();
                            }
                        }
                    }).start();
                }
                // Returning false leaves the touch to the button, whose long-click detection needs
                // the same events.
                return false;
            }
        });
        btnAudioCallCenter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Until the socket service is bound there is no file name, and nothing is recorded.
                if (mCallback.onServicioSocket() == null) {
                    return false;
                }
                nameAudio = mCallback.onServicioSocket().nameAudio();
                recordAudio(Chat.path + nameAudio);
                return false;
            }
        });
// set adapter
        messagesContainer.setAdapter(adapter);
        // If the service is already bound, the list is filled now; otherwise it is filled by
        // cargarMensajes or after a release.
        if (mCallback.onServicioSocket() != null) {
            mensajesUsuarioCallCenter();
        }
        return view;
    }

    private void scroll() {
        // Moves to the last row so the newest message is visible.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Mostrar los mensajes
     */
    public void mensajesUsuarioCallCenter() {
        // Skips the refresh once the fragment has no activity. The update runs on the UI thread
        // because the list view may only be changed there.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && mCallback.getChatCallCenter() != null) {
                        // The adapter's contents are replaced with the host's current chat instead
                        // of added to, so repeated calls do not duplicate messages.
                        adapter.removeAll();
                        adapter.notifyDataSetChanged();
                        adapter.add(mCallback.getChatCallCenter());
                        adapter.notifyDataSetChanged();
                        scroll();
                    }
                }
            });
        }

    }

    /**
     * Obtiene el callback del Activity para comunicarse con el Fragment
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // el activity de contenedor debe implementar OnHandleEnviarAudio
        try {
            mCallback = (OnHandleEnviarAudio) context;
        } catch (ClassCastException e) {
            // Fails at attach time when the host does not implement the interface, rather than at
            // the first callback.
            throw new ClassCastException(context.toString()
                    + " debe implementar OnHeadlineSelectedListener");
        }
    }

    public void recordAudio(String path) {
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // Samples at 16000 Hz. The bit rate is given in bits per second, so this passes 256
            // bps.
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(256);
            mediaRecorder.setOutputFile(path);

            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Runs even if prepare failed; start then throws IllegalStateException, which is
            // told to the user and leaves isPlay false, so nothing is sent on release.
            mediaRecorder.start();
            isPlay = true;
        } catch (IllegalStateException e) {
            Toast.makeText(getActivity(), "No se pudo grabar el audio", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void cargarMensajes() {
        mensajesUsuarioCallCenter();
    }
}
