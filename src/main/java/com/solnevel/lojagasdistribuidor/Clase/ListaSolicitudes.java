/*
 * Runs the driver screen for delivery requests: new requests (state 1) and queued pending ones
 * (state 3) are read from the stored list through obtenerSolicitud, changed, and written back
 * through guardarSolicitud, then both RecyclerViews are rebuilt by cargarListasSolicitudes. The
 * activity starts and binds Servicio and registers itself there. Service callbacks then arrive,
 * are moved onto the UI thread and change request states. Offering a time chains the new delivery
 * after tiempoEntregaUltimaSolicitud, sends it through the service and starts a 35 s countdown.
 * The client's answer (aceptoTiempo or noAceptoTiempo) or the timeout then settles the request as
 * state 2, 3 or 4. The pending counter and the driver-busy flag kept through preferencia decide
 * which of those states an accepted request gets.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.solnevel.lojagasdistribuidor.Adaptador.AdaptadorListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Adaptador.AdaptadorListaSolicitudesPendientes;
import com.solnevel.lojagasdistribuidor.Modelo.DetalleProducto;
import com.solnevel.lojagasdistribuidor.Modelo.Pedido;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Presenter.PresenterDetalleProducto;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionDetalleProducto;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.ConnectivityReceiver;
import com.solnevel.lojagasdistribuidor.Util.Funciones;
import com.solnevel.lojagasdistribuidor.Util.LojagasAplicacion;
import com.solnevel.lojagasdistribuidor.Util.ReproducirTextAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends Funciones, so obtenerSolicitud, guardarSolicitud, obtenerFechaActual, the date helpers,
 * the progress dialogs and the wakelock field used below are all inherited. The three interfaces
 * let Servicio, the connectivity receiver and PresenterDetalleProducto call back into this
 * activity.
 */
