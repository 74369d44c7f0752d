/*
 * Follows a delivery request from the server endpoints through the app's service to the
 * ListaSolicitudes screen and on to the stored preferences. Each test signs pedro in or opens a
 * list, creates or changes requests with the /suplente endpoints through llamar, taps rows of the
 * new or pending lists, then checks three places: the state stored through Funciones, the request
 * or validation records the server reports from /suplente/estado, and the screen's views, dialogs,
 * speech and vibration. The stored states seen across these tests are 1 while a request is new, 2
 * for the delivery in progress, 3 for a pending one and 4 once it is rejected, cancelled or timed
 * out. Because the service and server answer asynchronously, nearly every step waits on a
 * condition before asserting.
 */
package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Clase.ListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Clase.MainActivity;
import com.solnevel.lojagasdistribuidor.Clase.Preferencia;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Requests from the stand-in (customer, call center) through Servicio to ListaSolicitudes. */
public class SolicitudesTest extends ConSuplente {

    private final Funciones f = new Funciones();
    /**
     * The first time button of a row, which carries the first of the offered times.
     */
    private final int tiempo1 = R.id.txt_tiempo1;
    /**
     * The list of new requests; the pending list has its own recycler id.
     */
    private final int nuevas = R.id.recycler_solicitud;

    /** Pedro signed in, with the home screen that Login opens showing. */
    private MainActivity entrar() throws Exception {
        Activity login = iniciarSesion("pedro", "pedro123");
        esperar(login::isFinishing);
        return siguiente(login, MainActivity.class);
    }

