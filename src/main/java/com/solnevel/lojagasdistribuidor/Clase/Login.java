/*
 * Runs the distributor sign-in screen. It binds to the local Servicio, reads a user name and
 * password, and passes them to that service, which answers through the OnComunicacionLogin
 * callbacks implemented here. Each callback hides the progress dialog and shows a dialog built by
 * one of the factory methods, storing it in the shared dialogRezice field that the dialog's
 * buttons later dismiss. Successful paths build a Usuario, save it with a logged-in flag through
 * inherited helpers, start MainActivity and finish. Meanwhile, location permission is requested,
 * one GPS fix is kept for device activation, and connectivity changes show snackbars or restart
 * the screen.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.Status;
import com.google.android.material.snackbar.Snackbar;
import com.solnevel.lojagasdistribuidor.Adaptador.AdaptadorListaVehiculo;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.Presenter.PresenterMetadata;
import com.solnevel.lojagasdistribuidor.Presenter.PresenterRecuperarClave;
import com.solnevel.lojagasdistribuidor.Presenter.PresenterValidarImei;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionLogin;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionRecuperarClave;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.ConnectivityReceiver;
import com.solnevel.lojagasdistribuidor.Util.Funciones;
import com.solnevel.lojagasdistribuidor.Util.Gps;
import com.solnevel.lojagasdistribuidor.Util.LojagasAplicacion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Funciones. The progress dialog, persistence and device-info helpers called here without
 * a qualifier (mostrarProgressDialog, guardarDatosUsuario, obtenerIMEI and others) are inherited
 * from it, since this class does not declare them. It is also registered as the listener for
 * login, connectivity and password-recovery results.
 */
