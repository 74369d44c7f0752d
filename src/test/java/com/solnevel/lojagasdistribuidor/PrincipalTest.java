/*
 * Exercises the signed-in driver's side of the app: the home screen and its buttons, the monthly
 * history, signing out, a few server calls made directly through the Retrofit API, and how screens
 * react to connectivity broadcasts. Most tests sign pedro in through Login with entrar, then read
 * or write the shared preferences through a Funciones instance to seed or check what the app
 * stored. Server-side effects are checked by reading the JSON returned from the /suplente/estado
 * endpoint through llamar. Because server calls and binding finish asynchronously, the tests wait
 * on conditions with esperar before asserting.
 */
package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Clase.Chat;
import com.solnevel.lojagasdistribuidor.Clase.HistorialSolicitudes;
import com.solnevel.lojagasdistribuidor.Clase.ListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Clase.Login;
import com.solnevel.lojagasdistribuidor.Clase.MainActivity;
import com.solnevel.lojagasdistribuidor.Clase.Preferencia;
import com.solnevel.lojagasdistribuidor.Modelo.DatosSolicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Home screen, history, sign-out, the remaining server calls and connectivity, from the app's start. */
public class PrincipalTest extends ConSuplente {

    /**
     * Reads and writes the same stored preferences the activities use, so tests can seed requests
     * and driver state and check them afterwards.
     */
    private final Funciones f = new Funciones();

    /** Signs pedro in through Login and shows the MainActivity it opens. */
    private MainActivity entrar(String clave) throws Exception {
        // The session must be finished (Login finishing) before the next started activity is taken
        // as the home screen.
        final Login login = iniciarSesion("pedro", clave);
        esperar(login::isFinishing);
        return siguiente(login, MainActivity.class);
    }

    /**
     * Builds a request with only the fields the home screen and lists display: address parts,
     * state and delivery time.
     */
    private static Solicitud solicitud(int id, int estado, String barrio) {
        DatosSolicitud d = new DatosSolicitud();
        d.setBarrioCliente(barrio);
        d.setCallePrincipal("Bolívar");
        d.setCalleSecundaria("Lourdes");
        Solicitud s = new Solicitud();
        s.setIdSolicitud(id);
        s.setEstadoSolicitud(estado);
        s.setDatosSolicitud(d);
        s.setTiempoEntrega("2026-12-18 10:35");
        return s;
    }

