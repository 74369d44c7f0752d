package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.solnevel.lojagasdistribuidor.Clase.Login;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import servidor.ServidorSuplente;

/**
 * Base of the tests that run the app against the stand-in server: starts the server on the ports
 * of the app's settings, gives the Robolectric device what a phone has (a device id, the granted
 * permissions, a GPS provider) and lets bindService reach the app's own Servicio.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConSuplente {

    protected ServidorSuplente servidor;
    protected Application app;
    protected ServiceController<Servicio> controlServicio;
    protected Servicio servicio;

    @Before
    public void prepararDispositivo() throws Exception {
        servidor = ServidorSuplente.iniciar(8095, 8096, new File("stubs/server/datos.json"));
        app = ApplicationProvider.getApplicationContext();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dispositivo-prueba");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controlServicio = Robolectric.buildService(Servicio.class).create();
        servicio = controlServicio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Servicio.class),
                servicio.onBind(null));
    }

    @After
    public void apagar() {
        controlServicio.destroy();
        servidor.detener();
    }

    /** Runs the main looper until the condition holds (the socket and HTTP answers come from other threads). */
    protected void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("no ocurrió a tiempo");
            }
            Thread.sleep(20);
        }
    }

    /** A GPS fix of the device. */
    protected void ubicar(double latitud, double longitud) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row i of a list laid out 720 px wide, as on a phone; each row must be as wide as its list. */
    protected static View fila(RecyclerView lista, int i) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1600);
        View fila = lista.findViewHolderForAdapterPosition(i).itemView;
        ViewGroup.MarginLayoutParams margen = (ViewGroup.MarginLayoutParams) fila.getLayoutParams();
        assertEquals("fila más angosta que la lista", 720 - lista.getPaddingLeft() - lista.getPaddingRight(),
                margen.leftMargin + fila.getWidth() + margen.rightMargin);
        return fila;
    }

    /** The activity that the given one started, created and shown. */
    protected <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        android.content.Intent intent = shadowOf(desde).getNextStartedActivity();
        if (intent == null || !clase.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no se abrió " + clase.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Login shown and bound to Servicio, with the user and password typed and "Iniciar sesión" pressed. */
    protected Login iniciarSesion(String usuario, String clave) throws Exception {
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        esperar(() -> (Boolean) campo(login, "mBound"));
        ((android.widget.EditText) login.findViewById(R.id.editUsuario)).setText(usuario);
        ((android.widget.EditText) login.findViewById(R.id.editPassUsuario)).setText(clave);
        login.findViewById(R.id.btn_iniciar_sesion).performClick();
        return login;
    }

    /** A private field of a screen (its state, as the code keeps it). */
    protected static Object campo(Object objeto, String nombre) throws Exception {
        Field f = objeto.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(objeto);
    }

    /**
     * A call to the stand-in as the customer or the call center: POST (form) to a path of 127.0.0.1:8095,
     * or GET when cuerpo is null. Gives the answer's text.
     */
    protected static String llamar(String ruta, String cuerpo) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8095" + ruta).openConnection();
        if (cuerpo != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream salida = con.getOutputStream()) {
                salida.write(cuerpo.getBytes("UTF-8"));
            }
        }
        InputStream entrada = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = entrada.read(b)) > 0; ) {
            bytes.write(b, 0, n);
        }
        entrada.close();
        return bytes.toString("UTF-8");
    }
}
