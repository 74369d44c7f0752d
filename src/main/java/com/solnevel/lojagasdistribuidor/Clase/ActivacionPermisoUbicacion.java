/*
 * Permission screen shown before Login. It asks for fine location and phone state, plus background
 * location from Android 10 (Q) on, then opens Login once the Gps helper has a last location. The
 * permitir button enters checkPermission or checkPermissionMenor10 depending on SDK level; when
 * everything is granted they call checkConnection, which goes through verificarPermisosGps into
 * centrarUbicacionGps and starts the Gps helper. From there the helper's listener drives the flow:
 * a new location leads back into the center method, and disabled location makes the user turn it
 * on through a system dialog or the settings screen. Request code 100 is read by
 * onRequestPermissionsResult, and code 1 by onActivityResult for the location dialog.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Util.ConnectivityReceiver;
import com.solnevel.lojagasdistribuidor.Util.Funciones;
import com.solnevel.lojagasdistribuidor.Util.Gps;

public class ActivacionPermisoUbicacion extends Funciones {


    private Button btn_noAdmitir, btn_permitir;
    private Dialog pDialogo;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or the framework throws. Together
        // with the fullscreen flag, it makes the layout fill the screen with no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permiso_ubicacion);

        btn_noAdmitir = findViewById(R.id.btn_no_admitir);
        btn_permitir = findViewById(R.id.btn_permitir);


        btn_noAdmitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining only closes this screen; nothing is requested and Login is not opened
                // from here.
                finish();
            }
        });

        btn_permitir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background location became a separate permission in Android 10 (Q), so older
                // devices take the two-permission path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    checkPermission(); }else{
                    checkPermissionMenor10();
                }
            }
        });
    }

    //region Variables
    Gps gps;
    /**
     * Code for the permission dialogs started by the two check methods, kept apart from code 1,
     * which is used by the other permission requests and by the location dialog.
     */
    private static final int MY_PERMISSIONS_REQUEST_CODE = 100;
    private Dialog dialog;
    //endregion


    private void verificarPermisosGps() {
        int permissionCheckGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckGpsSegundoPlano = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int permissionCheckTelefono = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals
        // PERMISSION_GRANTED only when all three are granted. For example, with fine location and
        // phone granted but background denied, the sum is 0 + -1 + 0 = -1 and the request is made.
        if (permissionCheckGps + permissionCheckGpsSegundoPlano + permissionCheckTelefono != PackageManager.PERMISSION_GRANTED) {
            // permisosPorPedir chooses what to ask for; on Android 11 and later that may be
            // background location alone.
            ActivityCompat.requestPermissions(this, permisosPorPedir(), 1);
        } else {
            centrarUbicacionGps();
        }
    }

    private void verificarPermisosGpsMenor10() {
        int permissionCheckGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckTelefono = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);


        // Same sum rule with two terms: it is 0 only when both are granted and negative after any
        // denial.
        if (permissionCheckGps + permissionCheckTelefono != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            centrarUbicacionGpsMenor10();
        }
    }


    /**
     * Checks the permissions again because the listener and onActivityResult call this directly.
     * When they are granted, a first call only creates the Gps helper, whose listener calls back
     * later. A call made while the helper exists opens Login if it has a last location, and finish
     * removes this screen from the back stack.
     */
    private void centrarUbicacionGps() {

        int permissionCheckGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckGpsSegundoPlano = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int permissionCheckTelefono = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (permissionCheckGps + permissionCheckGpsSegundoPlano + permissionCheckTelefono != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permisosPorPedir(), 1);
        } else {
            if (gps == null)
                gps = new Gps(getApplicationContext(), locationListener);
            else {
                if (gps.getLastLocation() != null) {
                    startActivity(new Intent(ActivacionPermisoUbicacion.this, Login.class));
                    finish();
                }
            }
        }
    }

    /**
     * Same as centrarUbicacionGps but without background location, for devices below Android 10.
     */
    private void centrarUbicacionGpsMenor10() {

        int permissionCheckGps = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckTelefono = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (permissionCheckGps + permissionCheckTelefono != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
        } else {
            if (gps == null)
                gps = new Gps(getApplicationContext(), locationListener);
            else {
                if (gps.getLastLocation() != null) {
                    startActivity(new Intent(ActivacionPermisoUbicacion.this, Login.class));
                    finish();
                }
            }
        }
    }

    /**
     * Receives the Gps helper's events; both center methods build the helper with this listener
     * and the application context.
     */
    Gps.LocationListener locationListener = new Gps.LocationListener() {
        @Override
        public void onLocationChange(Location mLocation) {
            // While a helper exists, the center method finds it non-null and checks its last
            // location. The helper is then stopped and the field cleared whether or not Login was
            // opened. With no helper, the event goes back through the permission check for the SDK
            // level in use.
            if (gps != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    centrarUbicacionGps(); }else{
                    centrarUbicacionGpsMenor10();
                }
                gps.stopLocationUpdates();
                gps.onstop();
                gps = null;
            } else {
                //Verificamos si posee permisos la aplicacion
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    verificarPermisosGps(); }else{
                    verificarPermisosGpsMenor10();
                }
            }
        }

        @Override
        public void onGpsDisableNewApi(final Status status) {

            // Posted to the UI thread before starting the system dialog that lets the user turn
            // location on; the user's answer returns to onActivityResult with request code 1.
            ActivacionPermisoUbicacion.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        status.startResolutionForResult(ActivacionPermisoUbicacion.this, 1);
                    } catch (IntentSender.SendIntentException e) {
                        // If the dialog cannot be launched, the failure is only printed and the
                        // screen stays as it is.
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onGpsDisable() {
            // Offers a shortcut to the location settings screen instead. Settings is opened with
            // plain startActivity, so returning from it does not pass through onActivityResult.
            ActivacionPermisoUbicacion.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivacionPermisoUbicacion.this);
                    builder.setTitle(getString(R.string.msg_sericios_ubicacion_deshabilitados));
                    builder.setMessage(getString(R.string.msg_activar_sericios_ubicacion));
                    builder.setPositiveButton(getString(R.string.str_ajustes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.str_ignorar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }

        @Override
        public void onGooglePlayServicesDisable(final int id) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 here is the location dialog started in onGpsDisableNewApi.
        if (requestCode == 1) {
            switch (resultCode) {
                // Refusing to turn location on stops the helper and closes the screen without
                // opening Login.
                case Activity.RESULT_CANCELED: {
                    if (gps != null)
                        gps.onstop();
                    gps = null;
                    finish();
                    break;
                }
                // If the helper still exists, the center method opens Login when a last location
                // is known; otherwise it creates a new helper and the listener carries on from
                // there.
                case Activity.RESULT_OK: {
                    Toast.makeText(ActivacionPermisoUbicacion.this, "GPS activado", Toast.LENGTH_LONG).show();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        centrarUbicacionGps();}else{
                        centrarUbicacionGpsMenor10();
                    }
                }
            }
        }
    }

    /**
     * Overrides the base-class hook: without connectivity it defers to mensaje() from Funciones,
     * otherwise it enters the permission check for the SDK level in use.
     */
    @Override
    public void checkConnection() {
        if (!ConnectivityReceiver.isConnected()) {
            mensaje();
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                verificarPermisosGps(); }else{
                verificarPermisosGpsMenor10();
            }
        }
    }

    /**
     * Entry from the permitir button on Android 10 and later, and called again after each grant or
     * re-askable denial. With all three permissions granted it moves on to checkConnection.
     * Otherwise it requests with MY_PERMISSIONS_REQUEST_CODE, first showing an explaining dialog
     * when the system says a rationale should be shown for any of the three.
     */
    protected void checkPermission()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)+
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be dismissed: the user must choose OK to be asked again or
                // Cancelar to close the screen.
                builder.setCancelable(false);
                builder.setMessage("Es un requisito necesario para el buen funcionamiento de la aplicación");
                builder.setTitle("Por favor, Conceda los permisos");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(ActivacionPermisoUbicacion.this,
                                permisosPorPedir(), MY_PERMISSIONS_REQUEST_CODE);
                    }
                });

                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();

                    }
                });
                builder.create().show();

            }else{
                ActivityCompat.requestPermissions(this,
                        permisosPorPedir(), MY_PERMISSIONS_REQUEST_CODE);
            }
        }else {
            checkConnection();
        }
    }


    /**
     * From Android 11 the system refuses background location asked together with the others, so it
     * is asked alone once location and phone state are granted.
     */
    private String[] permisosPorPedir() {
        // Trace on Android 11 with nothing granted: the first call returns phone state and fine
        // location. Once both are granted, checkPermission's sum is 0 + 0 + -1 = -1, so it
        // requests again, and this call returns only background location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
            }
            return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        // Below Android 11 all three permissions go in one request.
        return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    }

    /**
     * Counterpart of checkPermission below Android 10: the same dialog and request code, but only
     * phone state and fine location.
     */
    protected void checkPermissionMenor10()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)){

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage("Es un requisito necesario para el buen funcionamiento de la aplicación");
                builder.setTitle("Por favor, Conceda los permisos");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(ActivacionPermisoUbicacion.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_CODE);
                    }
                });

                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();

                    }
                });
                builder.create().show();

            }else{
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_CODE);
            }
        }else {
            checkConnection();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates still running (no fix yet) end with the screen.
        if (gps != null)
            gps.onstop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults )
    {
        // Only MY_PERMISSIONS_REQUEST_CODE has a case; results of requests made with code 1 pass
        // through the switch without effect.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_CODE:
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The request may hold one, two or three permissions (permisosPorPedir);
                    // once they are granted checkPermission asks for what is still missing or goes
                    // on. After a denial it asks again only while the system still shows the
                    // request; denied for good, the screen stays with its two buttons.
                    boolean concedidos = grantResults.length > 0;
                    // A single denial turns the flag false. An empty array, which Android returns
                    // when a request is interrupted, is already false from the length check.
                    for (int resultado : grantResults) {
                        concedidos &= resultado == PackageManager.PERMISSION_GRANTED;
                    }
                    if (concedidos)
                    {
                        checkPermission();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                    {
                        checkPermission();
                    }
                }else{
                    // Indexes 0 and 1 match the two-entry arrays requested with this code below
                    // Android 10; an empty result from an interrupted request stops at the first
                    // length check.
                    if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults.length>0 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    {
                        checkConnection();
                    }
                    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        // Asking again goes back through the rationale dialog. After a permanent
                        // denial no branch runs, and the screen stays with its buttons.
                        checkPermissionMenor10();
                    }
                }
            }
            break;}
    }

}