public class ListaSolicitudes extends Funciones implements OnComunicacionListaSolicitudes, ConnectivityReceiver.ConnectivityReceiverListener , OnComunicacionDetalleProducto{
    /**
     * Rebuilt from scratch on every cargarListasSolicitudes call, and only when the stored list is
     * non-null. Callbacks that call actualizarSolicitudCancelada or actualizarSolicitudAceptada on
     * it rely on a load having built it first.
     */
    private AdaptadorListaSolicitudes adaptadorListaSolicitudes;
    private AdaptadorListaSolicitudesPendientes adaptadorListaSolicitudesPendientes;
    /**
     * Only used for accepted requests whose id_aplicativo is 27; its answer comes back through
     * respuestaProducto.
     */
    private PresenterDetalleProducto presenterDetalleProducto;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.main_content)
    CoordinatorLayout mainContent;

    @BindView(R.id.txt_version)
    TextView txtVersion;

    @BindView(R.id.cont_solicitudes)
    LinearLayout contSolicitudes;

    @BindView(R.id.cont_solicitudes_pendientes)
    LinearLayout contSolicitudesPendientes;

    @BindView(R.id.recycler_solicitud)
    RecyclerView recyclerSolicitud;

    @BindView(R.id.recycler_solicitud_pendientes)
    RecyclerView recyclerSolicitudPendientes;

    @BindView(R.id.txt_mensaje)
    TextView txtMensaje;

    /**
     * Created once in onCreate and used by every vibrate-and-speak announcement in this class.
     */
    private ReproducirTextAudio reproducirTextAudio;
    /**
     * countDownTimer always points to the countdown started last by cronometro, and the answer
     * callbacks cancel that one only. countDownTimerBorrarSolicitud is only ever cancelled here,
     * each time a time is offered.
     */
    private CountDownTimer countDownTimer,countDownTimerBorrarSolicitud;
    /**
     * tiempoEntregaUltimaSolicitud is the end time a new offer is chained after, set in
     * cargarListasSolicitudes. tiempoEntregaAnterior is the delivery time computed for the latest
     * offer. solicitudAceptada later copies it into whichever request the client accepts. tiempo1
     * holds the value last shown in the increase-time dialog.
     */
    private String tiempoEntregaAnterior = null,tiempoEntregaUltimaSolicitud = null, tiempo1;
    /**
     * mBound is true from onServiceConnected until disconnection or the unbind in onDestroy.
     * valortiempo1 gates the accept button of the increase-time dialog.
     */
    private boolean mBound,  valortiempo1;
    /**
     * dialogRezice holds whichever dialog was assigned last. The dialogs' own buttons dismiss
     * through this field, so assigning another dialog first changes what those buttons close.
     */
    private AlertDialog alertDialog, dialogRezice;
    /**
     * Both lists are replaced on every load: solicitudNueva gets the state-1 entries and
     * solicitudPendiente the state-3 entries, in stored order.
     */
    private List<Solicitud> solicitudPendiente,solicitudNueva;
    /**
     * A single holder reused for every value written through guardarNumeroSolicitudesPendientes
     * and guardarEstadoActividadConductor.
     */
    private Preferencia preferencia;
    /**
     * A separate Funciones instance, used only in dialogConfirmacionCallCenter and
     * respuestaProducto. Everywhere else the inherited methods of this activity are called.
     */
    private Funciones funciones;
    private Servicio conexionServer;
    /**
     * tiempoEnvio is the interval between tiempoEntregaAnterior and the current time, as returned
     * by diferenciaEntreFechas. It is sent with each offer and stored as tiempoAceptado on
     * acceptance.
     */
    private int tiempoEnvio,userNameActiva;
    /**
     * Defaults to false, set false in onResume and true in onPause; onCreate binds to the service
     * only while it is false.
     */
    private boolean verf;
    /**
     * The id of the request a time was last offered for, used to find the entry that gets
     * setPostulacion(true).
     */
    private int idSolicitudActiva;

    /**
     * The service's binder is cast to Servicio.LocalBinder, and the activity registers itself
     * under the key "ListaSolicitudes" so service events reach the OnComunicacionListaSolicitudes
     * methods. conexionServer stays null until this runs, so the click handlers that call it
     * depend on the bind having completed.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            Servicio.LocalBinder binder = (Servicio.LocalBinder) service;
            conexionServer = binder.getService();
            conexionServer.registrarUsuario(ListaSolicitudes.this, "ListaSolicitudes");
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Registered in onResume for Servicio.ACCION_INICIADO and removed in onPause. Each broadcast
     * binds again, so a restarted service gets this activity registered as its listener once more.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
            Intent mIntent = new Intent(ListaSolicitudes.this, Servicio.class);
            bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * Order matters here: views must be bound before the flags, recyclers and text are used. The
     * service is started before binding, the lists are loaded before the dialog and bind steps
     * that rely on them, and the bind runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_solicitudes);
        ButterKnife.bind(this);
        // Starting the service, and not only binding it, keeps it running after this activity
        // unbinds in onDestroy.
        startService(new Intent(this, Servicio.class));
        //Permite que la pantalla siempre quede encendida y ademas cargar la activity por encima de la pantalla de bloqueo
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        //Mantiene el procesador activo
        PowerManager pm = (PowerManager) getSystemService(this.POWER_SERVICE);
        // The partial wakelock keeps the CPU running so requests and timers keep working with the
        // screen off. Acquire and release are split across onCreate, onPause, onSaveInstanceState
        // and onDestroy; it is not reference counted, so one release frees it however often it was
        // acquired.
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "INFO");
        // Non-reference-counted mode means the release in onSaveInstanceState after the acquire in
        // onPause leaves the lock off, whatever the number of earlier acquires.
        wakelock.setReferenceCounted(false);
        wakelock.acquire();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        //Configuracion del toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        funciones = new Funciones();
        preferencia = new Preferencia();
        reproducirTextAudio = new ReproducirTextAudio(this);
        presenterDetalleProducto = new PresenterDetalleProducto(this);

        // When the activity is opened with solicitudCentral true, idSolicitud 0 and an
        // idSolicitudCc extra, the confirmation dialog is shown at once. Any other combination of
        // extras shows nothing.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("solicitudCentral")) {
                if (dialogRezice != null) {
                    dialogRezice.dismiss();
                }
                if (getIntent().getExtras().getInt("idSolicitud") == 0) {
                    if(getIntent().getExtras().get("idSolicitudCc") != null) {
                        // The dialog is built before the service bind below completes. Its accept
                        // button calls conexionServer, so it relies on onServiceConnected having
                        // run by the time the driver taps it.
                        dialogRezice = dialogConfirmacionCallCenter("Se le asignado una solicitud desde la central", getIntent().getExtras().getInt("idSolicitud"), getIntent().getExtras().getString("idSolicitudCc"), getIntent().getExtras().getInt("tiempo"));
                        dialogRezice.show();
                    }
                }
            }
        }

        //Obtiene la version de la aplicacion
        txtVersion.setText("V. " + obtenerVersion(getApplicationContext()));
        // Each RecyclerView gets its own LinearLayoutManager, because one layout manager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerSolicitud.setNestedScrollingEnabled(false);
        recyclerSolicitud.setLayoutManager(layoutManager);


        LinearLayoutManager layoutManager1 = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerSolicitudPendientes.setNestedScrollingEnabled(false);
        recyclerSolicitudPendientes.setLayoutManager(layoutManager1);
        // The first load fills both adapters and sets tiempoEntregaUltimaSolicitud before any
        // offer can be made.
        cargarListasSolicitudes();

        // On a fresh instance verf is still false, because onResume has not run yet, so the bind
        // always happens on creation.
        if (!verf) {
            if (mConnection != null) {
                Intent mIntent = new Intent(this, Servicio.class);
                this.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Called by the service, possibly off the main thread, so the dialog work is posted to the UI
     * thread. A null message shows nothing and leaves any waiting progress dialog open.
     */
    @Override
    public void mensajeDeuda(String msj, int idSolicitud) {
        if (msj != null) {
            runOnUiThread(new Runnable() {
                public void run() {

                    ocultarProgressDialog();
                    dialogRezice = dialogMensajeDeuda(msj, idSolicitud);
                    dialogRezice.show();
                }
            });

        }
    }

    /**
     * Any cancellation from the client closes the screen whatever the id. The stored list is left
     * untouched here.
     */
    @Override
    public void clienteCanceloPedido(int idSolicitud) {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();

            }
        });
    }

    /**
     * Both strings are ignored; the screen only closes.
     */
    @Override
    public void cerrarSesion(String msj, String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * The client rejected the offered time. Every stored entry with this id becomes state 4 and is
     * saved at each match, the adapter is told, and the running countdown is cancelled so it will
     * not also time out. Unlike borrarSolicitud, this loop does not skip entries with postulacion
     * set and does not stop at the first match.
     */
    @Override
    public void noAceptoTiempo(int idSolicitud) {
        runOnUiThread(new Runnable() {
            public void run() {
                ocultarProgressDialog();

                List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());

                for (int i = 0; i < listaSolicitud.size(); i++) {
                    if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud) {
                        listaSolicitud.get(i).setEstadoSolicitud(4);
                        guardarSolicitud(getApplicationContext(), listaSolicitud);
                        adaptadorListaSolicitudes.actualizarSolicitudCancelada(idSolicitud, listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc());
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                }
                cargarListasSolicitudes();
            }
        });

    }

    /**
     * Entries for which a time has already been offered (postulacion true) are skipped, so a
     * pending offer is settled only by the client's answer or the timeout. Only the first eligible
     * match is changed.
     */
    @Override
    public void borrarSolicitud(int idSolicitud) {
        runOnUiThread(new Runnable() {
            public void run() {

                List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());

                for (int i = 0; i < listaSolicitud.size(); i++) {
                    if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud && !listaSolicitud.get(i).isPostulacion()) {
                        listaSolicitud.get(i).setEstadoSolicitud(4);
                        guardarSolicitud(getApplicationContext(), listaSolicitud);
                        adaptadorListaSolicitudes.actualizarSolicitudCancelada(idSolicitud, listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc());
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        break;
                    }
                }
                cargarListasSolicitudes();
            }
        });

    }

    /**
     * The service reports a new request only; the stored list already holds it, so reloading is
     * enough to show it.
     */
    @Override
    public void nuevaSolicitud() {
        runOnUiThread(new Runnable() {
            public void run() {
                cargarListasSolicitudes();
            }
        });

    }

    /**
     * Vibration and speech happen only while logged in. Any dialog on screen is dismissed, and the
     * confirmation dialog opens only for idSolicitud 0. For example, idSolicitud 0 with
     * idSolicitudCc "A1" opens it, while idSolicitud 15 just dismisses the current dialog. Any
     * exception is swallowed, leaving the screen as it was.
     */
    @Override
    public void solicitudAsignadaCallCenter(int idSolicitud, String idSolicitudCc, int tiempo) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                    //Genera vibracion que dura 2 segundos
                    vibrator.vibrate(2000);
                    if (reproducirTextAudio != null) {
                        reproducirTextAudio.speak("Se asignado una solicitud desde la central");
                    }
                }

                    if (dialogRezice != null) {
                        dialogRezice.dismiss();
                    }

                    if (idSolicitud == 0) {
                        dialogRezice = dialogConfirmacionCallCenter("Se asignado una solicitud desde la central", idSolicitud, idSolicitudCc, tiempo);
                        dialogRezice.show();
                    }

                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Builds a non-cancellable dialog. On every tap validation code 3 is sent first. With fewer
     * than 2 pending requests, code 1 follows, the request is committed through
     * solicitudAceptadaAsignada and the screen closes. With 2 or more pending, for example after
     * two queued requests, only code 3 is sent and the dialog stays open.
     */
    public AlertDialog dialogConfirmacionCallCenter(String msj, int idSolicitud, String idSolicitudCc, int tiempo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_mensaje_confirmacion_central, null);
        Button btnAceptar = dialogView.findViewById(R.id.btn_aceptar);
        TextView txtDialogMensaje = dialogView.findViewById(R.id.txt_mensaje);

        txtDialogMensaje.setText(msj);

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                conexionServer.enviarValidacionCallCenter(3);

                //Obtiene el numero de peticiones que tiene
                if (funciones.obtenerNumeroSolicitudesPendientes(getApplicationContext()).getNumeroSolicitudes() < 2) {
                    // solicitudAceptadaAsignada queues the request as pending if the driver is busy;
                    // if free, it becomes the delivery in progress and the driver is marked busy.
                    if (obtenerEstadoActividadConductor(getApplicationContext()).isEstadoActividadConductor()) {
                        // The busy and free branches differ only in this extra announcement. When
                        // the driver is busy, solicitudAceptadaAsignada announces the same
                        // sentence again if it finds the matching entry.
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                            //Genera vibracion que dura 2 segundos
                            vibrator.vibrate(2000);
                            reproducirTextAudio.speak("La solicitud se ha guardado en la lista de pedidos pendientes");
                        }

                        // solicitudAceptadaAsignada counts the request as pending when it queues it
                        dialogRezice.dismiss();
                        // Code 1 is sent before the local commit, so the service is told even if
                        // no stored entry matches idSolicitudCc.
                        conexionServer.enviarValidacionCallCenter(1);
                        solicitudAceptadaAsignada(idSolicitud, idSolicitudCc,tiempo);
                        finish();
                    } else {
                        dialogRezice.dismiss();
                        conexionServer.enviarValidacionCallCenter(1);
                        solicitudAceptadaAsignada(idSolicitud, idSolicitudCc, tiempo);
                        finish();
                    }
                }
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * Builds a non-cancellable dialog for the debt message. Its accept button marks the request
     * state 4 and reloads. The running countdown is cancelled last, so the debt notice also ends
     * any wait for the client's answer.
     */
    public AlertDialog dialogMensajeDeuda(String msj, int idSolicitud) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_mensaje_deuda, null);
        TextView txtDialogMensaje = dialogView.findViewById(R.id.txt_mensaje);
        Button btnAceptar = dialogView.findViewById(R.id.btn_aceptar);

        txtDialogMensaje.setText(msj);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogRezice.dismiss();
                List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                // idMin stays -1 unless an entry matches. With duplicates it keeps the index of
                // the last match, whose idSolicitudCc is then passed to the adapter.
                int idMin = -1;
                if (listaSolicitud == null) {
                    return;
                }

                if (listaSolicitud.size() > 0) {
                    for (int i = 0; i < listaSolicitud.size(); i++) {
                        if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud) {
                            listaSolicitud.get(i).setEstadoSolicitud(4);
                            idMin = i;
                        }
                    }
                    // Saving is skipped for an empty list. For a non-empty list the save happens
                    // even when nothing matched.
                    guardarSolicitud(getApplicationContext(), listaSolicitud);
                }

                // If no id matched, or the list is empty, only the reload below runs.
                if (idMin >= 0) {
                    adaptadorListaSolicitudes.actualizarSolicitudCancelada(idSolicitud, listaSolicitud.get(idMin).getDatosSolicitud().getIdSolicitudCc());
                }
                cargarListasSolicitudes();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });
        builder.setView(dialogView);

        return builder.create();
    }

    /**
     * The client accepted; the waiting dialog is hidden before solicitudAceptada commits the
     * request and closes the screen.
     */
    @Override
    public void aceptoTiempo(int idSolicitud) {
        runOnUiThread(new Runnable() {
            public void run() {
                ocultarProgressDialog();
                solicitudAceptada(idSolicitud);
            }
        });
    }

    /**
     * Only state-1 entries with this id are changed. If the driver is busy, the request is queued
     * as state 3 and the pending count goes up. Otherwise it becomes the current delivery (state
     * 2) and the driver is marked busy. The stored times come from tiempoEnvio and
     * tiempoEntregaAnterior, which hold whichever offer was made last, not necessarily the one for
     * this id.
     */
    public void solicitudAceptada(int idSolicitud) {
        List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
        int idMin = -1;

        if (listaSolicitud == null) {
            return;
        }

        for (int i = 0; i < listaSolicitud.size(); i++) {
            if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud && listaSolicitud.get(i).getEstadoSolicitud() == 1) {
                idMin = i;
                if (obtenerEstadoActividadConductor(getApplicationContext()).isEstadoActividadConductor()) {
                    listaSolicitud.get(i).setEstadoSolicitud(3);
                    listaSolicitud.get(i).setTiempoAceptado(tiempoEnvio);
                    listaSolicitud.get(i).setTiempoEntrega(tiempoEntregaAnterior);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                        //Genera vibracion que dura 2 segundos
                        vibrator.vibrate(2000);
                        reproducirTextAudio.speak("La solicitud se ha guardado en la lista de pedidos pendientes");
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // The stored counter is read, incremented and written back. For example, 1
                    // becomes 2, and at 2 the confirmation dialog of dialogConfirmacionCallCenter
                    // no longer commits.
                    int numeroSolicitudesPendientes = obtenerNumeroSolicitudesPendientes(getApplicationContext()).getNumeroSolicitudes() + 1;
                    preferencia.setNumeroSolicitudes(numeroSolicitudesPendientes);
                    guardarNumeroSolicitudesPendientes(preferencia, getApplicationContext());


                } else {

                    // In this branch the announcement plays whether or not the driver is logged
                    // in, unlike the busy branch.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        //Genera vibracion que dura 2 segundos
                        vibrator.vibrate(2000);
                        reproducirTextAudio.speak("El cliente ha aceptado el tiempo");

                    listaSolicitud.get(i).setEstadoSolicitud(2);
                    listaSolicitud.get(i).setTiempoAceptado(tiempoEnvio);
                    listaSolicitud.get(i).setTiempoEntrega(tiempoEntregaAnterior);
                    preferencia.setEstadoActividadConductor(true);
                    guardarEstadoActividadConductor(preferencia, getApplicationContext());

                    // Product details are requested only for id_aplicativo 27, with device data
                    // from the inherited helpers and the user and vehicle ids. The reply is
                    // handled asynchronously in respuestaProducto, after this screen may have
                    // finished.
                    if(listaSolicitud.get(i).getDatosSolicitud().getId_aplicativo() == 27){
                        presenterDetalleProducto.consultarProducto(listaSolicitud.get(i).getIdSolicitud(),1,obtenerIMEI(getApplicationContext()),
                                obtenerMarca(), obtenerModelo(), obtenerVersionSo(),
                                obtenerVersion(getApplicationContext()), String.valueOf(8),
                                obtenerDatosUsuario(getApplicationContext()).getIdUsuario(), obtenerDatosUsuario(getApplicationContext()).getIdVehiculo(),
                                obtenerDatosUsuario(getApplicationContext()).getIdUsuario());
                    }

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            }
        }

        // The whole list is saved even when nothing matched, and finish is reached on every path
        // except a null stored list.
        guardarSolicitud(getApplicationContext(), listaSolicitud);
        // The adapter gets the idSolicitudCc of the request that matched, if one did.
        if (idMin >= 0) {
            adaptadorListaSolicitudes.actualizarSolicitudAceptada(idSolicitud, listaSolicitud.get(idMin).getDatosSolicitud().getIdSolicitudCc());
        }
        finish();
    }

    /**
     * Commits a request accepted from the confirmation dialog. Such entries are matched by
     * idSolicitudCc among those with id 0 or less and still in state 1. Unlike solicitudAceptada,
     * the times are recomputed here from the given tiempo instead of reusing the last offer's
     * fields.
     */
    public void solicitudAceptadaAsignada(int idSolicitud, String idSolicitudCc, int tiempo) {
        List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());

        if (listaSolicitud == null) {
            return;
        }

        for (int i = 0; i < listaSolicitud.size(); i++) {
            if (listaSolicitud.get(i).getIdSolicitud() <= 0
                    && listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc().equals(idSolicitudCc)
                    && listaSolicitud.get(i).getEstadoSolicitud() == 1) {

                if (obtenerEstadoActividadConductor(getApplicationContext()).isEstadoActividadConductor()) {
                    // Se suma el tiempo desde el ultimo evento hasta la hora actual
                    tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), tiempo);
                    tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());// Tiempo estimado para llegar al cliente

                    listaSolicitud.get(i).setEstadoSolicitud(3);
                    listaSolicitud.get(i).setTiempoAceptado(tiempoEnvio);
                    listaSolicitud.get(i).setTiempoEntrega(tiempoEntregaAnterior);
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                        //Genera vibracion que dura 2 segundos
                        vibrator.vibrate(2000);
                        reproducirTextAudio.speak("La solicitud se ha guardado en la lista de pedidos pendientes");
                    }
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    int numeroSolicitudesPendientes = obtenerNumeroSolicitudesPendientes(getApplicationContext()).getNumeroSolicitudes() + 1;
                    preferencia.setNumeroSolicitudes(numeroSolicitudesPendientes);
                    guardarNumeroSolicitudesPendientes(preferencia, getApplicationContext());

                } else {
                    // Se suma el tiempo desde el ultimo evento hasta la hora actual
                    tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), tiempo);
                    tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());// Tiempo estimado para llegar al cliente

                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                        //Genera vibracion que dura 2 segundos
                        vibrator.vibrate(2000);
                        reproducirTextAudio.speak("El cliente ha aceptado el tiempo");

                    listaSolicitud.get(i).setEstadoSolicitud(2);
                    listaSolicitud.get(i).setTiempoAceptado(tiempoEnvio);
                    listaSolicitud.get(i).setTiempoEntrega(tiempoEntregaAnterior);
                    preferencia.setEstadoActividadConductor(true);
                    guardarEstadoActividadConductor(preferencia, getApplicationContext());
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            }
        }

        guardarSolicitud(getApplicationContext(), listaSolicitud);
        // The adapter receives the idSolicitud passed in, which is 0 when called from the
        // confirmation dialog, together with the idSolicitudCc.
        adaptadorListaSolicitudes.actualizarSolicitudAceptada(idSolicitud, idSolicitudCc);
        finish();
    }

    /**
     * Rereads the stored list and splits it by state: 1 into solicitudNueva and 3 into
     * solicitudPendiente, while states 2 and 4 are not shown. It then sets the three views'
     * visibility, derives tiempoEntregaUltimaSolicitud and creates fresh adapters with their click
     * handlers. Every state change in this class ends with a call here or with finish.
     */
    public void cargarListasSolicitudes() {
        List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
        solicitudNueva = new ArrayList<>();
        solicitudPendiente = new ArrayList<>();
        if (listaSolicitud != null) {

            for (Solicitud solicitud : listaSolicitud) {
                if (solicitud.getEstadoSolicitud() == 1) {
                    solicitudNueva.add(solicitud);
                    contSolicitudes.setVisibility(View.VISIBLE);
                    txtMensaje.setVisibility(View.GONE);
                } else if (solicitud.getEstadoSolicitud() == 3) {
                    solicitudPendiente.add(solicitud);
                    contSolicitudesPendientes.setVisibility(View.VISIBLE);
                    txtMensaje.setVisibility(View.GONE);
                }
            }

            // When both lists are non-empty, none of these branches applies. The loop above has
            // already made both containers visible and hidden the message.
            if (solicitudNueva.size() > 0 && solicitudPendiente.size() == 0) {
                txtMensaje.setVisibility(View.GONE);
                contSolicitudes.setVisibility(View.VISIBLE);
                contSolicitudesPendientes.setVisibility(View.GONE);

            } else if (solicitudPendiente.size() > 0 && solicitudNueva.size() == 0) {
                txtMensaje.setVisibility(View.GONE);
                contSolicitudes.setVisibility(View.GONE);
                contSolicitudesPendientes.setVisibility(View.VISIBLE);
            } else if (solicitudPendiente.size() == 0 && solicitudNueva.size() == 0) {
                txtMensaje.setVisibility(View.VISIBLE);
                contSolicitudes.setVisibility(View.GONE);
                contSolicitudesPendientes.setVisibility(View.GONE);
            }

            if (solicitudPendiente != null) {
                //Calcula tiempoEntregaUltimaSolicitud
                if (solicitudPendiente.size() == 0) {
                    if (obtenerEstadoActividadConductor(getApplicationContext()).isEstadoActividadConductor()) {
                        for (int i = 0; i < listaSolicitud.size(); i++) {
                            if (listaSolicitud.get(i).getEstadoSolicitud() == 2) {
                                tiempoEntregaUltimaSolicitud = listaSolicitud.get(i).getTiempoEntrega();
                            }
                        }
                    } else {
                        tiempoEntregaUltimaSolicitud = obtenerFechaActual();
                    }

                } else if (solicitudPendiente.size() == 1) {
                    tiempoEntregaUltimaSolicitud = solicitudPendiente.get(0).getTiempoEntrega();
                } else if (solicitudPendiente.size() == 2) {
                    tiempoEntregaUltimaSolicitud = solicitudPendiente.get(1).getTiempoEntrega();
                }
            }

            // The new-request adapter gets one delete handler, four fixed-time handlers that use
            // getTiempos() indexes 0 to 3, and one handler that opens the increase-time dialog.
            adaptadorListaSolicitudes = new AdaptadorListaSolicitudes(getApplicationContext(), solicitudNueva,
                    new AdaptadorListaSolicitudes.OnClicklistener() {
                        @Override
                        public void onClic(Solicitud solicitud, int position) {

                            // Deleting marks every stored entry with the tapped id as state 4 and
                            // removes it from the adapter. The reload then drops it from the lists
                            // because state 4 is never shown.
                            List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                            for (int i = 0; i < listaSolicitud.size(); i++) {
                                if (listaSolicitud.get(i).getIdSolicitud() == solicitud.getIdSolicitud()) {
                                    listaSolicitud.get(i).setEstadoSolicitud(4);
                                    guardarSolicitud(getApplicationContext(), listaSolicitud);
                                    // The loop saves once per match, not once at the end.
                                    adaptadorListaSolicitudes.borrarSolicitud(solicitud.getIdSolicitud(), listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc());
                                }
                            }

                            cargarListasSolicitudes();
                        }
                    },

                    new AdaptadorListaSolicitudes.OnClicklistenerTiempo1() {
                        @Override
                        public void onClicTiempo1(final Solicitud solicitud, int position) {
                            // An offer runs in this order: show the waiting dialog, start the 35 s
                            // countdown, record the active id, set postulacion so borrarSolicitud
                            // leaves the entry alone, save, compute the chained times, and send
                            // them with the username.
                            mostrarProgressDialogEnvioTiempo(ListaSolicitudes.this, "Esperando confirmación del cliente...");
                            cronometro(solicitud.getIdSolicitud());
                            idSolicitudActiva = solicitud.getIdSolicitud();
                            userNameActiva  = solicitud.getUsername();

                            List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                            for (int i = 0; i < listaSolicitud.size(); i++) {
                                if (listaSolicitud.get(i).getIdSolicitud() == idSolicitudActiva) {
                                    listaSolicitud.get(i).setPostulacion(true);
                                    break;
                                }
                            }
                            guardarSolicitud(getApplicationContext(), listaSolicitud);

                            // getTiempos().get(0) is the first offered option. The new delivery
                            // time is chained after tiempoEntregaUltimaSolicitud, so a busy
                            // driver's offer includes the remaining time of the current or last
                            // queued delivery.
                            tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), solicitud.getDatosSolicitud().getTiempos().get(0));
                            tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());

                            conexionServer.enviarTiempo(solicitud, tiempoEnvio, solicitud.getUsername());

                            if (countDownTimerBorrarSolicitud != null) {
                                countDownTimerBorrarSolicitud.cancel();
                            }
                        }
                    },

                    new AdaptadorListaSolicitudes.OnClicklistenerTiempo2() {
                        @Override
                        public void onClicTiempo2(final Solicitud solicitud, int position) {
                            mostrarProgressDialogEnvioTiempo(ListaSolicitudes.this, "Esperando confirmación del cliente...");
                            cronometro(solicitud.getIdSolicitud());
                            idSolicitudActiva = solicitud.getIdSolicitud();
                            userNameActiva  = solicitud.getUsername();

                            // Unlike the other time handlers, this one saves only when a matching
                            // entry is found.
                            List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                            for (int i = 0; i < listaSolicitud.size(); i++) {
                                if (listaSolicitud.get(i).getIdSolicitud() == idSolicitudActiva) {
                                    listaSolicitud.get(i).setPostulacion(true);
                                    guardarSolicitud(getApplicationContext(), listaSolicitud);
                                    break;
                                }
                            }
                            tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), solicitud.getDatosSolicitud().getTiempos().get(1));
                            tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());

                            conexionServer.enviarTiempo(solicitud, tiempoEnvio, solicitud.getUsername());

                            if (countDownTimerBorrarSolicitud != null) {
                                countDownTimerBorrarSolicitud.cancel();
                            }
                        }
                    },

                    new AdaptadorListaSolicitudes.OnClicklistenerTiempo3() {
                        @Override
                        public void onClicTiempo3(final Solicitud solicitud, int position) {
                            mostrarProgressDialogEnvioTiempo(ListaSolicitudes.this, "Esperando confirmación del cliente...");
                            cronometro(solicitud.getIdSolicitud());
                            idSolicitudActiva = solicitud.getIdSolicitud();
                            userNameActiva  = solicitud.getUsername();

                            List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                            for (int i = 0; i < listaSolicitud.size(); i++) {
                                if (listaSolicitud.get(i).getIdSolicitud() == idSolicitudActiva) {
                                    listaSolicitud.get(i).setPostulacion(true);
                                    break;
                                }
                            }
                            guardarSolicitud(getApplicationContext(), listaSolicitud);
                            tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), solicitud.getDatosSolicitud().getTiempos().get(2));
                            tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());

                            conexionServer.enviarTiempo(solicitud, tiempoEnvio, solicitud.getUsername());

                            if (countDownTimerBorrarSolicitud != null) {
                                countDownTimerBorrarSolicitud.cancel();
                            }

                        }
                    },

                    new AdaptadorListaSolicitudes.OnClicklistenerTiempo4() {
                        @Override
                        public void onClicTiempo4(final Solicitud solicitud, int position) {
                            mostrarProgressDialogEnvioTiempo(ListaSolicitudes.this, "Esperando confirmación del cliente...");
                            cronometro(solicitud.getIdSolicitud());
                            idSolicitudActiva = solicitud.getIdSolicitud();
                            userNameActiva  = solicitud.getUsername();

                            List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                            for (int i = 0; i < listaSolicitud.size(); i++) {
                                if (listaSolicitud.get(i).getIdSolicitud() == idSolicitudActiva) {
                                    listaSolicitud.get(i).setPostulacion(true);
                                    break;
                                }
                            }
                            guardarSolicitud(getApplicationContext(), listaSolicitud);

                            tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), solicitud.getDatosSolicitud().getTiempos().get(3));
                            tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());

                            conexionServer.enviarTiempo(solicitud, tiempoEnvio, solicitud.getUsername());

                            if (countDownTimerBorrarSolicitud != null) {
                                countDownTimerBorrarSolicitud.cancel();
                            }
                        }
                    },

                    new AdaptadorListaSolicitudes.OnClicklistenerAumentarTiempo() {
                        @Override
                        public void onClicAumentarTiempo(Solicitud solicitud, int position) {
                            // The dialog replaces dialogRezice; its own accept and cancel buttons
                            // dismiss it through that field.
                            dialogRezice = dialogAumentarTiempo(solicitud);
                            dialogRezice.show();
                        }
                    });

            recyclerSolicitud.setAdapter(adaptadorListaSolicitudes);

            // Tapping a pending request while a delivery is in progress only produces a spoken
            // warning. When the driver is free, a confirmation promotes it to the current
            // delivery. Both dialog buttons close the screen.
            adaptadorListaSolicitudesPendientes = new AdaptadorListaSolicitudesPendientes(getApplicationContext(), solicitudPendiente,
                    new AdaptadorListaSolicitudesPendientes.OnClicklistener() {
                        @Override
                        public void onClic(int idSolicitud, int position, String idSolicitudCc) {

                            if (obtenerEstadoActividadConductor(getApplicationContext()).isEstadoActividadConductor()) {

                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                                    //Genera vibracion que dura 2 segundos
                                    vibrator.vibrate(2000);
                                    reproducirTextAudio.speak("Aun se encuentra realizando una entrega");
                                }

                            } else {
                                new AlertDialog.Builder(ListaSolicitudes.this).setTitle("Aviso").setMessage("¿Está seguro de realizar esta entrega?").setCancelable(false).setPositiveButton("CONFIRMAR",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());

                                                for (int i = 0; i < listaSolicitud.size(); i++) {
                                                    // Entries with a positive id are matched by id.
                                                    // Entries with id 0 or less, which are the ones
                                                    // committed through solicitudAceptadaAsignada, are
                                                    // matched by idSolicitudCc. Only state-3 entries
                                                    // change.
                                                    if (listaSolicitud.get(i).getIdSolicitud() > 0) {
                                                        if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud && listaSolicitud.get(i).getEstadoSolicitud() == 3) {
                                                            listaSolicitud.get(i).setEstadoSolicitud(2);
                                                        }
                                                    } else {
                                                        if (listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc().equals(idSolicitudCc)
                                                                && listaSolicitud.get(i).getEstadoSolicitud() == 3) {
                                                            listaSolicitud.get(i).setEstadoSolicitud(2);
                                                        }
                                                    }
                                                }

                                                // The driver is marked busy before saving, so the
                                                // next load takes its chain start from the new
                                                // state-2 entry.
                                                preferencia.setEstadoActividadConductor(true);
                                                guardarEstadoActividadConductor(preferencia, getApplicationContext());
                                                guardarSolicitud(getApplicationContext(), listaSolicitud);

                                                // The counter is decremented even if no entry
                                                // matched. For example, 2 becomes 1, which lets the
                                                // confirmation dialog commit again.
                                                int numeroSolicitudesPendientes = obtenerNumeroSolicitudesPendientes(getApplicationContext()).getNumeroSolicitudes() - 1;

                                                preferencia.setNumeroSolicitudes(numeroSolicitudesPendientes);
                                                guardarNumeroSolicitudesPendientes(preferencia, getApplicationContext());
                                                finish();
                                            }
                                        }).setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();

                            }
                        }
                    });

            recyclerSolicitudPendientes.setAdapter(adaptadorListaSolicitudesPendientes);

        } else {
            // With no stored list only the empty message shows. The adapters are not rebuilt, so
            // the recyclers keep their previous adapters.
            txtMensaje.setVisibility(View.VISIBLE);
            contSolicitudes.setVisibility(View.GONE);
            contSolicitudesPendientes.setVisibility(View.GONE);
        }
    }

    /**
     * Offers a custom time picked from 10 to 35 in steps of 5 with the arrow images. Accepting
     * sends it exactly as the fixed-time handlers do, except that every matching entry gets
     * postulacion set, not just the first.
     */
    public AlertDialog dialogAumentarTiempo(final Solicitud solicitud) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_aumentar_tiempo, null);
        final Button btnAceptar = dialogView.findViewById(R.id.btn_aceptar);
        Button btnCancelar = dialogView.findViewById(R.id.btn_cancelar);


        final TextView txtEditTiempo = dialogView.findViewById(R.id.txtEditTiempo);
        final ImageView imgMas = dialogView.findViewById(R.id.imgMas);
        final ImageView imgMenos = dialogView.findViewById(R.id.imgMenos);

        // A one-element array so the click listeners can change the index. The stop checks keep it
        // within 0 to 5: for example, starting at "10" (index 0), two taps on plus reach "20"
        // (index 2), and plus does nothing at "35".
        final int[] cont = {0};

        final ArrayList<String> items = new ArrayList<>();
        items.add("10");
        items.add("15");
        items.add("20");
        items.add("25");
        items.add("30");
        items.add("35");

        txtEditTiempo.setText(items.get(0));
        // valortiempo1 is set true here and on every arrow tap, so the accept branch always runs
        // for a dialog built by this method.
        valortiempo1 = true;
        tiempo1 = items.get(0);

        //Las flechas recorren los valores de la lista
        imgMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valortiempo1 = true;
                if (!txtEditTiempo.getText().toString().trim().isEmpty()) {
                    if (!txtEditTiempo.getText().toString().trim().equals("35")) {
                        cont[0]++;
                        txtEditTiempo.setText(items.get(cont[0]));
                        tiempo1 = items.get(cont[0]);
                    }
                }

            }
        });

        imgMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valortiempo1 = true;
                if (!txtEditTiempo.getText().toString().trim().isEmpty()) {
                    if (!txtEditTiempo.getText().toString().trim().equals("10")) {
                        cont[0]--;
                        txtEditTiempo.setText(items.get(cont[0]));
                        tiempo1 = items.get(cont[0]);
                    }
                }

            }
        });

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (valortiempo1) {
                    cronometro(solicitud.getIdSolicitud());
                    idSolicitudActiva = solicitud.getIdSolicitud();
                    userNameActiva  = solicitud.getUsername();

                    List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                    for (int i = 0; i < listaSolicitud.size(); i++) {
                        if (listaSolicitud.get(i).getIdSolicitud() == idSolicitudActiva) {
                            listaSolicitud.get(i).setPostulacion(true);
                        }
                    }
                    guardarSolicitud(getApplicationContext(), listaSolicitud);

                    mostrarProgressDialogEnvioTiempo(ListaSolicitudes.this, "Esperando confirmación del cliente...");

                    // The text is always one of the entries in items, so parseInt receives a plain
                    // number such as 25.
                    tiempoEntregaAnterior = totalTiempoEntregaAnterior(diferenciaEntreFechas(tiempoEntregaUltimaSolicitud, obtenerFechaActual()), obtenerFechaActual(), Integer.parseInt(txtEditTiempo.getText().toString().trim()));
                    tiempoEnvio = diferenciaEntreFechas(tiempoEntregaAnterior, obtenerFechaActual());

                    conexionServer.enviarTiempo(solicitud, tiempoEnvio, solicitud.getUsername());

                    if (countDownTimerBorrarSolicitud != null) {
                        countDownTimerBorrarSolicitud.cancel();
                    }

                }
                // Dismissal happens whether or not the offer was sent.
                dialogRezice.dismiss();
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogRezice.dismiss();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    public void cronometro(final int idSolicitud) {
        // The countdown gives the client 35 s (35 * 1000 ms) to answer an offered time. onTick
        // does nothing, so only onFinish matters. Every new call replaces countDownTimer without
        // cancelling the previous one, so an older timer still finishes for its own request.
        countDownTimer = new CountDownTimer(35 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Nothing but the cancel and reload below runs when the driver is logged out.
                // Otherwise the waiting dialog closes, and the first entry with this id becomes
                // state 4 and is reported to the server through cancelarSolicitud. Entries with id
                // 0 are told apart only by position here, so the first one with id 0 is the one
                // that matches.
                if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (obtenerEstadoLogin(getApplicationContext()).isEstadoLogin()) {
                        //Genera vibracion que dura 2 segundos
                        vibrator.vibrate(2000);
                        reproducirTextAudio.speak("No hemos recibido respuesta del cliente");
                    }

                    ocultarProgressDialog();

                    List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
                    int idMin = -1;
                    for (int i = 0; i < listaSolicitud.size(); i++) {

                        if (listaSolicitud.get(i).getIdSolicitud() == idSolicitud) {

                            listaSolicitud.get(i).setEstadoSolicitud(4);
                            // The two calls differ only in the last argument: an entry with id 0
                            // also sends its idSolicitudCc, otherwise an empty string is sent.
                            if (listaSolicitud.get(i).getIdSolicitud() != 0) {
                                conexionServer.cancelarSolicitud(listaSolicitud.get(i).getUsername(), 0.0, 0.0, 10, 7, listaSolicitud.get(i).getIdSolicitud(), 0, "", "");
                            } else {
                                conexionServer.cancelarSolicitud(listaSolicitud.get(i).getUsername(), 0.0, 0.0, 10, 7, listaSolicitud.get(i).getIdSolicitud(), 0, "", listaSolicitud.get(i).getDatosSolicitud().getIdSolicitudCc());
                            }
                            idMin = i;
                            break;
                        }
                    }

                    // If no entry matched (the request was removed meanwhile) the list only reloads.
                    if (idMin >= 0) {
                        adaptadorListaSolicitudes.actualizarSolicitudCancelada(idSolicitud, listaSolicitud.get(idMin).getDatosSolicitud().getIdSolicitudCc());
                    }
                    // The list is saved after the adapter update, including when no entry matched.
                    guardarSolicitud(getApplicationContext(), listaSolicitud);
                }

                // Only this timer ends here; a newer one in countDownTimer, for another request,
                // keeps running.
                cancel();
                cargarListasSolicitudes();
            }
        }.start();
    }

    /**
     * Shows a message only when the connection is down; a working connection shows nothing.
     */
    @Override
    public void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    /**
     * The loss message stays until dismissed (LENGTH_INDEFINITE) and uses green text.
     */
    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            String message = "Se ha perdido la conexión";
            int color = Color.GREEN;
            Snackbar snackbar = Snackbar.make(mainContent, message, Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(color);
            snackbar.show();
        }
    }

    /**
     * When the connection returns, a brief message is shown and Login is started with NEW_TASK and
     * CLEAR_TASK. This clears the current task, including this screen, so the message may hardly
     * be seen.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        //Notifica cuando se pierde la conexion a internet
        if (!isConnected) {
            String message = "Se ha perdido la conexión";
            int color = Color.GREEN;
            Snackbar snackbar = Snackbar.make(mainContent, message, Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(color);
            snackbar.show();
        } else {
            String message = "Se ha establecido la conexión";
            int color = Color.WHITE;
            //Notifica que se ha establecido la conexion a internet
            Snackbar snackbar = Snackbar.make(mainContent, message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(color);
            snackbar.show();

            Intent intent = new Intent(getApplicationContext(), Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when application is brought to the foreground.
     */
    @Override
    public void onResume() {
        // Runs before every return to the foreground. verf is reset so a later onCreate would
        // bind, the connectivity listener points back here, and the receiver is registered as not
        // exported, so only this app's broadcasts reach it.
        super.onResume();
        verf = false;
        //Notifica que se a cambiado el estado de la conexion a internet
        LojagasAplicacion.getInstance().setConnectivityListener(this);
        // This registration is balanced by the unregisterReceiver in onPause. Unregistering a
        // receiver that is not registered throws, so the two must stay paired.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(Servicio.ACCION_INICIADO), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Because the lock is not reference counted, this single release undoes the acquire from
        // onPause, whatever the number of earlier acquires.
        wakelock.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        verf = true;
        // The CPU lock is taken again as the screen leaves the foreground, so the countdown and
        // service callbacks keep running until the release in onSaveInstanceState or onDestroy.
        wakelock.acquire();
        unregisterReceiver(receiver);
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Called when the system is running low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unbind happens only if a connection was made, since unbinding a connection that was
        // never bound throws.
        wakelock.release();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Required by the service listener interface; no action is taken when the server connects.
     */
    @Override
    public void conectadoServ() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and reported as handled, so the default key
        // handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity instead of to whatever screen opened this one.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Handle the back button
        this.onBackPressed();
        // onBackPressed has already finished the activity, so false is returned and the support
        // library does no further up-navigation.
        return false;
    }

    @Override
    public void respuestaProducto(DetalleProducto detalleProducto) {
        // A null reply, or one where getEn() is not 1, leaves the stored requests unchanged.
        if(detalleProducto != null) {
            if(detalleProducto.getEn() == 1) {
                List<Solicitud> solicitudList = funciones.obtenerSolicitud(getApplicationContext());
                List<Pedido> titulos = new ArrayList<>();

                // Each product's titulo is wrapped in its own Pedido as caracteristica, keeping
                // the reply's order.
                for(int i = 0; i < detalleProducto.getProductos().size(); i++){
                    Pedido pedido = new Pedido();
                    pedido.setCaracteristica(detalleProducto.getProductos().get(i).getTitulo());
                    titulos.add(pedido);
                }

                // Every stored entry with the reply's idSolicitud gets the same title list through
                // setlC before the whole list is saved once.
                for(int i = 0; i < solicitudList.size(); i++){
                    if(solicitudList.get(i).getIdSolicitud() == detalleProducto.getIdSolicitud()){
                        solicitudList.get(i).setlC(titulos);
                    }
                }
                funciones.guardarSolicitud(getApplicationContext(), solicitudList);
            }
        }
    }
}
