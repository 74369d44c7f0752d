/*
 * Fragment for push-to-talk voice messages to the company chat: a long press on the button starts
 * recording into a file named by the socket service, and releasing the button hands that recorder
 * to a worker thread. The worker thread lets it record one more second, plays a cue sound, stops
 * it and sends the file through the host activity with the value 2. The host activity is cast to
 * OnHandleEnviarAudio in onAttach, which Android runs before onCreateView, and it supplies the
 * socket service, the chat list shown and the send call. After each release the list is rebuilt on
 * the UI thread from the host's list and scrolled to its last row.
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
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnHandleEnviarAudio;

import java.util.ArrayList;

public class AudioEmpresa extends Fragment {

    private static final String TAG = AudioEmpresa.class.getName();
    @BindView(R.id.messagesContainer)
    ListView messagesContainer;
    @BindView(R.id.btn_audio_empresa)
    ImageButton btnAudioEmpresa;
    private ChatAdapter adapter;
    /**
     * Host activity, set in onAttach; every listener below calls it without a null check.
     */
    private OnHandleEnviarAudio mCallback;
    /**
     * Recorder of the current press; it is null from a release until the next long press, so a
     * release with no new recording finds nothing to stop.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Cue player, created on the worker thread for each sent recording; it releases itself when
     * the cue finishes.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only once start succeeded on the current recorder; a recorder that never started is
     * released without being stopped or sent.
     */
    private boolean isPlay;
    /**
     * File name for the current recording, read together with the recorder at release.
     */
    String nameAudio;

    public AudioEmpresa() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_empresa, container, false);

        ButterKnife.bind(this, view);
        // Starts empty; mensajesUsuarioEmpresa fills it from the host's company list.
        adapter = new ChatAdapter(getActivity(), new ArrayList<>());

        // Releasing the button stops the recording and sends it
        btnAudioEmpresa.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The released recording goes to the thread and the fields are cleared here,
                    // so a long press during the sleep below starts a recording of its own, and a
                    // later release without a new long press sends nothing.
                    final MediaRecorder grabadora = mediaRecorder;
                    final boolean grabando = isPlay;
                    final String nombre = nameAudio;
                    isPlay = false;
                    mediaRecorder = null;
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            if (grabadora != null) {
                                if (grabando) {
                                    try {
                                        // The recorder keeps running through this second, so audio
                                        // continues to be captured briefly after the finger lifts.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    mediaPlayer = MediaPlayer.create(getActivity(), R.raw.grabar);
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    mediaPlayer.start();
                                    grabadora.stop();
                                    // Only a recording that started is sent.
                                    mCallback.onGrabarEnviarAudio(nombre, 2);
                                }
                                // Reached whether or not the recorder started, so a recorder left
                                // over from a failed start is also freed.
                                grabadora.release();
                                // This runs on the worker thread; mensajesUsuarioEmpresa posts the
                                // list refresh to the UI thread itself.
                                AudioEmpresa.this.mensajesUsuarioEmpresa();
                            }                        }
                    });
                    thread.start();
                }
                // Returning false lets the button's own touch handling go on, and that handling is
                // what detects the long press.
                return false;
            }
        });

        btnAudioEmpresa.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The socket service supplies the file name; until it is bound nothing is recorded.
                if (mCallback.onServicioSocket() == null) {
                    return false;
                }
                nameAudio = mCallback.onServicioSocket().nameAudio();
                recordAudio(Chat.path + nameAudio);
                return false;
            }
        });

        messagesContainer.setAdapter(adapter);
        // Without the socket service the list stays empty until the first release refreshes it.
        if (mCallback.onServicioSocket() != null) {
            mensajesUsuarioEmpresa();
        }
        return view;
    }

    private void scroll() {
        // Selects the last row, for example index 4 when the list holds 5 messages.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Callable from the worker thread because it posts to the UI thread; it does nothing once the
     * fragment has no activity. The adapter is emptied and refilled with the host's whole list
     * rather than appended to.
     */
    public void mensajesUsuarioEmpresa() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null && mCallback.getChatBroadCastEmpresa() != null) {
                        adapter.removeAll();
                        adapter.notifyDataSetChanged();
                        adapter.add(mCallback.getChatBroadCastEmpresa());
                        adapter.notifyDataSetChanged();
                        scroll();
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnHandleEnviarAudio) context;
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails at attach time, before any
            // listener can call it.
            throw new ClassCastException(context.toString() + " debe implementar OnHeadlineSelectedListener");
        }
    }

    /**
     * A prepare failure is only logged; start then throws IllegalStateException, which is
     * told to the user and leaves isPlay false, so nothing is sent on release.
     */
    public void recordAudio(String fileName) {
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            // 16000 Hz sampling and an encoding bit rate of 256 bits per second.
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(256);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mediaRecorder.start();
            isPlay = true;
        } catch (IllegalStateException e) {
            Toast.makeText(getActivity(), "No se pudo grabar el audio", Toast.LENGTH_SHORT).show();
        }
    }

}