    /** The screen Servicio opens (nothing of the list registered) on the next event. */
    private ListaSolicitudes abierta() throws Exception {
        // The service starts the list from the application context, and Robolectric only records
        // started activities, so the test waits for the recorded intent and builds the screen from
        // it.
        esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ListaSolicitudes.class.getName(), intent.getComponent().getClassName());
        // Built this way the screen receives the same extras the service put in the intent.
        return enlazada(Robolectric.buildActivity(ListaSolicitudes.class, intent).setup().get());
    }

    /** Pedro signed in, then a request created at the stand-in (id 9013). */
    private ListaSolicitudes conSolicitud() throws Exception {
        entrar();
        // Pins the id the later lookups and endpoint paths depend on.
        assertEquals(9013, crear("1.5"));
        return abierta();
    }

    private ListaSolicitudes enlazada(ListaSolicitudes p) throws Exception {
        // Until mBound turns true the screen has no service, and taps that go through it would
        // have no effect.
        esperar(() -> (Boolean) campo(p, "mBound"));
        return p;
    }

    private int crear(String distancia) throws Exception {
        // The four values in tiempos fill the four time buttons; the products are joined with <>
        // and URL-encoded because < and > are not allowed raw in the form body.
        return new JSONObject(llamar("/suplente/solicitud", "barrio=Centro&callePrincipal=Sucre&calleSecundaria=Rocafuerte&distancia=" + distancia
                + "&referencia=Casa+azul&id_aplicativo=27&tiempos=10,15,20,25&productos="
                + URLEncoder.encode("Gas 15 kg<>Gas 45 kg", "UTF-8"))).getInt("idSolicitud");
    }

    /**
     * Reads the stored request list fresh on each call, so it always reflects the latest write.
     */
    private Solicitud guardada(int i) {
        return f.obtenerSolicitud(app).get(i);
    }

    private void ocupado(boolean valor) {
        // Sets the busy flag the app reads to decide between starting a delivery and keeping it
        // pending.
        Preferencia p = new Preferencia();
        p.setEstadoActividadConductor(valor);
        f.guardarEstadoActividadConductor(p, app);
    }

    private JSONObject estado() throws Exception {
        return new JSONObject(llamar("/suplente/estado", null));
    }

    private JSONObject enSuplente(int id) throws Exception {
        JSONArray s = estado().getJSONArray("solicitudes");
        // Scans the server's requests for the id; if none matches, getJSONObject runs past the end
        // and throws, failing the test.
        for (int i = 0; ; i++) {
            if (s.getJSONObject(i).getInt("idSolicitud") == id) {
                return s.getJSONObject(i);
            }
        }
    }

    private List<Integer> validaciones() throws Exception {
        // Codes of the validation calls the server received, in arrival order.
        JSONArray v = estado().getJSONArray("validaciones");
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < v.length(); i++) {
            r.add(v.getJSONObject(i).getInt("codigo"));
        }
        return r;
    }

    /** Row pos of a list of the screen, laid out. */
    private View fila(Activity p, int lista, int pos) {
        return fila((RecyclerView) p.findViewById(lista), pos);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int filas(Activity p, int lista) {
        return ((RecyclerView) p.findViewById(lista)).getAdapter().getItemCount();
    }

    private ShadowTextToSpeech voz(ListaSolicitudes p) throws Exception {
        // Reaches the TextToSpeech inside the screen's speech helper, so its shadow can report the
        // last text spoken.
        return shadowOf((TextToSpeech) campo(campo(p, "reproducirTextAudio"), "tts"));
    }

    /** Taps a time of row 0 and waits until the stand-in has the offer. */
    private void ofrecer(ListaSolicitudes p, int boton, int id) throws Exception {
        fila(p, nuevas, 0).findViewById(boton).performClick();
        // Offering is asynchronous; the server's offer field stops being null once the chosen time
        // has arrived.
        esperar(() -> !enSuplente(id).isNull("oferta"));
    }

    private void responder(int id, int acepta) throws Exception {
        // acepta 1 is the customer accepting the offered time, 0 rejecting it.
        llamar("/suplente/solicitud/" + id + "/respuesta", "acepta=" + acepta);
    }

    /** The next request created at the stand-in, offered at its first time and accepted; the list it opened closes. */
    private void aceptar(int id) throws Exception {
        // Each new request gets the next id, so the assertion also checks that calls run in the
        // expected order.
        assertEquals(id, crear("1.5"));
        ListaSolicitudes p = abierta();
        ofrecer(p, tiempo1, id);
        responder(id, 1);
        // The customer's answer closes the list that this request opened.
        esperar(p::isFinishing);
    }

    /** The screen's own message dialog once shown (Login's progress dialog is an AlertDialog too). */
    private AlertDialog dialogo() throws Exception {
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog with the screen's message view counts, so Login's earlier
            // progress dialog is skipped.
            return d != null && d.isShowing() && d.findViewById(R.id.txt_mensaje) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void nuevaSeMuestraConTiemposDistanciaYCaracteristicas() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // A request that has just arrived is stored with state 1.
        assertEquals(1, guardada(0).getEstadoSolicitud());
        View fila = fila(p, nuevas, 0);
        assertEquals(Arrays.asList("10 minutos", "15 minutos", "20 minutos", "25 minutos"), Arrays.asList(texto(fila, tiempo1),
                texto(fila, R.id.txt_tiempo2), texto(fila, R.id.txt_tiempo3), texto(fila, R.id.txt_tiempo4)));
        // The distance value 1.5 is shown as a whole number of kilometres, 1 Km; the 0.45 below is
        // shown as 450 metros.
        assertEquals("DISTANCIA: 1 Km", texto(fila, R.id.txt_distancia));
        assertTrue(fila.findViewById(R.id.txt_calle_secundaria).isShown());
        assertEquals("Rocafuerte", texto(fila, R.id.txt_calle_secundaria));
        RecyclerView caracteristicas = fila.findViewById(R.id.recycler_pedido);
        assertTrue(caracteristicas.isShown());
        assertEquals(2, caracteristicas.getAdapter().getItemCount());
        // The two product names from crear become uppercase rows with a leading asterisk; row 1 is
        // the 45 kg one.
        assertEquals("* GAS 45 KG", texto(caracteristicas.findViewHolderForAdapterPosition(1).itemView, R.id.txt_pedido));

        // with the list registered the next one is added to it, no other screen opens
        crear("0.45");
        esperar(() -> filas(p, nuevas) == 2);
        assertEquals("DISTANCIA: 450 metros", texto(fila(p, nuevas, 1), R.id.txt_distancia));
        // The second request is added to the open list, and no new screen is started.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void tiempoDeUnBotonLlegaAlSuplente() throws Exception {
        ListaSolicitudes p = conSolicitud();
        ofrecer(p, R.id.txt_tiempo2, 9013);
        JSONObject s = enSuplente(9013);
        assertEquals("ofertada", s.getString("estado"));
        // The second button carries the second value of tiempos, 15.
        assertEquals(15, s.getJSONObject("oferta").getInt("tiempo"));
        // Offering marks the stored request as postulated and shows a waiting dialog.
        assertTrue(guardada(0).isPostulacion());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tiempoDelDialogoDeAumentoLlegaAlSuplente() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // Opens the dialog for choosing a custom time.
        fila(p, nuevas, 0).findViewById(R.id.btn_tiempo).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView minutos = d.findViewById(R.id.txtEditTiempo);
        d.findViewById(R.id.imgMenos).performClick();
        // One minus tap from the starting value gives 10.
        assertEquals("10", minutos.getText().toString());
        for (int i = 0; i < 7; i++) {
            d.findViewById(R.id.imgMas).performClick();
        }
        // Seven plus taps from 10 at five-minute steps would pass 35, so the expected 35 shows the
        // count stops there; the one minus tap after it brings it to 30.
        assertEquals("35", minutos.getText().toString());
        d.findViewById(R.id.imgMenos).performClick();
        d.findViewById(R.id.btn_aceptar).performClick();
        esperar(() -> !enSuplente(9013).isNull("oferta"));
        // The time chosen in the dialog, 30, is the one sent to the server.
        assertEquals(30, enSuplente(9013).getJSONObject("oferta").getInt("tiempo"));
        assertFalse(d.isShowing());
    }

    @Test
    public void aceptadaConConductorLibreQuedaActivaConSusProductos() throws Exception {
        MainActivity main = entrar();
        assertEquals(9013, crear("1.5"));
        ListaSolicitudes p = abierta();
        ofrecer(p, tiempo1, 9013);
        List<Solicitud> l = f.obtenerSolicitud(app);
        // The product list is cleared so that only a later fetch can fill it again.
        l.get(0).setlC(null); // the titles below come from detalleProducto, not from the request
        f.guardarSolicitud(app, l);
        responder(9013, 1);
        esperar(p::isFinishing);
        // Accepted while the driver is free, the request becomes the delivery in progress (state
        // 2) and the driver is marked busy.
        assertEquals(2, guardada(0).getEstadoSolicitud());
        assertTrue(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
        assertEquals("El cliente ha aceptado el tiempo", voz(p).getLastSpokenText());
        // The product details arrive after acceptance, so the test waits for the stored list to be
        // filled again.
        esperar(() -> guardada(0).getlC() != null);
        assertEquals(2, guardada(0).getlC().size());
        assertEquals("Gas 45 kg", guardada(0).getlC().get(1).getCaracteristica());
        // the home screen lists them under the delivery in progress
        RecyclerView productos = main.findViewById(R.id.recycler_pedido);
        esperar(() -> productos.getAdapter().getItemCount() == 2);
        // The row has to be laid out before its view holder can be read.
        esperar(() -> productos.findViewHolderForAdapterPosition(1) != null);
        assertEquals("* GAS 45 KG", texto(productos.findViewHolderForAdapterPosition(1).itemView, R.id.txt_pedido));
    }

    @Test
    public void clienteCancelaLaEntregaEnCursoYElConductorQuedaLibre() throws Exception {
        MainActivity main = entrar();
        aceptar(9013);
        // 9013 is now the delivery in progress shown on the home screen.
        esperar(() -> main.findViewById(R.id.btn_finalizar_entrega).isShown());

        // a pending request that the customer cancels stops counting
        aceptar(9014);
        // With the driver busy, 9014 is stored second with state 3 and counted as the one pending
        // request.
        assertEquals(3, guardada(1).getEstadoSolicitud());
        assertEquals(1, f.obtenerNumeroSolicitudesPendientes(app).getNumeroSolicitudes());
        llamar("/suplente/solicitud/9014/cancelar", "");
        // A cancelled pending request stops counting and is stored with state 4, but the driver
        // stays busy because 9013 is still in progress.
        esperar(() -> f.obtenerNumeroSolicitudesPendientes(app).getNumeroSolicitudes() == 0);
        assertEquals(4, guardada(1).getEstadoSolicitud());
        assertTrue(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());

        llamar("/suplente/solicitud/9013/cancelar", "");
        // Cancelling the delivery in progress brings back the empty-state text and frees the
        // driver.
        esperar(() -> main.findViewById(R.id.txt_sin_entregas).isShown());
        esperar(() -> !f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());

        // the next accepted request is the delivery in progress, not a pending one
        aceptar(9015);
        // With the driver free again, 9015 is stored third as the delivery in progress rather than
        // as pending.
        assertEquals(2, guardada(2).getEstadoSolicitud());
        esperar(() -> main.findViewById(R.id.btn_finalizar_entrega).isShown());
    }

    /** Busy driver: the accepted request waits as pending. */
    private ListaSolicitudes pendiente() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // The busy flag is set after the list opens but before the customer answers, which is when
        // acceptance reads it.
        ocupado(true);
        ofrecer(p, tiempo1, 9013);
        responder(9013, 1);
        esperar(p::isFinishing);
        return p;
    }

    @Test
    public void aceptadaConConductorOcupadoQuedaPendiente() throws Exception {
        ListaSolicitudes p = pendiente();
        assertEquals(3, guardada(0).getEstadoSolicitud());
        // The first time, 10, is kept as the accepted time.
        assertEquals(10, guardada(0).getTiempoAceptado());
        assertEquals(1, f.obtenerNumeroSolicitudesPendientes(app).getNumeroSolicitudes());
        assertEquals("La solicitud se ha guardado en la lista de pedidos pendientes", voz(p).getLastSpokenText());
    }

    @Test
    public void rechazoDelClienteLaCancela() throws Exception {
        ListaSolicitudes p = conSolicitud();
        ofrecer(p, tiempo1, 9013);
        responder(9013, 0);
        // The customer's rejection arrives asynchronously; the request turns to state 4, leaves
        // the list, the empty message shows and the waiting dialog closes.
        esperar(() -> guardada(0).getEstadoSolicitud() == 4);
        assertEquals(0, filas(p, nuevas));
        assertTrue(p.findViewById(R.id.txt_mensaje).isShown());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sinRespuestaEn35SegundosSeCancelaYElSuplenteLoRegistra() throws Exception {
        ListaSolicitudes p = conSolicitud();
        ofrecer(p, tiempo1, 9013);
        // After 34 seconds with no answer the request is still new; 2 more seconds (36 in all)
        // cancel it, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
        assertEquals(1, guardada(0).getEstadoSolicitud());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, guardada(0).getEstadoSolicitud());
        assertEquals("No hemos recibido respuesta del cliente", voz(p).getLastSpokenText());
        // The timeout also vibrates for 2000 ms and speaks a notice.
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The cancellation is reported to the server, which marks the request and records it in
        // its cancellations list.
        esperar(() -> enSuplente(9013).getString("estado").equals("cancelada_conductor"));
        assertEquals(9013, estado().getJSONArray("cancelaciones").getJSONObject(0).getInt("idSolicitud"));
    }

    @Test
    public void rechazarCancelaUnaNueva() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // Rejecting a new request cancels it at once, with no dialog.
        fila(p, nuevas, 0).findViewById(R.id.btn_rechazar).performClick();
        assertEquals(4, guardada(0).getEstadoSolicitud());
        assertEquals(0, filas(p, nuevas));
        assertTrue(p.findViewById(R.id.txt_mensaje).isShown());
    }

    @Test
    public void pendienteSeRechazaPorVozSiEstaOcupadoYEmpiezaSiEstaLibre() throws Exception {
        pendiente();
        // A fresh home screen opens the list itself, so it is taken from the next started activity
        // instead of from the service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_solicitudes).performClick();
        ListaSolicitudes p = enlazada(siguiente(main, ListaSolicitudes.class));
        View entregar = fila(p, R.id.recycler_solicitud_pendientes, 0).findViewById(R.id.btn_entregar);
        // a tap while the list is being refreshed (no position yet) does nothing
        ((RecyclerView) p.findViewById(R.id.recycler_solicitud_pendientes)).getAdapter().notifyDataSetChanged();
        entregar.performClick();
        assertNull(voz(p).getLastSpokenText());
        // The row is fetched again after layout, so its button has a valid position.
        entregar = fila(p, R.id.recycler_solicitud_pendientes, 0).findViewById(R.id.btn_entregar);
        entregar.performClick();
        // While busy, the pending request is refused by voice and keeps state 3.
        assertEquals("Aun se encuentra realizando una entrega", voz(p).getLastSpokenText());
        assertEquals(3, guardada(0).getEstadoSolicitud());

        ocupado(false);
        entregar.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Está seguro de realizar esta entrega?", shadowOf(d).getMessage().toString());
        // Confirming makes it the delivery in progress, marks the driver busy, empties the pending
        // count and closes the list.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's work is posted, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, guardada(0).getEstadoSolicitud());
        assertTrue(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
        assertEquals(0, f.obtenerNumeroSolicitudesPendientes(app).getNumeroSolicitudes());
        assertTrue(p.isFinishing());
    }

    @Test
    public void asignacionDeLaCentralAbreLaListaConSuDialogoYAceptarEnvia3y1() throws Exception {
        MainActivity main = entrar();
        // An assignment from the call center carries its own id and a time of 20 minutes.
        llamar("/suplente/asignar", "idUsuario=101&idSolicitudCc=CC-7&tiempo=20");
        ListaSolicitudes p = abierta();
        Solicitud s = guardada(0);
        // Such a request has no numeric id (0); it is identified by the call-center id, stored
        // both on the request and in its details.
        assertEquals(0, s.getIdSolicitud());
        assertEquals("CC-7", s.getIdSolicitudCc());
        assertEquals("CC-7", s.getDatosSolicitud().getIdSolicitudCc());
        AlertDialog d = dialogo();
        assertEquals("Se le asignado una solicitud desde la central", texto(d.getWindow().getDecorView(), R.id.txt_mensaje));
        d.findViewById(R.id.btn_aceptar).performClick();
        esperar(() -> validaciones().size() == 2);
        // Accepting sends two validations to the server, with codes 3 and then 1.
        assertEquals(Arrays.asList(3, 1), validaciones());
        assertTrue(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
        assertTrue(p.isFinishing());
        // it is the delivery in progress: the home screen shows it, and finishing it frees the driver
        assertEquals(2, guardada(0).getEstadoSolicitud());
        // The home screen picks up the new delivery asynchronously, so the test waits for its
        // finish button.
        esperar(() -> main.findViewById(R.id.btn_finalizar_entrega).isShown());
        main.findViewById(R.id.btn_finalizar_entrega).performClick();
        assertTrue(main.findViewById(R.id.txt_sin_entregas).isShown());
        assertFalse(f.obtenerEstadoActividadConductor(app).isEstadoActividadConductor());
    }

    @Test
    public void asignacionConLaListaAbiertaYConductorOcupadoQuedaPendiente() throws Exception {
        ListaSolicitudes p = conSolicitud();
        ocupado(true);
        // This assignment arrives while 9013 is open in the list and the driver is busy.
        llamar("/suplente/asignar", "idUsuario=101&idSolicitudCc=CC-8&tiempo=20");
        AlertDialog d = dialogo();
        assertEquals("Se asignado una solicitud desde la central", texto(d.getWindow().getDecorView(), R.id.txt_mensaje));
        // The message is spoken as well as shown.
        assertEquals("Se asignado una solicitud desde la central", voz(p).getLastSpokenText());
        // Calling onInit with SUCCESS runs the screen's initialisation, which sets the speech
        // language to Spanish (Spain).
        voz(p).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "ES"), voz(p).getCurrentLanguage());
        d.findViewById(R.id.btn_aceptar).performClick();
        esperar(() -> validaciones().size() == 2);
        assertEquals(Arrays.asList(3, 1), validaciones());
        assertEquals("CC-8", guardada(1).getIdSolicitudCc());
        // Accepted while busy, the assignment is stored second with state 3 and its 20-minute
        // time, while 9013 stays new.
        assertEquals(3, guardada(1).getEstadoSolicitud());
        assertEquals(20, guardada(1).getTiempoAceptado());
        assertEquals(1, guardada(0).getEstadoSolicitud());
        assertEquals(1, f.obtenerNumeroSolicitudesPendientes(app).getNumeroSolicitudes());
        assertTrue(p.isFinishing());
    }

    /** Paused and resumed, then closed without saving its state: the wakelock is free and Servicio unbound. */
    @Test
    public void alCerrarseSueltaElWakelockYElServicio() throws Exception {
        entrar();
        ActivityController<ListaSolicitudes> c = Robolectric.buildActivity(ListaSolicitudes.class).setup();
        // A controller is kept so the test can step the screen through its lifecycle afterwards.
        ListaSolicitudes p = enlazada(c.get());
        c.pause().resume();
        p.finish();
        c.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The same ServiceConnection object held in mConnection has to be the one passed to
        // unbind.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(campo(p, "mConnection")));
    }

    @Test
    public void clienteCanceloCierraLaLista() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // A cancellation from the customer closes the list and stores state 4.
        llamar("/suplente/solicitud/9013/cancelar", "");
        esperar(p::isFinishing);
        assertEquals(4, guardada(0).getEstadoSolicitud());
    }

    @Test
    public void retiroCancelaLaNuevaPeroNoLaQueEsperaRespuesta() throws Exception {
        ListaSolicitudes p = conSolicitud();
        crear("2");
        esperar(() -> filas(p, nuevas) == 2);
        ofrecer(p, tiempo1, 9013);
        // Both requests are withdrawn, but only 9014, which had no offer, is cancelled: 9013 is
        // waiting for the customer's answer and stays new.
        llamar("/suplente/solicitud/9013/retirar", "");
        llamar("/suplente/solicitud/9014/retirar", "");
        esperar(() -> guardada(1).getEstadoSolicitud() == 4);
        assertEquals(1, guardada(0).getEstadoSolicitud());
        assertEquals(1, filas(p, nuevas));
        // One row stays in the list, so the screen stays open.
        assertFalse(p.isFinishing());
    }

    @Test
    public void conDeudaElTiempoNoSaleYSeMuestraElMensaje() throws Exception {
        ListaSolicitudes p = conSolicitud();
        // Records a debt message for user 101 on the server.
        llamar("/suplente/deuda", "idUsuario=101&mensaje=Debe+5+dolares");
        fila(p, nuevas, 0).findViewById(tiempo1).performClick();
        AlertDialog d = dialogo();
        // With a debt, tapping a time shows the debt message and sends no offer.
        assertEquals("Debe 5 dolares", texto(d.getWindow().getDecorView(), R.id.txt_mensaje));
        assertTrue(enSuplente(9013).isNull("oferta"));
        d.findViewById(R.id.btn_aceptar).performClick();
        // Dismissing the debt dialog cancels the request and empties the list.
        assertEquals(4, guardada(0).getEstadoSolicitud());
        assertEquals(0, filas(p, nuevas));
    }
}
