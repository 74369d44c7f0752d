/*
 * Fragment for push-to-talk voice messages to all users: a long press starts recording into a file
 * named by the socket service, and releasing the button hands that recorder to a worker thread.
 * The worker thread lets it record one more second, stops it and sends the file through the host
 * activity with the value 3. The host activity, cast to OnHandleEnviarAudio in onAttach, supplies
 * the socket service, the broadcast chat list and the send call. Each release ends with the list
 * rebuilt on the UI thread from the host's list and scrolled to its last row.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.content.Context;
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

public class AudioTodos extends Fragment {

    private static final String TAG = AudioTodos.class.getName();
    @BindView(R.id.btn_audio_todos)
    ImageButton btnAudioTodos;
    @BindView(R.id.messagesContainer)
    ListView messagesContainer;
    private ChatAdapter adapter;
    /**
     * Host activity, set in onAttach; every listener below calls it without a null check.
     */
    private OnHandleEnviarAudio mCallback;
    String nameAudio;
    /**
     * Recorder of the current press; it is null from a release until the next long press, and the
     * release handler uses that to skip starting a thread.
     */
    private MediaRecorder mediaRecorder;
    /**
     * True only once start succeeded on the current recorder; a recorder that never started is
     * released without being stopped or sent.
     */
    private boolean isPlay;

    public AudioTodos() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_todos, container, false);
        ButterKnife.bind(this, view);
        // Starts empty; mensajesUsuarioTodos fills it from the host's broadcast list.
        adapter = new ChatAdapter(getActivity(), new ArrayList<>());

        // Releasing the button stops the recording and sends it
        btnAudioTodos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Checked before the thread starts, so a release with no recording starts no
                    // thread. The released recording goes to the thread and the fields are cleared
                    // here, so a long press during the sleep starts a recording of its own, and a
                    // later release sends nothing until another long press.
                    if (mediaRecorder != null) {
                        final MediaRecorder grabadora = mediaRecorder;
                        final boolean grabando = isPlay;
                        final String nombre = nameAudio;
                        isPlay = false;
                        mediaRecorder = null;
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                if (grabando) {
                                    try {
                                        // The recorder keeps running through this second, so audio
                                        // continues to be captured briefly after the finger lifts.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    grabadora.stop();
                                    // Sent only if the recorder started.
                                    mCallback.onGrabarEnviarAudio(nombre, 3);
                                }
                                // Reached whether or not the recorder started, so a recorder that
                                // failed to start is still freed.
                                grabadora.release();
                                // Runs on the worker thread; mensajesUsuarioTodos posts the
                                // refresh to the UI thread.
                                AudioTodos.this.mensajesUsuarioTodos();
                            }
                        });
                        thread.start();
                    }
                }
                // Returning false lets the button's own touch handling go on, and that handling is
                // what detects the long press.
                return false;
            }
        });

        btnAudioTodos.setOnLongClickListener(new View.OnLongClickListener() {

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

        messagesContainer.setAdapter(adapter);
        // Without the socket service the list stays empty until the first release refreshes it.
        if (mCallback.onServicioSocket() != null) {
            mensajesUsuarioTodos();
        }
        return view;
    }

    private void scroll() {
        // Selects the last row, for example index 2 when the list holds 3 messages.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Callable from the worker thread because it posts to the UI thread; it does nothing once the
     * fragment has no activity. The adapter is emptied and refilled with the whole broadcast list
     * each time.
     */
    public void mensajesUsuarioTodos() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter != null && mCallback.getChatBroadCast() != null) {
                        adapter.removeAll();
                        adapter.notifyDataSetChanged();
                        adapter.add(mCallback.getChatBroadCast());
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

    public void recordAudio(String fileName) {
        // Settings are applied in the order MediaRecorder requires: source, output format,
        // encoder, then output file, all before prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // 16000 Hz sampling and an encoding bit rate of 256 bits per second.
        mediaRecorder.setAudioSamplingRate(16000);
        mediaRecorder.setAudioEncodingBitRate(256);
        mediaRecorder.setOutputFile(fileName);
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If prepare failed, start throws IllegalStateException, the user sees a message, and
            // isPlay stays false, so the release only frees the recorder.
            mediaRecorder.start();
            isPlay = true;
        } catch (IllegalStateException e) {
            Toast.makeText(getActivity(), "No se pudo grabar el audio", Toast.LENGTH_SHORT).show();
        }
    }
}
