/*
 * Checks Login's sign-in flow against the local ServidorSuplente. Each case types credentials,
 * presses the button, and waits for Login's custom AlertDialog, found by a view it holds:
 * txt_mensaje, btn_reitentar or recycler_vehiculo. Outcomes are checked through the dialog's text,
 * whether Login finished and started MainActivity, the user data stored through Funciones, and the
 * server's /suplente/estado lists sesiones, dispositivosRegistrados and metadatos. The tests where
 * another phone takes the account open a second socket.io client as that phone. One test replaces
 * Servicio mid-test to check that Login binds again only while resumed.
 */
package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Clase.ListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Clase.Login;
import com.solnevel.lojagasdistribuidor.Clase.MainActivity;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.concurrent.atomic.AtomicReference;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in: each answer of the stand-in shows Login's dialog and leads where the code says. */
public class InicioSesionTest extends ConSuplente {

    /**
     * The device id the server must record for this device when it registers. It is compared
     * verbatim.
     */
    private static final String ESTE_DISPOSITIVO = "d74285b2f59de0d9db24d8bdb816c2b1ba73ce0efb63ab8f9a284a18f555625a";
    /**
     * Appended, with its leading space, to both questions about another device.
     */
    private static final String CERRAR_OTRA = " ¿Desea cerrar la sesión en el otro dispositivo?";