    /** Stores an accepted delivery (state 2) and a pending one (state 3), with the driver busy. */
    private void guardarEntregaYPendiente() {
        // Index 0 is the delivery in progress and index 1 the pending one; the home test later
        // expects a single stored entry once the first is finished.
        f.guardarSolicitud(app, Arrays.asList(solicitud(9100, 2, "San Sebastián"), solicitud(9101, 3, "El Valle")));
        Preferencia ocupado = new Preferencia();
        ocupado.setEstadoActividadConductor(true);
        // The busy flag is stored separately from the request list, so both have to be written.
        f.guardarEstadoActividadConductor(ocupado, app);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int sesiones(int idUsuario) throws Exception {
        // Counts how many of the server's open sessions belong to the given user id; zero when
        // none match.
        JSONArray s = new JSONObject(llamar("/suplente/estado", null)).getJSONArray("sesiones");
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.getJSONObject(i).getInt("idUsuario") == idUsuario) n++;
        }
        return n;
    }

    /**
     * Walks the view tree depth first and collects the text of every view with the snackbar text
     * id, so snackbars placed anywhere in the decor view are found.
     */
    private static void snacks(View v, List<String> textos) {
        if (v.getId() == R.id.snackbar_text) {
            textos.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                snacks(((ViewGroup) v).getChildAt(i), textos);
            }
        }
    }

    /** Texts of the snackbars shown on the screen. */
    private static List<String> snacks(Activity a) {
        List<String> textos = new ArrayList<>();
        // Starts at the decor view because snackbars attach to the window's content, not to a view
        // of the layout.
        snacks(a.getWindow().getDecorView(), textos);
        return textos;
    }

    @Test
    public void inicioMuestraConductorYEntregaYAlFinalizarlaSeIniciaUnaPendiente() throws Exception {
        final Login login = iniciarSesion("pedro", "pedro123");
        esperar(login::isFinishing);
        // The stored delivery and pending request are written after sign-in but before
        // MainActivity is built, so its onCreate already sees them.
        guardarEntregaYPendiente();
        final MainActivity main = siguiente(login, MainActivity.class);
        // Waits until the screen has bound its service, so the labels below are filled from the
        // stored session.
        esperar(() -> (Boolean) campo(main, "mBound"));
        assertEquals("Pedro Jaramillo Ochoa", texto(main, R.id.txt_conductor));
        assertEquals("Placa: LBA-1001", texto(main, R.id.txt_placa));
        assertEquals("San Sebastián", texto(main, R.id.txt_barrio));
        assertEquals("Entregar hasta 2026-12-18 10:35", texto(main, R.id.txt_tiempo_entrega));

        // Finishing the delivery removes it from the stored list, frees the driver and swaps the
        // delivery card for the empty-state text.
        main.findViewById(R.id.btn_finalizar_entrega).performClick();
        assertTrue(main.findViewById(R.id.txt_sin_entregas).isShown());
        assertFalse(main.findViewById(R.id.btn_finalizar_entrega).isShown());
        assertFalse(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
        // Only the pending request, id 9101, is left.
        assertEquals(1, f.obtenerSolicitud(app).size());

        main.findViewById(R.id.btn_solicitudes).performClick();
        ListaSolicitudes lista = siguiente(main, ListaSolicitudes.class);
        // Row 0 of the pending list is 9101; its deliver button asks for confirmation because the
        // driver is now free.
        fila(lista.findViewById(R.id.recycler_solicitud_pendientes), 0).findViewById(R.id.btn_entregar).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Está seguro de realizar esta entrega?", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's work is posted, so the looper is idled before reading what was
        // stored.
        shadowOf(Looper.getMainLooper()).idle();
        Solicitud iniciada = f.obtenerSolicitud(app).get(0);
        assertEquals(9101, iniciada.getIdSolicitud());
        // Starting a pending request turns its state from 3 to 2 and marks the driver busy again.
        assertEquals(2, iniciada.getEstadoSolicitud());
        assertTrue(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
    }

    @Test
    public void inicioAbreSolicitudesChatEHistorial() throws Exception {
        // Each button starts its screen; siguiente checks the class of the next started activity
        // in turn.
        MainActivity main = entrar("pedro123");
        main.findViewById(R.id.btn_solicitudes).performClick();
        siguiente(main, ListaSolicitudes.class);
        main.findViewById(R.id.btn_chat).performClick();
        siguiente(main, Chat.class);
        main.findViewById(R.id.btn_historial).performClick();
        siguiente(main, HistorialSolicitudes.class);
    }

    @Test
    public void cerrarSesionAvisaAlServidorBorraLoGuardadoYMuestraLogin() throws Exception {
        final MainActivity main = entrar("pedro123");
        guardarEntregaYPendiente();
        // Session registration is asynchronous, so the test waits until the server lists exactly
        // one session for user 101 before signing out.
        esperar(() -> sesiones(101) == 1);
        main.findViewById(R.id.btn_cerrar_sesion).performClick();
        esperar(main::isFinishing);
        // Signing out ends the server session, clears the login flag, the user data, the stored
        // requests and the busy flag.
        assertEquals(0, sesiones(101));
        assertFalse(f.obtenerEstadoLogin(app).isEstadoLogin());
        assertEquals(0, f.obtenerDatosUsuario(app).getIdUsuario());
        assertTrue(f.obtenerSolicitud(app).isEmpty());
        assertFalse(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
        // peek leaves the intent queued, so siguiente below can still take the same Login intent.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // CLEAR_TASK is set, so the sign-out intent clears the existing task rather than stacking
        // Login on top of it.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Login login = siguiente(main, Login.class);
        assertTrue(login.findViewById(R.id.btn_iniciar_sesion).isShown());
    }

    @Test
    public void cerrarSesionSinServidorIgualVuelveAlLogin() throws Exception {
        final MainActivity main = entrar("pedro123");
        // With the server stopped, sign-out still clears the local user and opens Login.
        servidor.detener();
        main.findViewById(R.id.btn_cerrar_sesion).performClick();
        esperar(main::isFinishing);
        assertEquals(0, f.obtenerDatosUsuario(app).getIdUsuario());
        siguiente(main, Login.class);
    }

    @Test
    public void historialListaLasSolicitudesDelMesYSuDetalle() throws Exception {
        // An assignment made now gives the current month one history row.
        llamar("/suplente/asignar", "idUsuario=101&barrio=Menfis&callePrincipal=Paltas&calleSecundaria=Catacocha");
        MainActivity main = entrar("pedro123");
        main.findViewById(R.id.btn_historial).performClick();
        final HistorialSolicitudes h = siguiente(main, HistorialSolicitudes.class);
        final RecyclerView r = h.findViewById(R.id.recycler_historial);
        String[] meses = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
                "Septiembre", "Octubre", "Noviembre", "Diciembre"};
        Calendar hoy = Calendar.getInstance();
        // Month names are built here the same way the screen labels them, so the label of the
        // current month can be compared.
        assertEquals(meses[hoy.get(Calendar.MONTH)] + " " + hoy.get(Calendar.YEAR), texto(h, R.id.txt_mes));
        // The current month is the last one reachable, so the next-month button is disabled.
        assertFalse(h.findViewById(R.id.btn_mes_siguiente).isEnabled());
        esperar(() -> r.getAdapter().getItemCount() == 1);
        assertEquals("Menfis", ((TextView) fila(r, 0).findViewById(R.id.txt_barrio)).getText().toString());

        // Steps back one month per tap until the label matches; the bound of 60 taps stops the
        // loop if it never does, and the following assertion then fails.
        for (int i = 0; i < 60 && !texto(h, R.id.txt_mes).equals("Mayo 2024"); i++) {
            h.findViewById(R.id.btn_mes_anterior).performClick();
        }
        assertEquals("Mayo 2024", texto(h, R.id.txt_mes));
        esperar(() -> r.getAdapter().getItemCount() == 2);
        // Row 1 of that month is the one whose date and detail dialog are checked.
        View fila = fila(r, 1);
        assertEquals("2024-05-03 10:15", ((TextView) fila.findViewById(R.id.txt_fecha)).getText().toString());
        fila.findViewById(R.id.txt_detalle).performClick();
        // The detail dialog joins id, neighbourhood, both streets, date and a state word with line
        // breaks.
        assertEquals("Solicitud: 9001\nBarrio: San Sebastián\nCalles: Bolívar y Lourdes\nFecha: 2024-05-03 10:15"
                + "\nEstado: Atendida", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // One tap forward changes the label and reloads the list for the following month.
        h.findViewById(R.id.btn_mes_siguiente).performClick();
        assertEquals("Junio 2024", texto(h, R.id.txt_mes));
        esperar(() -> r.getAdapter().getItemCount() == 1);
        assertEquals("La Tebaida", ((TextView) fila(r, 0).findViewById(R.id.txt_barrio)).getText().toString());
    }

    @Test
    public void historialSinServidorAvisaYQuedaVacio() throws Exception {
        MainActivity main = entrar("pedro123");
        servidor.detener();
        main.findViewById(R.id.btn_historial).performClick();
        final HistorialSolicitudes h = siguiente(main, HistorialSolicitudes.class);
        // A failed history call shows a toast and leaves the empty-state text visible.
        esperar(() -> "No se pudo obtener el historial".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(h.findViewById(R.id.txt_sin_historial).isShown());
    }

    @Test
    public void cambioClaveSirveEnElSiguienteInicioYRechazaLaActualEquivocada() throws Exception {
        // A wrong current password is answered with estado -1 and a message; nothing changes.
        ResponseApi mal = ClienteRetrofit.getApi().cambioClave(101, "equivocada", "nueva456", 8).execute().body();
        assertEquals(-1, mal.getEstado());
        assertEquals("La contraseña actual es incorrecta", mal.getMensaje());
        // With the right current password the change succeeds (estado 1), and signing in with the
        // new password then works.
        ResponseApi bien = ClienteRetrofit.getApi().cambioClave(101, "pedro123", "nueva456", 8).execute().body();
        assertEquals(1, bien.getEstado());
        entrar("nueva456");
    }

    @Test
    public void sugerenciaSeGuardaYSeAgradece() throws Exception {
        // Sends a suggestion with its many device and user fields; the server answers with a
        // thank-you that includes the name.
        ResponseApi r = ClienteRetrofit.getApi().enviarSugerencia(1, 8, 0, 101, 0, 1, 0, "Pedro",
                "pedro.jaramillo@correo.ec", "0991234501", "Sugerencia", "Mejorar el mapa", -3.99, -79.2, "1.0",
                "15", "Google", "Pixel", 1, 1, 1, "Claro", "dispositivo-prueba", 1, "EC", 1).execute().body();
        assertEquals(1, r.getEstado());
        assertEquals("Gracias por escribirnos, Pedro. Su mensaje fue recibido.", r.getMensaje());
        // The server keeps the suggestion, and its message is the first stored entry.
        JSONArray guardadas = new JSONObject(llamar("/suplente/estado", null)).getJSONArray("sugerencias");
        assertEquals("Mejorar el mapa", guardadas.getJSONObject(0).getString("mensaje"));
    }

    @Test
    public void historialPorGetRespondeElMes() throws Exception {
        // Queries the same month the history test walks back to, and the server reports its two
        // rows.
        ResponseApi r = ClienteRetrofit.getApi().historialSolicitud(101, 2024, 5, 1).execute().body();
        assertEquals(1, r.getEstado());
        assertEquals("2 solicitudes", r.getMensaje());
    }

    /** The active network goes or comes back, and the system tells the registered receivers. */
    private void red(boolean conectada) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Swaps the active network info the shadow ConnectivityManager returns, as Wi-Fi either
        // connected or disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                conectada ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Registered receivers only learn of the change from the broadcast, and the idle runs them
        // on the main looper before the test reads the screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void perderYRecuperarLaRedAvisaYReiniciaLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        red(false);
        // Losing the network shows exactly one snackbar and does not restart Login.
        assertEquals(Arrays.asList("Se ha perdido la conexión"), snacks(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        red(true);
        assertTrue(snacks(login).contains("Se ha establecido la conexión"));
        // On Login, regaining the network restarts Login as a new task.
        Intent reinicio = shadowOf(login).getNextStartedActivity();
        assertEquals(Login.class.getName(), reinicio.getComponent().getClassName());
        assertNotEquals(0, reinicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void laRedAvisaEnLaPantallaMostradaSinReiniciarLogin() throws Exception {
        MainActivity main = entrar("pedro123");
        red(false);
        assertEquals(Arrays.asList("Se ha perdido la conexión"), snacks(main));
        red(true);
        assertTrue(snacks(main).contains("Se ha establecido la conexión"));
        // On other screens both snackbars appear, but nothing is restarted.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
