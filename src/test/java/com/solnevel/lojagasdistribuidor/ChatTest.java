/*
 * Drives Chat end to end against the local ServidorSuplente. Each test signs in through Login,
 * opens Chat from MainActivity and waits until Chat holds the service socket. To record, a test
 * long-presses a tab's button, writes bytes into the file the shown fragment named, then releases.
 * What the server received is read back from its /suplente/estado JSON. Incoming messages are
 * pushed with /suplente/audio and checked as rows of the shown fragment's ListView. Helpers read
 * private state through campo, so field names such as nameAudio, mediaPlayer and mediaRecorder
 * must match the app's code.
 */
package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnevel.lojagasdistribuidor.Clase.AudioCallCenter;
import com.solnevel.lojagasdistribuidor.Clase.AudioEmpresa;
import com.solnevel.lojagasdistribuidor.Clase.AudioTodos;
import com.solnevel.lojagasdistribuidor.Clase.Chat;
import com.solnevel.lojagasdistribuidor.Clase.Login;
import com.solnevel.lojagasdistribuidor.Clase.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Voice chat: Chat opened from MainActivity after signing in as pedro; each tab records while its
 * button is held and sends on release; messages from the call center and from andres (pedro's company-mate)
 * show on their tabs; a tap plays one.
 */
public class ChatTest extends ConSuplente {

    /**
     * Set by entrar and read by controlChat, so entrar must run first in every test that opens
     * Chat.
     */
    private MainActivity main;
    /** Each tab's button and its record button. */
    private static final int[][] PESTANAS = {{R.id.btn_central, R.id.btn_audio_call_center},
            {R.id.btn_empresa, R.id.btn_audio_empresa}, {R.id.btn_todos, R.id.btn_audio_todos}};

    @Before
    public void prepararAudio() {
        // Chat.path is static and outlives a test. Clearing it means the path asserted in
        // centralEnviaLaGrabacion must be set again by the Chat just opened.
        Chat.path = "";
        // Gives ShadowMediaPlayer a 300 ms duration for the raw resource grabar, addressed by its
        // android.resource URI, so a player set to that source has media info to prepare with.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.grabar), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Signs in with valid credentials, waits for Login to finish, and builds the MainActivity it
     * started.
     */
    private void entrar() throws Exception {
        final Login login = iniciarSesion("pedro", "pedro123");
        esperar(login::isFinishing);
        main = siguiente(login, MainActivity.class);
    }

    /**
     * Under Robolectric the click only records the intent. The test builds Chat from that intent,
     * and setup takes it through create, start and resume.
     */
    private ActivityController<Chat> controlChat() {
        main.findViewById(R.id.btn_chat).performClick();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Chat.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Chat.class, intent).setup();
    }

    /** Signed in as pedro, MainActivity's Chat button pressed, Chat bound to Servicio. */
    private Chat abrirChat() throws Exception {
        entrar();
        final Chat chat = controlChat().get();
        // Binding completes on the main looper, so the test polls until onServicioSocket stops
        // being null.
        esperar(() -> chat.onServicioSocket() != null);
        return chat;
    }

    /**
     * The fragment in contenedor_chat is the tab being shown. A tab switch replaces it, so every
     * lookup goes through this method again instead of keeping a reference.
     */
    private static Fragment mostrado(Chat chat) {
        return chat.getSupportFragmentManager().findFragmentById(R.id.contenedor_chat);
    }

    private static ListView lista(Chat chat) {
        return mostrado(chat).getView().findViewById(R.id.messagesContainer);
    }

    /**
     * Counts the adapter's items, not laid-out children, so the result does not depend on layout.
     */
    private int filas(Chat chat) {
        return lista(chat).getAdapter().getCount();
    }

    /** The row of a message as the list lays it out. */
    private View fila(Chat chat, int posicion) {
        ListView l = lista(chat);
        // The ListView has no child views until it is measured and laid out. getChildAt then takes
        // an index relative to the first visible row, and gives null for a row outside the 800 px
        // height.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
        return l.getChildAt(posicion - l.getFirstVisiblePosition());
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * The idle lets the fragment transaction commit before the check. The pressed tab button must
     * stay disabled while its tab is shown.
     */
    private void pestana(Chat chat, int boton, Class<? extends Fragment> clase) {
        chat.findViewById(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clase.isInstance(mostrado(chat)));
        assertFalse(chat.findViewById(boton).isEnabled());
    }

    private static void soltar(View boton) {
        // performLongClick sends no touch, so the release is a separate ACTION_UP at (10, 10) with
        // the same down and event time. The event is recycled after dispatch.
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0);
        boton.dispatchTouchEvent(up);
        up.recycle();
    }

    /** Holds the shown tab's button, the microphone writes the bytes, the button is released. Gives the file name. */
    private String grabar(Chat chat, int boton, byte[] bytes) throws Exception {
        View b = chat.findViewById(boton);
        // The long press must come first, because it is what sets nameAudio on the fragment.
        b.performLongClick();
        String nombre = (String) campo(mostrado(chat), "nameAudio");
        // The bytes must be in place before the release, because the release sends the file. For
        // example, 7 bytes written here show up as bytes 7 in the server's record.
        Files.write(new File(Chat.path + nombre).toPath(), bytes);
        soltar(b);
        return nombre;
    }

    private static JSONArray audios() throws Exception {
        // cuerpo is null, so llamar makes a GET.
        return new JSONObject(llamar("/suplente/estado", null)).getJSONArray("audios");
    }

    private static JSONObject audio(String nombre) throws Exception {
        JSONArray a = audios();
        for (int i = 0; i < a.length(); i++) {
            // Linear search by name. It gives null while the message has not arrived, so callers
            // poll it through esperar.
            if (nombre.equals(a.getJSONObject(i).getString("nombre"))) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    /** Sends through the control path; gives the stand-in's record of it. */
    private static JSONObject recibir(String cuerpo, String nombre) throws Exception {
        // entregados must be exactly 1, meaning one connected client was sent the message.
        JSONObject r = new JSONObject(llamar("/suplente/audio", cuerpo + "&nombre=" + nombre));
        assertEquals(1, r.getInt("entregados"));
        return audio(nombre);
    }

    /** Records on the shown tab and checks what the stand-in got and the own row of the list. */
    private void enviaYMuestra(Chat chat, int boton, int tipo) throws Exception {
        // tipo is 1, 2 or 3 for the call-center, company and all tabs. The server must report the
        // 7 bytes written and idEmisor 101 for the signed-in account. The own row's sender reads
        // "Yo".
        final String nombre = grabar(chat, boton, new byte[]{1, 2, 3, 4, 5, 6, 7});
        esperar(() -> audio(nombre) != null);
        JSONObject recibido = audio(nombre);
        assertEquals(tipo, recibido.getInt("tipo"));
        assertEquals(7, recibido.getInt("bytes"));
        assertEquals(101, recibido.getInt("idEmisor"));
        esperar(() -> filas(chat) == 1);
        assertEquals("Yo", texto(fila(chat, 0), R.id.txt_emisor));
    }

    @Test
    public void centralEnviaLaGrabacion() throws Exception {
        Chat chat = abrirChat();
        // The path ends in a slash, so file names are appended to it directly.
        assertEquals(app.getFilesDir().getAbsolutePath() + "/audios/", Chat.path);
        assertTrue(new File(Chat.path).isDirectory());
        // No permission request is made, because ConSuplente already granted RECORD_AUDIO.
        assertNull(shadowOf(chat).getLastRequestedPermission());
        assertTrue(mostrado(chat) instanceof AudioCallCenter);
        enviaYMuestra(chat, R.id.btn_audio_call_center, 1);
    }

    @Test
    public void empresaEnviaLaGrabacion() throws Exception {
        Chat chat = abrirChat();
        pestana(chat, R.id.btn_empresa, AudioEmpresa.class);
        enviaYMuestra(chat, R.id.btn_audio_empresa, 2);
    }

    @Test
    public void todosEnviaLaGrabacion() throws Exception {
        Chat chat = abrirChat();
        pestana(chat, R.id.btn_todos, AudioTodos.class);
        enviaYMuestra(chat, R.id.btn_audio_todos, 3);
    }

    @Test
    public void soltarOtraVezSinMantenerNoReenvia() throws Exception {
        final Chat chat = abrirChat();
        pestana(chat, R.id.btn_todos, AudioTodos.class);
        final String primero = grabar(chat, R.id.btn_audio_todos, new byte[]{1, 2, 3});
        esperar(() -> audio(primero) != null && filas(chat) == 1);
        // A release with no long press before it must not send anything again. After the second
        // recording the server holds exactly 2 audios and the list shows 2 rows.
        soltar(chat.findViewById(R.id.btn_audio_todos));
        final String segundo = grabar(chat, R.id.btn_audio_todos, new byte[]{4, 5});
        esperar(() -> audio(segundo) != null && filas(chat) >= 2);
        assertEquals(2, audios().length());
        assertEquals(2, filas(chat));
    }

    /** A new recording started during the second after a release: each tab sends both, each with its own bytes. */
    @Test
    public void grabarOtraVezEnSeguidaEnviaLasDos() throws Exception {
        final Chat chat = abrirChat();
        for (int[] p : PESTANAS) {
            chat.findViewById(p[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Two recordings back to back on the same tab. Checking 3 and 2 bytes shows that the
            // second did not overwrite or replace the first's file.
            final String primero = grabar(chat, p[1], new byte[]{1, 2, 3});
            final String segundo = grabar(chat, p[1], new byte[]{4, 5});
            esperar(() -> audio(primero) != null && audio(segundo) != null);
            assertEquals(3, audio(primero).getInt("bytes"));
            assertEquals(2, audio(segundo).getInt("bytes"));
        }
    }

    /** Before Chat is bound to Servicio a long press records nothing (and does not crash). */
    @Test
    public void sinServicioNoGraba() throws Exception {
        entrar();
        // Makes bindService to Servicio fail, so Chat never gets the socket.
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, com.solnevel.lojagasdistribuidor.Servicio.Servicio.class));
        Chat chat = controlChat().get();
        assertNull(chat.onServicioSocket());
        for (int[] p : PESTANAS) {
            chat.findViewById(p[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            chat.findViewById(p[1]).performLongClick();
            // A null mediaRecorder shows that the long press started no recording.
            assertNull(campo(mostrado(chat), "mediaRecorder"));
        }
    }

    @Test
    public void mensajeDeLaCentralEnSuPestana() throws Exception {
        Chat chat = abrirChat();
        assertEquals(0, filas(chat));
        // Addressed to user 101. The server's record gives the fecha that the row must show
        // verbatim.
        JSONObject enviado = recibir("tipo=1&de=central&idUsuario=101", "aviso.wav");
        esperar(() -> filas(chat) == 1);
        View fila = fila(chat, 0);
        assertEquals("Central", texto(fila, R.id.txt_emisor));
        assertEquals(enviado.getString("fecha"), texto(fila, R.id.txt_fecha));
        // The received audio is saved under Chat.path with all 1644 bytes.
        assertEquals(1644, new File(Chat.path + "aviso.wav").length());
    }

    @Test
    public void mensajesDeOtroConductorEnEmpresaYTodos() throws Exception {
        Chat chat = abrirChat();
        pestana(chat, R.id.btn_empresa, AudioEmpresa.class);
        // A tipo 2 message from user 106 goes to the company tab. The row shows the sender's full
        // name, not the id.
        JSONObject enviado = recibir("tipo=2&de=106", "e1.wav");
        esperar(() -> filas(chat) == 1);
        assertEquals("Andrés Cueva Riofrío", texto(fila(chat, 0), R.id.txt_emisor));
        assertEquals(enviado.getString("fecha"), texto(fila(chat, 0), R.id.txt_fecha));

        // para todos: no entra en la pestaña de empresa (e2 llega después), sí en la de todos
        recibir("tipo=3&de=106", "t1.wav");
        recibir("tipo=2&de=106", "e2.wav");
        esperar(() -> filas(chat) == 2);
        // After the count reaches 2, one more idle and a second check make sure the tipo 3 message
        // did not land late as a third row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, filas(chat));
        pestana(chat, R.id.btn_todos, AudioTodos.class);
        // The all tab rebuilds its list with only the tipo 3 message received so far.
        esperar(() -> filas(chat) == 1);
        recibir("tipo=3&de=106", "t2.wav");
        esperar(() -> filas(chat) == 2);
        pestana(chat, R.id.btn_central, AudioCallCenter.class);
        // The call-center tab shows neither tipo 2 nor tipo 3 messages.
        assertEquals(0, filas(chat));
    }

    @Test
    public void mensajeLlegadoAntesDeAbrirElChat() throws Exception {
        entrar();
        recibir("tipo=1&de=central&idUsuario=101", "antes.wav");
        // The service saves the file before Chat exists. Chat must then load the saved message
        // when it opens.
        esperar(() -> new File(app.getFilesDir(), "audios/antes.wav").length() == 1644);
        final Chat chat = controlChat().get();
        esperar(() -> filas(chat) == 1);
        assertEquals("Central", texto(fila(chat, 0), R.id.txt_emisor));
    }

    @Test
    public void alRecrearseSigueEnLaMismaPestana() throws Exception {
        entrar();
        ActivityController<Chat> control = controlChat();
        pestana(control.get(), R.id.btn_todos, AudioTodos.class);
        recibir("tipo=3&de=106", "t1.wav");
        esperar(() -> filas(control.get()) == 1);
        // recreate destroys and rebuilds Chat, and the same tab, its disabled button and its row
        // must come back.
        control.recreate();
        final Chat chat = control.get();
        assertTrue(mostrado(chat) instanceof AudioTodos);
        assertFalse(chat.findViewById(R.id.btn_todos).isEnabled());
        esperar(() -> filas(chat) == 1);
    }

    @Test
    public void tocarUnMensajeLoReproduce() throws Exception {
        Chat chat = abrirChat();
        recibir("tipo=1&de=central&idUsuario=101", "uno.wav");
        recibir("tipo=1&de=central&idUsuario=101", "dos.wav");
        esperar(() -> filas(chat) == 2);
        // uno.wav can be prepared, with a 200 ms duration. dos.wav throws an IOException when set
        // as the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Chat.path + "uno.wav"), new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(Chat.path + "dos.wav"), new IOException("dañado"));
        Object adaptador = lista(chat).getAdapter();

        fila(chat, 0).performClick();
        // The adapter keeps one player in its mediaPlayer field, read after the tap.
        MediaPlayer reproductor = (MediaPlayer) campo(adaptador, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductor).getState());
        assertEquals(DataSource.toDataSource(Chat.path + "uno.wav"), shadowOf(reproductor).getDataSource());

        // un audio que no se puede reproducir: se avisa y el anterior ya no suena
        fila(chat, 1).performClick();
        assertEquals("No se pudo reproducir el audio", ShadowToast.getTextOfLatestToast());
        // The failed second tap has already released the earlier player, which reaches END, and
        // has cleared the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductor).getState());
        assertNull(campo(adaptador, "mediaPlayer"));
    }

    @Test
    public void sinPermisoDeMicrofonoLoPide() throws Exception {
        // Overrides ConSuplente's grant before Chat opens, so Chat asks for the microphone itself.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Chat chat = abrirChat();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // Reports a denial for the same request code that Chat used. Chat answers with a toast.
        chat.onRequestPermissionsResult(shadowOf(chat).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sin permiso del micrófono no podrá grabar mensajes de voz", ShadowToast.getTextOfLatestToast());
    }
}