    /** The next dialog shown after the given one that holds the given view. */
    private AlertDialog dialogo(final AlertDialog anterior, final int vista) throws Exception {
        // getLatestAlertDialog keeps returning a dialog after it is dismissed. Requiring d !=
        // anterior and isShowing waits for the next dialog instead of the previous one.
        esperar(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != anterior && d.isShowing() && d.findViewById(vista) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog dialogo(AlertDialog anterior) throws Exception {
        return dialogo(anterior, R.id.txt_mensaje);
    }

    private static String texto(AlertDialog d) {
        return ((TextView) d.findViewById(R.id.txt_mensaje)).getText().toString();
    }

    /** The title above the message. */
    private static String titulo(AlertDialog d) {
        // Assumes the title is the first child of the message's parent view, so a change to the
        // dialog layout breaks this lookup.
        return ((TextView) ((ViewGroup) d.findViewById(R.id.txt_mensaje).getParent()).getChildAt(0)).getText().toString();
    }

    private static void pulsar(AlertDialog d, int boton) {
        d.findViewById(boton).performClick();
    }

    private static void escribir(Login login, String usuario, String clave) {
        ((EditText) login.findViewById(R.id.editUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.editPassUsuario)).setText(clave);
    }

    private void abrioPrincipal(Login login) throws Exception {
        // Login finishes before the next activity is checked. getNextStartedActivity consumes the
        // intent it returns.
        esperar(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private Usuario guardado() {
        // Reads the user saved on the device. An id of 0 means no user is stored.
        return new Funciones().obtenerDatosUsuario(app);
    }

    private JSONObject estado() throws Exception {
        return new JSONObject(llamar("/suplente/estado", null));
    }

    private String sesiones() throws Exception {
        return estado().getJSONArray("sesiones").toString();
    }

    private View fila(AlertDialog lista, int posicion) {
        return fila((RecyclerView) lista.findViewById(R.id.recycler_vehiculo), posicion);
    }

    private static String placa(View fila) {
        return ((TextView) fila.findViewById(R.id.txt_placa)).getText().toString();
    }

    @Test
    public void claveIncorrectaPideReintentar() throws Exception {
        Login login = iniciarSesion("pedro", "clave-mala");
        // btn_reitentar is spelled as the layout names it. Only this dialog has a retry button.
        AlertDialog d = dialogo(null, R.id.btn_reitentar);
        assertEquals("Usuario o contraseña incorrectos", texto(d));
        pulsar(d, R.id.btn_reitentar);
        assertFalse(d.isShowing());
        assertFalse(login.isFinishing());
        assertEquals(0, guardado().getIdUsuario());
    }

    @Test
    public void deudaSeMuestraYNoEntra() throws Exception {
        Login login = iniciarSesion("maria", "maria123");
        AlertDialog d = dialogo(null);
        assertEquals("Tiene un saldo pendiente de $12,50 con la distribuidora. Acérquese a la oficina para regularizarlo.",
                texto(d));
        pulsar(d, R.id.btn_aceptar);
        assertFalse(d.isShowing());
        assertFalse(login.isFinishing());
    }

    /** First launch: Login asks for location itself; once granted its GPS gives the coordinates. */
    @Test
    public void dispositivoNoActivadoSeRegistraConLaUbicacion() throws Exception {
        // With both permissions denied, Login requests them itself. The test then grants them and
        // reports two PERMISSION_GRANTED results, whose value is 0.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE);
        Login login = iniciarSesion("jorge", "jorge123");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pedido = shadowOf(login).getLastRequestedPermission();
        shadowOf(app).grantPermissions(pedido.requestedPermissions);
        login.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0, 0});
        // The GPS fix arrives after the grant, and its coordinates are the ones sent with the
        // registration.
        ubicar(-3.99, -79.2);
        AlertDialog pregunta = dialogo(null);
        assertEquals("Este dispositivo no está registrado para el usuario jorge. ¿Desea activarlo?", texto(pregunta));
        pulsar(pregunta, R.id.btn_aceptar);
        AlertDialog aviso = dialogo(pregunta);
        assertEquals("Dispositivo registrado correctamente. Ya puede iniciar sesión.", texto(aviso));
        // Index 0 is the only registration, because each test starts a new server in @Before.
        JSONObject registro = estado().getJSONArray("dispositivosRegistrados").getJSONObject(0);
        assertEquals("103", registro.getString("idUsuario"));
        assertEquals(ESTE_DISPOSITIVO, registro.getString("idDispositivo"));
        assertEquals(-3.99, registro.getDouble("ltGps"), 1e-9);
        assertEquals(-79.2, registro.getDouble("lgGps"), 1e-9);
        pulsar(aviso, R.id.btn_aceptar);
        assertFalse(aviso.isShowing());

        // A second press, after the device is registered, now signs in.
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        abrioPrincipal(login);
        assertEquals(103, guardado().getIdUsuario());
    }

    @Test
    public void cuentaAbiertaEnOtroDispositivoSeCierraAlla() throws Exception {
        Login login = iniciarSesion("lucia", "lucia123");
        AlertDialog pregunta = dialogo(null);
        assertEquals("Su cuenta está abierta en otro dispositivo." + CERRAR_OTRA, texto(pregunta));
        assertEquals("Aviso de dispositivo", titulo(pregunta));
        assertTrue(sesiones().contains("telefono-anterior-de-lucia"));
        pulsar(pregunta, R.id.btn_aceptar);
        AlertDialog respuesta = dialogo(pregunta);
        assertEquals("Se cerró la sesión en el otro dispositivo. Bienvenido Lucía", texto(respuesta));
        // After the user accepts, the old phone's session is gone from the server.
        assertFalse(sesiones().contains("telefono-anterior-de-lucia"));
        pulsar(respuesta, R.id.btn_aceptar);
        abrioPrincipal(login);
        assertEquals(104, guardado().getIdUsuario());
        assertTrue(new Funciones().obtenerEstadoLogin(app).isEstadoLogin());
        // The metadata reaches the server after MainActivity opens, so the test polls for it.
        esperar(() -> estado().getJSONArray("metadatos").toString().contains("\"idUsuario\":\"104\""));
    }

    @Test
    public void confirmacionSinUsuarioNoEntra() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Feeds a welcome answer whose JSON has estado 1 but no user data. Accepting it must
        // neither open MainActivity nor mark the session as started.
        login.mensajeRespuesta("Bienvenido", "{\"estado\":1}");
        AlertDialog d = dialogo(null);
        pulsar(d, R.id.btn_aceptar);
        assertFalse(d.isShowing());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new Funciones().obtenerEstadoLogin(app).isEstadoLogin());
    }

    private MainActivity principal() throws Exception {
        Login login = iniciarSesion("pedro", "pedro123");
        esperar(login::isFinishing);
        MainActivity main = siguiente(login, MainActivity.class);
        // Waits for the new screen to bind, so that it is connected to Servicio before another
        // phone acts.
        esperar(() -> (Boolean) campo(main, "mBound"));
        return main;
    }

