/*
 * Drives the location-permission launcher screen under Robolectric: each test builds it with
 * abrir, taps one of its two buttons, then checks which activity it started and whether it is
 * finishing. Permission grants, the GPS provider switch and location fixes (through ubicar) are
 * all set from the test, so each test puts that state in place before the tap or callback that
 * reads it. The order checked is permission request, then an optional prompt for the location
 * settings, then Login once a fix arrives.
 */
package com.solnevel.lojagasdistribuidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;

import com.solnevel.lojagasdistribuidor.Clase.ActivacionPermisoUbicacion;
import com.solnevel.lojagasdistribuidor.Clase.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher: Permitir leads to Login on a GPS fix, asks for the settings with location off and goes on once it is on; No admitir closes. */
public class PermisoUbicacionTest extends ConSuplente {

    /**
     * setup() takes the screen through create, start and resume, so its buttons are laid out and
     * react to performClick.
     */
    private ActivacionPermisoUbicacion abrir() {
        return Robolectric.buildActivity(ActivacionPermisoUbicacion.class).setup().get();
    }

    @Test
    public void permitirConUbicacionAbreLogin() {
        ActivacionPermisoUbicacion pantalla = abrir();
        pantalla.findViewById(R.id.btn_permitir).performClick();
        // A granted permission alone starts nothing: there is no next activity until a location
        // fix is delivered.
        assertNull(shadowOf(pantalla).getNextStartedActivity());
        ubicar(-3.99, -79.20);
        assertEquals(Login.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
        // Once it has started Login, the launcher is finishing.
        assertTrue(pantalla.isFinishing());
    }

    /** Android 11 and later: background location is asked alone after the others; a denial for good is not asked again. */
    @Test
    public void permisosPorPasosSinRepetirLaNegativa() {
        String fina = Manifest.permission.ACCESS_FINE_LOCATION, fondo = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        // All three permissions start denied, so the first tap has to ask for them.
        shadowOf(app).denyPermissions(fina, fondo, Manifest.permission.READ_PHONE_STATE);
        ActivacionPermisoUbicacion pantalla = abrir();
        pantalla.findViewById(R.id.btn_permitir).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(pantalla).getLastRequestedPermission();
        // The first request lists phone state and then fine location, in that order, and leaves
        // background location out.
        assertEquals(java.util.Arrays.asList(Manifest.permission.READ_PHONE_STATE, fina), java.util.Arrays.asList(pedido.requestedPermissions));
        shadowOf(app).grantPermissions(fina, Manifest.permission.READ_PHONE_STATE);
        // Answers as the system would: 0 is PackageManager.PERMISSION_GRANTED for each of the two
        // entries, in the order they were requested.
        pantalla.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0, 0});
        pedido = shadowOf(pantalla).getLastRequestedPermission();
        assertEquals(fondo, pedido.requestedPermissions[0]);
        assertEquals(1, pedido.requestedPermissions.length);
        // -1 is PackageManager.PERMISSION_DENIED for the single background entry.
        pantalla.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{-1});
        // After the denial no further request is made, because the last recorded request is still
        // the same object, and the screen stays open.
        assertSame(pedido, shadowOf(pantalla).getLastRequestedPermission());
        assertTrue(!pantalla.isFinishing());
        // Permitir again, and this time it is granted.
        pantalla.findViewById(R.id.btn_permitir).performClick();
        pedido = shadowOf(pantalla).getLastRequestedPermission();
        shadowOf(app).grantPermissions(fondo);
        // Whatever request is the last one after this tap is answered as granted.
        pantalla.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0});
        ubicar(-3.99, -79.20);
        assertEquals(Login.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ubicacionApagadaMuestraAjustes() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is turned off before the screen is built, so the tap finds location
        // disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivacionPermisoUbicacion pantalla = abrir();
        pantalla.findViewById(R.id.btn_permitir).performClick();
        // Idling the main looper runs the work the tap posted, so the dialog exists before it is
        // fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_sericios_ubicacion_deshabilitados), shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button opens the system location settings, matched here by the intent
        // action.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(pantalla).getNextStartedActivity().getAction());
        // The driver turns location on in the settings: the first fix opens Login.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ubicar(-3.99, -79.20);
        assertEquals(Login.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noAdmitirCierra() {
        ActivacionPermisoUbicacion pantalla = abrir();
        pantalla.findViewById(R.id.btn_no_admitir).performClick();
        // Declining closes the launcher without starting any activity.
        assertTrue(pantalla.isFinishing());
    }
}