public class Login extends Funciones implements OnComunicacionLogin,
        ConnectivityReceiver.ConnectivityReceiverListener, OnComunicacionRecuperarClave {

    /**
     * These views are injected by ButterKnife.bind in onCreate, so they stay null until that call
     * and must not be touched before it.
     */
    @BindView(R.id.editUsuario)
    EditText editUsuario;
    @BindView(R.id.editPassUsuario)
    EditText editPassUsuario;
    @BindView(R.id.ch_pass)
    CheckBox chPass;
    @BindView(R.id.btn_iniciar_sesion)
    Button btnIniciarSesion;
    @BindView(R.id.btn_registrarse)
    Button btnRegistrarse;
    @BindView(R.id.btn_recuperar)
    Button btnRecuperar;
    @BindView(R.id.main_content)
    CoordinatorLayout mainContent;
    /**
     * Assigned only in onServiceConnected. Every login, per-vehicle login and close-session
     * request is sent through it, so those calls depend on the bind started in onCreate having
     * completed.
     */
    private Servicio conexionServer;
    private boolean mBound;
    /**
     * Starts false, so a new instance binds the service in onCreate. onResume sets it back to
     * false and onPause sets it to true.
     */
    private boolean verf;
    /**
     * Holds the password-recovery dialog. Its cancel button, respuestaRecuperarClave and
     * logueoExitosoListaVehiculo all dismiss it through this reference.
     */
    private AlertDialog alertDialog;
    /**
     * Coordinates of the single fix taken by locationListener, later sent with IMEI validation.
     * They remain 0.0 until a fix arrives.
     */
    private double lg_gps, lt_gps;

    /**
     * All three presenters are built in onCreate with this activity, which implements the response
     * methods they report to.
     */
    private PresenterValidarImei presenterValidarImei;
    private PresenterMetadata presenterMetadata;
    private PresenterRecuperarClave presenterRecuperarClave;
    private AdaptadorListaVehiculo adaptadorListaVehiculo;
    /**
     * Single slot for whichever result dialog is showing. Each factory's buttons dismiss whatever
     * this field holds, so a dialog's buttons close it only if the dialog was stored here before
     * show() and nothing replaced it since.
     */
    private AlertDialog dialogRezice;
    /*GPS*/
    Gps gps;


    /**
     * Gps.LocationListener obtiene los datos de la ubicación del usuario
     */
    Gps.LocationListener locationListener = new Gps.LocationListener() {
        // Keeps only the first fix: it records latitude and longitude, then stops updates and
        // calls onstop, so later movement is not tracked. Because gps is already set, the
        // centrarUbicacionGps call first goes to getLastLocation. If gps is null, the flow
        // restarts from the permission check.
        @Override
        public void onLocationChange(Location location) {
            if (gps != null) {
                centrarUbicacionGps();
                lt_gps = location.getLatitude();
                lg_gps = location.getLongitude();
                gps.stopLocationUpdates();
                gps.onstop();
            } else {
                verificarPermisosGps();
            }
        }

        @Override
        public void onGooglePlayServicesDisable(int resultCode) {
        }

        // The status carries a system resolution. Launching it with request code 1 makes the
        // user's answer arrive in onActivityResult under case 1. It is posted to the UI thread
        // because it opens UI.
        @Override
        public void onGpsDisableNewApi(final Status status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        status.startResolutionForResult(Login.this, 1);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Fallback when location is off and no resolution is supplied. It shows a dialog offering
        // the system location settings or dismissal.
        @Override
        public void onGpsDisable() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                    builder.setTitle(getString(R.string.msg_sericios_ubicacion_deshabilitados));
                    builder.setMessage(getString(R.string.msg_activar_sericios_ubicacion));
                    builder.setPositiveButton(getString(R.string.str_ajustes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the platform location-source settings screen with
                            // startActivity, not startActivityForResult, so returning from it does
                            // not reach onActivityResult.
                            Intent viewIntent = new Intent(
                                    "android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(viewIntent);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.str_ignorar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }
    };

    /**
     * Se inicia el servicio
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView: ButterKnife looks the bound ids up in the layout that was
        // just inflated.
        ButterKnife.bind(this);

        // When the bind connects, onServiceConnected sets conexionServer and registers this
        // activity with the service under the tag "Login".
        if (!verf) {
            // Bind to LocalService
            if (mConnection != null) {
                Intent intent = new Intent(this, Servicio.class);
                // BIND_AUTO_CREATE creates the service if it is not already running, so the bind
                // works even when nothing else has started it.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Runs at startup so a location fix can be ready before device activation needs lt_gps and
        // lg_gps.
        verificarPermisosGps();

        presenterValidarImei = new PresenterValidarImei(this);
        presenterMetadata = new PresenterMetadata(this);
        presenterRecuperarClave = new PresenterRecuperarClave(this);

        /* ESCUCHAR EVENTO CLIC EN BOTON RECUPERAR */
        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a fresh dialog on every click and stores it in alertDialog, replacing any
                // earlier reference, so later dismissals act on the newest one.
                alertDialog = dialogRecuperarClave();
                alertDialog.show();
            }
        });

        /* ESCUCHAR EVENTO CLIC EN CHECK PASS */
        chPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in plain text and unchecked masks it again. The
                // characters typed are kept either way.
                if (isChecked) {
                    editPassUsuario.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Puts the caret back at the end after the input type changes. For example,
                    // with "abc12" entered, both selection bounds become 5.
                    int pos = editPassUsuario.getText().length();
                    editPassUsuario.setSelection(pos, pos);
                } else {
                    editPassUsuario.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    int pos = editPassUsuario.getText().length();
                    editPassUsuario.setSelection(pos, pos);
                }
            }
        });

        /* ESCUCHAR EVENTO CLIC EN INICIAR SESION */
        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed before the empty check and before sending.
                // Whitespace-only input is rejected, and surrounding spaces, including in the
                // password, are never sent.
                if (editUsuario.getText().toString().trim().isEmpty()) {
                    Toast.makeText(Login.this, "Ingrese su usuario", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editPassUsuario.getText().toString().trim().isEmpty()) {
                    Toast.makeText(Login.this, "Ingrese su contraseña", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog stays open until one of the result callbacks below calls
                // ocultarProgressDialog.
                mostrarProgressDialog(Login.this, "Procesando, por favor espere...");
                // The answer arrives asynchronously through the OnComunicacionLogin methods of
                // this class, not as a return value.
                conexionServer.iniciarSesion(editUsuario.getText().toString().trim(), editPassUsuario.getText().toString().trim());

            }
        });
    }

    /**
     * Se abre un dialogo para ingresar el usuario para recuperar su clave
     * @return
     */
    public AlertDialog dialogRecuperarClave() {
        // Not cancelable, so it closes only through its cancel button or when
        // respuestaRecuperarClave dismisses alertDialog. The local editUsuario shadows the field,
        // so the dialog's own input is read, not the login screen's.
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_recuperar_contrasena, null);

        Button btnEnviar = view.findViewById(R.id.btn_enviar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);
        final EditText editUsuario = view.findViewById(R.id.edit_usuario);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editUsuario.getText().toString().trim().isEmpty()) {
                    Toast.makeText(Login.this, "Ingrese su usuario", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress dialog is hidden in respuestaRecuperarClave, which also closes this
                // dialog through alertDialog.
                mostrarProgressDialog(Login.this, "Procesando, Espere por favor.");
                presenterRecuperarClave.recuperarClave(editUsuario.getText().toString().trim(), 8);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alertDialog refers to this same dialog because the click handler in onCreate
                // stored it there before showing it.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Se verifica los permisos del gps
     */
    private void verificarPermisosGps() {
        // Adds the two permission results and compares the sum with PERMISSION_GRANTED (0).
        // Granted plus denied is 0 + (-1) = -1, which is not 0, so a single missing permission is
        // enough to request both again.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
                + ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together under request code 1.
            ActivityCompat.requestPermissions(this, new String[]{permission.ACCESS_FINE_LOCATION, permission.READ_PHONE_STATE}, 1);
        } else {
            centrarUbicacionGps();
        }
    }

    /**
     * Result of the request made under code 1: once both are granted the Gps client starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            centrarUbicacionGps();
        }
    }

    /**
     *  Se verifica si el gps está disponible
     */
    private void centrarUbicacionGps() {
        // Repeats the permission check because this method is also reached from onActivityResult
        // and from the location listener, not only after verificarPermisosGps. The Gps client is
        // created once; later calls ask it for the last location instead of creating another.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION)
                + ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.ACCESS_FINE_LOCATION, permission.READ_PHONE_STATE}, 1);
        } else {
            if (gps == null) {
                gps = new Gps(getApplicationContext(), locationListener);
            } else {
                gps.getLastLocation();
            }
        }
    }


    /**
     * Se procesa el resultado de la solicitud de activación del gps
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, which is the code used for the resolution started in
        // onGpsDisableNewApi.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Toast.makeText(this, "GPS activado", Toast.LENGTH_LONG).show();
                        // Location was just enabled. With gps already set, this call asks for the
                        // last location.
                        centrarUbicacionGps();
                        break;
                    case Activity.RESULT_CANCELED:
                        // On cancel, the existing Gps is dropped so centrarUbicacionGps builds a
                        // new one with the same listener, instead of calling getLastLocation on
                        // the old instance.
                        gps = null;
                        centrarUbicacionGps();
                        break;
                }
                break;
        }
    }

    /**
     * Wrong-credentials path. The retry dialog only closes itself, leaving the user on the login
     * form to edit the fields.
     */
    @Override
    public void mensajeErrorContrasena(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarProgressDialog();
                dialogRezice = dialogMensajeErrorContrasena(mensaje);
                dialogRezice.show();
            }
        });
    }

    /**
     * Only hides the progress dialog when a response is present. A null response changes nothing.
     */
    @Override
    public void respuestaValidarImei(ResponseApi responseApi) {
        if (responseApi != null) {
            ocultarProgressDialog();
        }
    }

    /**
     * Se cierra el dispositivo logueado en otro aparato móvil
     * @param mensaje
     * @param datos
     */
    @Override
    public void cerrarSesion(final String mensaje, final String datos) {
        // datos is the raw login JSON. It is passed on so that the close-session dialog can read
        // the vehicle, city, company and user ids from its "usuario" object.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarProgressDialog();
                dialogRezice = dialogCerrarSesionDispositivo(mensaje, datos);
                dialogRezice.show();
            }
        });
    }

    /**
     * Same flow as cerrarSesion, but for a vehicle picked from the list. The chosen Usuario is
     * passed along instead of raw JSON.
     */
    @Override
    public void cerrarSesionListaVehiculo(final String mensaje, final Usuario usuario) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarProgressDialog();
                dialogRezice = dialogCerrarSesionListaVehiculo(mensaje, usuario);
                dialogRezice.show();
            }
        });
    }

    /**
     * A null message is ignored, so no dialog appears and the progress dialog stays. Otherwise it
     * shows a confirmation whose accept button parses datos and completes the login.
     */
    @Override
    public void mensajeRespuesta(final String mensaje, final String datos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mensaje != null) {
                    ocultarProgressDialog();
                    dialogRezice = dialogMensajeConfirmacion(mensaje, datos);
                    dialogRezice.show();
                }
            }
        });
    }



    /**
     * List-based version of mensajeRespuesta. The confirmation dialog completes the login from the
     * selected Usuario instead of parsing JSON.
     */
    @Override
    public void mensajeRespuestaCierreListaVehiculos(final String mensaje, final Usuario usuario) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mensaje != null) {
                    ocultarProgressDialog();
                    dialogRezice = dialogMensajeConfirmacionCierreListaVehiculo(mensaje, usuario);
                    dialogRezice.show();
                }
            }
        });
    }

    /**
     * The null check runs before posting to the UI thread, so a null message posts nothing.
     */
    @Override
    public void mensajeDeuda(final String mensaje) {
        if (mensaje != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ocultarProgressDialog();
                    dialogRezice = dialogMensajeDeuda(mensaje);
                    dialogRezice.show();
                }
            });
        }
    }

    /**
     * Requires both mensaje and datos. It logs in straight away, without a confirmation dialog,
     * and unlike the confirmation path it sends no metadata.
     */
    @Override
    public void logueoExitoso(final String mensaje, final String datos) {
        if (mensaje != null && datos != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(datos);
                        Usuario usuario = new Usuario();
                        Preferencia preferencia = new Preferencia();
                        // Every field is read from the "usuario" object. If any key is missing or
                        // has the wrong type, getInt or getString throws JSONException, which is
                        // caught below: nothing is saved and the screen does not change.
                        String nodo = "";
                        if (object.has("usuario"))
                            nodo = "usuario";

                        usuario.setBloqueado(object.getJSONObject(nodo).getInt("bloqueado"));
                        usuario.setId_rol_usuario(object.getJSONObject(nodo).getInt("id_rol_usuario"));
                        usuario.setRol(object.getJSONObject(nodo).getInt("rol"));
                        usuario.setIdEquipo(object.getJSONObject(nodo).getInt("idEquipo"));
                        usuario.setTipoVehiculo(object.getJSONObject(nodo).getInt("tipoVehiculo"));
                        usuario.setIdCiudad(object.getJSONObject(nodo).getInt("idCiudad"));
                        usuario.setIdEmpresa(object.getJSONObject(nodo).getInt("idEmpresa"));
                        usuario.setAnioVehiculo(object.getJSONObject(nodo).getInt("anioVehiculo"));
                        usuario.setUnidadVehiculo(object.getJSONObject(nodo).getInt("unidadVehiculo"));
                        usuario.setIdVehiculo(object.getJSONObject(nodo).getInt("idVehiculo"));
                        usuario.setHabilitado_ktaxidriver(object.getJSONObject(nodo).getInt("habilitado_ktaxidriver"));
                        usuario.setIdUsuario(object.getJSONObject(nodo).getInt("idUsuario"));
                        usuario.setMensaje_bloqueo_driver(object.getJSONObject(nodo).getString("mensaje_bloqueo_driver"));
                        usuario.setUsuario(object.getJSONObject(nodo).getString("usuario"));
                        usuario.setImagenConductor(object.getJSONObject(nodo).getString("imagenConductor"));
                        usuario.setNombres(object.getJSONObject(nodo).getString("nombres"));
                        usuario.setApellidos(object.getJSONObject(nodo).getString("apellidos"));
                        usuario.setCorreo(object.getJSONObject(nodo).getString("correo"));
                        usuario.setCelular(object.getJSONObject(nodo).getString("celular"));
                        usuario.setCedula(object.getJSONObject(nodo).getString("cedula"));
                        usuario.setEmpresa(object.getJSONObject(nodo).getString("empresa"));
                        usuario.setPlacaVehiculo(object.getJSONObject(nodo).getString("placaVehiculo"));
                        usuario.setRegMunVehiculo(object.getJSONObject(nodo).getString("regMunVehiculo"));
                        usuario.setMarcaVehiculo(object.getJSONObject(nodo).getString("marcaVehiculo"));
                        usuario.setModeloVehiculo(object.getJSONObject(nodo).getString("modeloVehiculo"));
                        usuario.setCiudad(object.getJSONObject(nodo).getString("ciudad"));
                        preferencia.setEstadoLogin(true);

                        // User data and then the logged-in flag are both saved before
                        // startActivity.
                        guardarDatosUsuario(usuario);
                        guardarEstadoLogin(preferencia, getApplicationContext());
                        startActivity(new Intent(Login.this, MainActivity.class));
                        // finish removes Login from the back stack, so pressing back in
                        // MainActivity does not return to this screen.
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Se guardan los datos del vehiculo seleccionado y se inicia la actividad principal
     * @param mensaje
     * @param usuario
     */
    @Override
    public void logueoExitosoListaVehiculo(final String mensaje, final Usuario usuario) {
        // Copies every field of the selected Usuario, one by one, into a new object, and that copy
        // is what gets saved. This also closes the recovery dialog if one was opened.
        if (mensaje != null && usuario != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ocultarProgressDialog();
                    Usuario usuarioI = new Usuario();
                    Preferencia preferencia = new Preferencia();
                    preferencia.setEstadoLogin(true);
                    // Here the logged-in flag is saved before the user data, the reverse of
                    // logueoExitoso.
                    guardarEstadoLogin(preferencia, getApplicationContext());

                    usuarioI.setBloqueado(usuario.getBloqueado());
                    usuarioI.setId_rol_usuario(usuario.getId_rol_usuario());
                    usuarioI.setRol(usuario.getRol());
                    usuarioI.setIdEquipo(usuario.getIdEquipo());
                    usuarioI.setTipoVehiculo(usuario.getTipoVehiculo());
                    usuarioI.setIdCiudad(usuario.getIdCiudad());
                    usuarioI.setIdEmpresa(usuario.getIdEmpresa());
                    usuarioI.setAnioVehiculo(usuario.getAnioVehiculo());
                    usuarioI.setUnidadVehiculo(usuario.getUnidadVehiculo());
                    usuarioI.setIdVehiculo(usuario.getIdVehiculo());
                    usuarioI.setHabilitado_ktaxidriver(usuario.getHabilitado_ktaxidriver());
                    usuarioI.setIdUsuario(usuario.getIdUsuario());
                    usuarioI.setMensaje_bloqueo_driver(usuario.getMensaje_bloqueo_driver());
                    usuarioI.setUsuario(usuario.getUsuario());
                    usuarioI.setImagenConductor(usuario.getImagenConductor());
                    usuarioI.setNombres(usuario.getNombres());
                    usuarioI.setApellidos(usuario.getApellidos());
                    usuarioI.setCorreo(usuario.getCorreo());
                    usuarioI.setCelular(usuario.getCelular());
                    usuarioI.setCedula(usuario.getCedula());
                    usuarioI.setEmpresa(usuario.getEmpresa());
                    usuarioI.setPlacaVehiculo(usuario.getPlacaVehiculo());
                    usuarioI.setRegMunVehiculo(usuario.getRegMunVehiculo());
                    usuarioI.setMarcaVehiculo(usuario.getMarcaVehiculo());
                    usuarioI.setModeloVehiculo(usuario.getModeloVehiculo());
                    usuarioI.setCiudad(usuario.getCiudad());

                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    guardarDatosUsuario(usuarioI);
                    startActivity(new Intent(Login.this, MainActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * Se abre un dialogo con la lista de vehiculos a los que perteneces
     * @param listaUsuario
     * @param datos
     * @return
     */
    public AlertDialog dialogListVehiculos(List<Usuario> listaUsuario, final String datos) {
        // Cancelable, unlike the other result dialogs. datos is the raw response; it is forwarded
        // unchanged to logueoPorVehiculo together with the ids of the tapped row.
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        builder.setCancelable(true);
        final View view = getLayoutInflater().inflate(R.layout.dialog_lista_vehiculos, null);

        Button btnCancelar = view.findViewById(R.id.btn_cancelar);
        RecyclerView recyclerVehiculo = view.findViewById(R.id.recycler_vehiculo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL
                , false);
        // Vertical, non-reversed layout with nested scrolling off, so the list scrolls on its own
        // inside the dialog.
        recyclerVehiculo.setNestedScrollingEnabled(false);
        recyclerVehiculo.setLayoutManager(linearLayoutManager);
        adaptadorListaVehiculo = new AdaptadorListaVehiculo(getApplicationContext(), listaUsuario, new AdaptadorListaVehiculo.OnClicklistener() {
            @Override
            public void onClic(Usuario vehiculo, int position) {
                // Tapping a row closes the list, which seleccionDispositivo stored in
                // dialogRezice, then asks the service to log in with that row's vehicle, city,
                // company and user ids.
                dialogRezice.dismiss();
                mostrarProgressDialog(Login.this, "Procesando. Espere por favor...");
                conexionServer.logueoPorVehiculo(vehiculo.getIdVehiculo(), vehiculo.getIdCiudad(), vehiculo.getIdEmpresa(), vehiculo.getIdUsuario(), datos, vehiculo);
            }
        });
        recyclerVehiculo.setAdapter(adaptadorListaVehiculo);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Informational result. Its accept button only closes the dialog.
     */
    @Override
    public void dispositivoRegistrado(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarProgressDialog();
                dialogRezice = dialogMensajeDispositivoActivado(mensaje);
                dialogRezice.show();
            }
        });
    }

    /**
     * Turns the "usuarios" array into a list with one Usuario per entry and shows it for
     * selection. If datos is null or has no "usuarios", nothing happens. An empty array shows an
     * empty list. One malformed entry throws, which cancels the whole list and no dialog appears.
     */
    @Override
    public void seleccionDispositivo(final String datos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (datos != null) {
                        JSONObject object = new JSONObject(datos);
                        JSONObject auxObject;
                        if (object.has("usuarios")) {
                            JSONArray array = object.getJSONArray("usuarios");
                            Usuario usuario;
                            List<Usuario> listaDispositivo = new ArrayList<>();
                            // Example: {"usuarios":[{...},{...}]} produces two Usuario objects and
                            // so two rows, in array order.
                            for (int i = 0; i < array.length(); i++) {
                                auxObject = array.getJSONObject(i);
                                usuario = new Usuario();

                                usuario.setBloqueado(auxObject.getInt("bloqueado"));
                                usuario.setId_rol_usuario(auxObject.getInt("id_rol_usuario"));
                                usuario.setRol(auxObject.getInt("rol"));
                                usuario.setIdEquipo(auxObject.getInt("idEquipo"));
                                usuario.setTipoVehiculo(auxObject.getInt("tipoVehiculo"));
                                usuario.setIdCiudad(auxObject.getInt("idCiudad"));
                                usuario.setIdEmpresa(auxObject.getInt("idEmpresa"));
                                usuario.setAnioVehiculo(auxObject.getInt("anioVehiculo"));
                                usuario.setUnidadVehiculo(auxObject.getInt("unidadVehiculo"));
                                usuario.setIdVehiculo(auxObject.getInt("idVehiculo"));
                                usuario.setHabilitado_ktaxidriver(auxObject.getInt("habilitado_ktaxidriver"));
                                usuario.setIdUsuario(auxObject.getInt("idUsuario"));
                                usuario.setMensaje_bloqueo_driver(auxObject.getString("mensaje_bloqueo_driver"));
                                usuario.setUsuario(auxObject.getString("usuario"));
                                usuario.setImagenConductor(auxObject.getString("imagenConductor"));
                                usuario.setNombres(auxObject.getString("nombres"));
                                usuario.setApellidos(auxObject.getString("apellidos"));
                                usuario.setCorreo(auxObject.getString("correo"));
                                usuario.setCelular(auxObject.getString("celular"));
                                usuario.setCedula(auxObject.getString("cedula"));
                                usuario.setEmpresa(auxObject.getString("empresa"));
                                usuario.setPlacaVehiculo(auxObject.getString("placaVehiculo"));
                                usuario.setRegMunVehiculo(auxObject.getString("regMunVehiculo"));
                                usuario.setMarcaVehiculo(auxObject.getString("marcaVehiculo"));
                                usuario.setModeloVehiculo(auxObject.getString("modeloVehiculo"));
                                usuario.setCiudad(auxObject.getString("ciudad"));
                                listaDispositivo.add(usuario);
                            }
                            ocultarProgressDialog();
                            dialogRezice = dialogListVehiculos(listaDispositivo, datos);
                            dialogRezice.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * auxIdUsuario is kept by the dialog so that its accept button can send it to IMEI validation.
     */
    @Override
    public void mensajeActivacionDispositivo(final int auxIdUsuario, final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocultarProgressDialog();
                dialogRezice = dialogMensajeActivarDispositivo(auxIdUsuario, mensaje);
                dialogRezice.show();
            }
        });
    }

    /**
     * Se abre un dialogo para reintentar ingresar el usuario y contraseña
     * @param mensaje
     * @return
     */
    public AlertDialog dialogMensajeErrorContrasena(String mensaje) {
        // Not cancelable. The retry button only dismisses it through dialogRezice.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_error_contrasena, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnReintentar = view.findViewById(R.id.btn_reitentar);

        txtMensaje.setText(mensaje);

        btnReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Informational dialog after device registration. Accept only closes it.
     */
    public AlertDialog dialogMensajeDispositivoActivado(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_dispositivo_activado, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);

        txtMensaje.setText(mensaje);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Accept sends the user id, the IMEI, device brand, model, OS and app versions, and the stored
     * coordinates to IMEI validation. The coordinates are 0.0 if no fix has arrived yet.
     */
    public AlertDialog dialogMensajeActivarDispositivo(final int auxIdUsuario, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_activacion_dispositivo, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);

        txtMensaje.setText(mensaje);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
                // The progress dialog is hidden in respuestaValidarImei when a response arrives.
                mostrarProgressDialog(Login.this, "Activando dispositivo, por favor espere...");
                presenterValidarImei.validarImei(auxIdUsuario, obtenerIMEI(getApplicationContext()), obtenerMarca(), obtenerModelo(), obtenerVersionSo(), obtenerVersion(getApplicationContext()), lt_gps, lg_gps);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Reuses the activation layout, with the cerrar_sesion string added after the message. Accept
     * reads the ids and nombres from dato's "usuario" object.
     */
    public AlertDialog dialogCerrarSesionDispositivo(String mensaje, final String dato) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_activacion_dispositivo, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);

        txtMensaje.setText(mensaje + " " + getString(R.string.cerrar_sesion));

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarProgressDialog(Login.this, "Cerrando sesión. Espere por favor...");
                try {
                    JSONObject object = new JSONObject(dato);
                    // The close request is sent only when dato contains a "usuario" object. The
                    // dialog is dismissed either way; without a request the progress dialog is
                    // hidden, and a parse error is only logged.
                    if (object.has("usuario")) {
                        conexionServer.cerrarSesionDispositivo(dato, object.getJSONObject("usuario").getInt("idVehiculo"),
                                object.getJSONObject("usuario").getInt("idCiudad"),
                                object.getJSONObject("usuario").getInt("idEmpresa"),
                                object.getJSONObject("usuario").getInt("idUsuario"), object.getJSONObject("usuario").getString("nombres"));
                    } else {
                        ocultarProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ocultarProgressDialog();
                }
                dialogRezice.dismiss();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * List version of the close-session dialog. It hands the selected Usuario directly to the
     * service, with no JSON parsing.
     */
    public AlertDialog dialogCerrarSesionListaVehiculo(String mensaje, final Usuario usuario) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_activacion_dispositivo, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);
        Button btnCancelar = view.findViewById(R.id.btn_cancelar);

        txtMensaje.setText(mensaje + " " + getString(R.string.cerrar_sesion));

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarProgressDialog(Login.this, "Cerrando sesión. Espere por favor...");
                conexionServer.cerrarSesionListaDispositivo(usuario);
                dialogRezice.dismiss();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Accept parses and saves the user in the same way as logueoExitoso. It then sends metadata
     * and opens MainActivity. On a parse failure, as in logueoExitoso, the dialog closes and Login
     * stays.
     */
    public AlertDialog dialogMensajeConfirmacion(String mensaje, final String datos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_confirmacion, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);

        txtMensaje.setText(mensaje);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject object = new JSONObject(datos);
                    Usuario usuario = new Usuario();
                    Preferencia preferencia = new Preferencia();
                    String nodo = "";
                    if (object.has("usuario"))
                        nodo = "usuario";

                    usuario.setBloqueado(object.getJSONObject(nodo).getInt("bloqueado"));
                    usuario.setId_rol_usuario(object.getJSONObject(nodo).getInt("id_rol_usuario"));
                    usuario.setRol(object.getJSONObject(nodo).getInt("rol"));
                    usuario.setIdEquipo(object.getJSONObject(nodo).getInt("idEquipo"));
                    usuario.setTipoVehiculo(object.getJSONObject(nodo).getInt("tipoVehiculo"));
                    usuario.setIdCiudad(object.getJSONObject(nodo).getInt("idCiudad"));
                    usuario.setIdEmpresa(object.getJSONObject(nodo).getInt("idEmpresa"));
                    usuario.setAnioVehiculo(object.getJSONObject(nodo).getInt("anioVehiculo"));
                    usuario.setUnidadVehiculo(object.getJSONObject(nodo).getInt("unidadVehiculo"));
                    usuario.setIdVehiculo(object.getJSONObject(nodo).getInt("idVehiculo"));
                    usuario.setHabilitado_ktaxidriver(object.getJSONObject(nodo).getInt("habilitado_ktaxidriver"));
                    usuario.setIdUsuario(object.getJSONObject(nodo).getInt("idUsuario"));
                    usuario.setMensaje_bloqueo_driver(object.getJSONObject(nodo).getString("mensaje_bloqueo_driver"));
                    usuario.setUsuario(object.getJSONObject(nodo).getString("usuario"));
                    usuario.setImagenConductor(object.getJSONObject(nodo).getString("imagenConductor"));
                    usuario.setNombres(object.getJSONObject(nodo).getString("nombres"));
                    usuario.setApellidos(object.getJSONObject(nodo).getString("apellidos"));
                    usuario.setCorreo(object.getJSONObject(nodo).getString("correo"));
                    usuario.setCelular(object.getJSONObject(nodo).getString("celular"));
                    usuario.setCedula(object.getJSONObject(nodo).getString("cedula"));
                    usuario.setEmpresa(object.getJSONObject(nodo).getString("empresa"));
                    usuario.setPlacaVehiculo(object.getJSONObject(nodo).getString("placaVehiculo"));
                    usuario.setRegMunVehiculo(object.getJSONObject(nodo).getString("regMunVehiculo"));
                    usuario.setMarcaVehiculo(object.getJSONObject(nodo).getString("marcaVehiculo"));
                    usuario.setModeloVehiculo(object.getJSONObject(nodo).getString("modeloVehiculo"));
                    usuario.setCiudad(object.getJSONObject(nodo).getString("ciudad"));
                    preferencia.setEstadoLogin(true);
                    guardarDatosUsuario(usuario);
                    guardarEstadoLogin(preferencia, getApplicationContext());
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialogRezice.dismiss();
                    return;
                }
                // The user id is read back from the stored user data through obtenerDatosUsuario,
                // not from the object parsed just above.
                presenterMetadata.enviarMetaData(1, obtenerVersion(getApplicationContext()), obtenerVersionSo(), obtenerMarca(), obtenerModelo(), obtenerDatosUsuario(getApplicationContext()).getIdUsuario());
                dialogRezice.dismiss();
                startActivity(new Intent(Login.this, MainActivity.class));
                finish();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Accept copies the selected Usuario field by field, saves the copy and the logged-in flag,
     * sends metadata, and then opens MainActivity.
     */
    public AlertDialog dialogMensajeConfirmacionCierreListaVehiculo(String mensaje, final Usuario usuario) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_confirmacion, null);

        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);

        txtMensaje.setText(mensaje);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Usuario usuarioI = new Usuario();
                Preferencia preferencia = new Preferencia();

                usuarioI.setBloqueado(usuario.getBloqueado());
                usuarioI.setId_rol_usuario(usuario.getId_rol_usuario());
                usuarioI.setRol(usuario.getRol());
                usuarioI.setIdEquipo(usuario.getIdEquipo());
                usuarioI.setTipoVehiculo(usuario.getTipoVehiculo());
                usuarioI.setIdCiudad(usuario.getIdCiudad());
                usuarioI.setIdEmpresa(usuario.getIdEmpresa());
                usuarioI.setAnioVehiculo(usuario.getAnioVehiculo());
                usuarioI.setUnidadVehiculo(usuario.getUnidadVehiculo());
                usuarioI.setIdVehiculo(usuario.getIdVehiculo());
                usuarioI.setHabilitado_ktaxidriver(usuario.getHabilitado_ktaxidriver());
                usuarioI.setIdUsuario(usuario.getIdUsuario());
                usuarioI.setMensaje_bloqueo_driver(usuario.getMensaje_bloqueo_driver());
                usuarioI.setUsuario(usuario.getUsuario());
                usuarioI.setImagenConductor(usuario.getImagenConductor());
                usuarioI.setNombres(usuario.getNombres());
                usuarioI.setApellidos(usuario.getApellidos());
                usuarioI.setCorreo(usuario.getCorreo());
                usuarioI.setCelular(usuario.getCelular());
                usuarioI.setCedula(usuario.getCedula());
                usuarioI.setEmpresa(usuario.getEmpresa());
                usuarioI.setPlacaVehiculo(usuario.getPlacaVehiculo());
                usuarioI.setRegMunVehiculo(usuario.getRegMunVehiculo());
                usuarioI.setMarcaVehiculo(usuario.getMarcaVehiculo());
                usuarioI.setModeloVehiculo(usuario.getModeloVehiculo());
                usuarioI.setCiudad(usuario.getCiudad());

                preferencia.setEstadoLogin(true);
                guardarDatosUsuario(usuarioI);
                guardarEstadoLogin(preferencia, getApplicationContext());
                presenterMetadata.enviarMetaData(1, obtenerVersion(getApplicationContext()), obtenerVersionSo(), obtenerMarca(), obtenerModelo(), obtenerDatosUsuario(getApplicationContext()).getIdUsuario());
                dialogRezice.dismiss();
                startActivity(new Intent(Login.this, MainActivity.class));
                finish();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Not cancelable. Accept only closes it, so the user stays on the login screen.
     */
    public AlertDialog dialogMensajeDeuda(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        final View view = getLayoutInflater().inflate(R.layout.dialog_mensaje_deuda, null);
        TextView txtMensaje = view.findViewById(R.id.txt_mensaje);
        Button btnAceptar = view.findViewById(R.id.btn_aceptar);
        txtMensaje.setText(mensaje);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogRezice.dismiss();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void conectadoServ() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Shows a snackbar only when there is no connection; when connected it does nothing.
     */
    @Override
    public void checkConnection() {
        showSnack(ConnectivityReceiver.isConnected());
    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar visible until it is dismissed or replaced. Its text
     * view is found through the material library's snackbar_text id so it can be coloured.
     */
    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Snackbar snackbar = Snackbar.make(mainContent, "Se ha perdido la conexión", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.GREEN);
            snackbar.show();
        }
    }


    /**
     * When the connection is lost, this shows a persistent snackbar. When it comes back, it shows
     * a short notice and relaunches this screen.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            Snackbar snackbar = Snackbar.make(mainContent, "Se ha perdido la conexión", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.GREEN);
            snackbar.show();
        } else {
            Snackbar snackbar = Snackbar.make(mainContent, "Se ha establecido la conexión", Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();

            Intent intent = new Intent(getApplicationContext(), Login.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so the running Login is
            // destroyed and a fresh instance starts and binds the service again.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Registers this activity with the application singleton on every resume, so connectivity
     * changes reach onNetworkConnectionChanged while the screen is active.
     */
    @Override
    public void onResume() {
        super.onResume();
        verf = false;
        LojagasAplicacion.getInstance().setConnectivityListener(this);
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(Servicio.ACCION_INICIADO), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sets verf so the code can tell that the activity has left the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        verf = true;
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Both branches do the same thing: hide the progress dialog, close the recovery dialog and
     * show the server's message in a non-cancelable notice. Only estado 1 goes through the first
     * branch. A null response changes nothing.
     */
    @Override
    public void respuestaRecuperarClave(ResponseApi responseApi) {
        if (responseApi != null) {
            if (responseApi.getEstado() == 1) {
                ocultarProgressDialog();
                if (alertDialog != null)
                    alertDialog.dismiss();
                AlertDialog.Builder alerta = new AlertDialog.Builder(Login.this);
                alerta.setTitle("Aviso")
                        .setMessage(responseApi.getMensaje())
                        .setCancelable(false)
                        .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                ocultarProgressDialog();
                if (alertDialog != null)
                    alertDialog.dismiss();
                AlertDialog.Builder alerta = new AlertDialog.Builder(Login.this);
                alerta.setTitle("Aviso")
                        .setMessage(responseApi.getMensaje())
                        .setCancelable(false)
                        .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void enviarMetaData(ResponseApi responseApi) {
    }

    /**
     * Conexión con el servicio local
     */
    ServiceConnection mConnection = new ServiceConnection() {
        // The cast to Servicio.LocalBinder works only for a binder from the in-process service.
        // Registering under "Login" lets the service send its results to this activity.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Servicio.LocalBinder binder = (Servicio.LocalBinder) service;
            conexionServer = binder.getService();
            conexionServer.registrarUsuario(Login.this, "Login");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Receptor de Broadcast del servicio
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Any broadcast delivered here binds the service again, using the same mConnection.
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            Intent in = new Intent(Login.this, Servicio.class);
            bindService(in, mConnection, Context.BIND_AUTO_CREATE);
        }
    };

}