    /**
     * Another phone takes pedro's account; the stand-in tells this one "sesionCerrada". The screen showing
     * ends the session here: the server's message, stored data cleared, Login.
     */
    private void otroTelefonoTomaLaCuenta(Activity pantalla) throws Exception {
        // Registers a second device for user 101 through the HTTP API. A socket with that device
        // id can then sign in as the same account.
        llamar("/api/imei-conductor/registrar", "idUsuario=101&idDispositivo=otro-telefono");
        IO.Options opciones = new IO.Options();
        // WebSocket only and forceNew, so this client opens its own connection instead of sharing
        // one.
        opciones.transports = new String[]{WebSocket.NAME};
        opciones.forceNew = true;
        Socket otro = IO.socket("http://127.0.0.1:8096", opciones);
        try {
            otro.connect();
            final AtomicReference<JSONObject> respuesta = new AtomicReference<>();
            otro.emit("iniciarSesion", new JSONObject().put("usuario", "pedro").put("clave", "pedro123")
                    .put("imei", "otro-telefono"), (Ack) a -> respuesta.set((JSONObject) a[0]));
            esperar(() -> respuesta.get() != null);
            // estado 4 is the server's answer to this second sign-in. The screen must still be
            // open at this point.
            assertEquals(4, respuesta.get().getInt("estado"));
            assertFalse(pantalla.isFinishing());
            // Closing the session for vehicle 201 from the other phone makes the server tell this
            // phone that its session was closed.
            otro.emit("cerrarSesionDispositivo", new JSONObject().put("idUsuario", 101).put("idVehiculo", 201)
                    .put("imei", "otro-telefono"), (Ack) a -> { });
            esperar(pantalla::isFinishing);
        } finally {
            // Closes the socket even when an assertion fails, so its connection does not outlive
            // the test.
            otro.close();
        }
        // peek leaves the intent in place for siguiente to consume and build Login.
        esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null);
        assertEquals("Su sesión se cerró porque su cuenta se abrió en otro dispositivo", ShadowToast.getTextOfLatestToast());
        assertFalse(new Funciones().obtenerEstadoLogin(app).isEstadoLogin());
        assertEquals(0, guardado().getIdUsuario());
        siguiente(pantalla, Login.class);
    }

    @Test
    public void otroTelefonoCierraLaSesionDesdeLaLista() throws Exception {
        MainActivity main = principal();
        main.findViewById(R.id.btn_solicitudes).performClick();
        final ListaSolicitudes lista = siguiente(main, ListaSolicitudes.class);
        esperar(() -> (Boolean) campo(lista, "mBound"));
        otroTelefonoTomaLaCuenta(lista);
    }

    @Test
    public void otroTelefonoCierraLaSesionDesdeElInicio() throws Exception {
        otroTelefonoTomaLaCuenta(principal());
    }

    @Test
    public void variosVehiculosSeEligeUno() throws Exception {
        Login login = iniciarSesion("carlos", "carlos123");
        AlertDialog lista = dialogo(null, R.id.recycler_vehiculo);
        // The second row is read first. fila lays the list out and asserts that each row spans the
        // full width.
        assertEquals(2, ((RecyclerView) lista.findViewById(R.id.recycler_vehiculo)).getAdapter().getItemCount());
        assertEquals("LBC-2006", placa(fila(lista, 1)));
        View primera = fila(lista, 0);
        assertEquals("LBA-1005", placa(primera));
        assertEquals("Distribuidora Gas Loja Norte", ((TextView) primera.findViewById(R.id.txt_empresa)).getText().toString());
        // a tap while the list is being refreshed (no position yet) does nothing
        ((RecyclerView) lista.findViewById(R.id.recycler_vehiculo)).getAdapter().notifyDataSetChanged();
        // A tap made after notifyDataSetChanged and before a new layout is ignored, so the list
        // stays open.
        primera.performClick();
        assertTrue(lista.isShowing());
        // The row is fetched again after a new layout, so it has a position and the tap selects
        // vehicle 205.
        primera = fila(lista, 0);
        primera.performClick();
        abrioPrincipal(login);
        assertFalse(lista.isShowing());
        assertEquals(105, guardado().getIdUsuario());
        assertEquals(205, guardado().getIdVehiculo());
        // The server's session holds the chosen vehicle's id and plate.
        assertTrue(sesiones().contains("\"idVehiculo\":205,\"placa\":\"LBA-1005\""));
    }

    @Test
    public void vehiculoEnUsoSeCierraEnElOtroDispositivo() throws Exception {
        Login login = iniciarSesion("carlos", "carlos123");
        AlertDialog lista = dialogo(null, R.id.recycler_vehiculo);
        // The second vehicle is in use on another device, so choosing it asks to close that
        // session.
        fila(lista, 1).performClick();
        AlertDialog pregunta = dialogo(lista);
        assertEquals("El vehículo LBC-2006 está en uso en otro dispositivo." + CERRAR_OTRA, texto(pregunta));
        assertEquals("Aviso de dispositivo", titulo(pregunta));
        pulsar(pregunta, R.id.btn_aceptar);
        AlertDialog respuesta = dialogo(pregunta);
        assertTrue(texto(respuesta).startsWith("Se cerró la sesión del vehículo LBC-2006 en el otro dispositivo."));
        // Accepting removes the other device's session on the server.
        assertFalse(sesiones().contains("telefono-del-turno-de-noche"));
        pulsar(respuesta, R.id.btn_aceptar);
        abrioPrincipal(login);
        assertEquals(206, guardado().getIdVehiculo());
        esperar(() -> estado().getJSONArray("metadatos").toString().contains("\"idUsuario\":\"105\""));
    }

    @Test
    public void logueoExitosoAbrePrincipal() throws Exception {
        Login login = iniciarSesion("pedro", "pedro123");
        abrioPrincipal(login);
        Usuario u = guardado();
        assertEquals(101, u.getIdUsuario());
        assertEquals("LBA-1001", u.getPlacaVehiculo());
        assertTrue(new Funciones().obtenerEstadoLogin(app).isEstadoLogin());
        assertTrue(sesiones().contains("\"idUsuario\":101"));
    }

    @Test
    public void camposVaciosAvisan() throws Exception {
        // An empty user name stops at a toast before anything is sent.
        Login login = iniciarSesion("", "pedro123");
        assertEquals("Ingrese su usuario", ShadowToast.getTextOfLatestToast());
        // A password of only spaces counts as empty.
        escribir(login, "pedro", "   ");
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        assertEquals("Ingrese su contraseña", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither attempt shows a dialog or opens a session on the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(sesiones().contains("\"idUsuario\":101"));
    }

    private String recuperar(Login login, String usuario) throws Exception {
        // The recovery dialog takes a user name. It closes after the request is sent, and a plain
        // AlertDialog titled Aviso then shows the server's message, read through its shadow.
        login.findViewById(R.id.btn_recuperar).performClick();
        final AlertDialog pedir = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) pedir.findViewById(R.id.edit_usuario)).setText(usuario);
        pedir.findViewById(R.id.btn_enviar).performClick();
        esperar(() -> !pedir.isShowing());
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aviso", shadowOf(aviso).getTitle().toString());
        return shadowOf(aviso).getMessage().toString();
    }

    @Test
    public void recuperarClaveResponde() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The answer shows the account's e-mail address with its middle masked.
        assertEquals("Se enviaron las instrucciones para recuperar su contraseña al correo p*************o@correo.ec",
                recuperar(login, "pedro"));
        // An unknown user gets a does-not-exist message, not an error dialog.
        assertEquals("El usuario nadie no existe", recuperar(login, "nadie"));
    }

    private static String visto(EditText campo) {
        // Applies the field's TransformationMethod to get what is displayed. A password
        // transformation shows one bullet per character.
        return campo.getTransformationMethod().getTransformation(campo.getText(), campo).toString();
    }

    @Test
    public void mostrarClaveMuestraYOculta() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText clave = login.findViewById(R.id.editPassUsuario);
        clave.setText("abc12");
        assertEquals("•••••", visto(clave));
        login.findViewById(R.id.ch_pass).performClick();
        assertEquals("abc12", visto(clave));
        // Showing the password leaves the cursor at the end, after the 5 characters.
        assertEquals(5, clave.getSelectionStart());
        login.findViewById(R.id.ch_pass).performClick();
        assertEquals("•••••", visto(clave));
        assertEquals("abc12", clave.getText().toString());
    }

    /** A new Servicio in place of the old one; its start broadcast goes out on the next idle. */
    private void reiniciarServicio() {
        // The new service's binder is registered before the old service is destroyed, so any
        // rebind reaches the new one. create then sends its start broadcast, which the idle
        // delivers.
        ServiceController<Servicio> nuevo = Robolectric.buildService(Servicio.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Servicio.class),
                nuevo.get().onBind(null));
        controlServicio.destroy();
        controlServicio = nuevo;
        servicio = nuevo.create().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void servicioReiniciadoVuelveAEnlazarLoginALaVista() throws Exception {
        ActivityController<Login> control = Robolectric.buildActivity(Login.class).setup();
        final Login login = control.get();
        esperar(() -> (Boolean) campo(login, "mBound"));
        // Bound connections before the restart, used as the baseline.
        int enlaces = shadowOf(app).getBoundServiceConnections().size();
        control.pause();
        reiniciarServicio();
        // A paused Login ignores the restart and does not bind again.
        assertEquals(enlaces, shadowOf(app).getBoundServiceConnections().size());

        control.resume();
        reiniciarServicio();
        // A resumed Login binds to the new service, adding exactly one connection.
        assertEquals(enlaces + 1, shadowOf(app).getBoundServiceConnections().size());
        escribir(login, "pedro", "pedro123");
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        // Sign-in then works through the new service.
        abrioPrincipal(login);
    }
}
