/*
 * Driver home screen. It binds to the local Servicio and registers itself as "MainActivity". It
 * shows the driver's name and plate from the saved login, and shows the first saved request in
 * state 2 as the current delivery. The delivery view is redrawn on each onResume and, while the
 * screen is in front, on any change to the preferenceSolicitud preferences; the listener for that
 * is added in onResume and removed in onPause. Finishing the delivery removes that request and
 * marks the driver inactive. Closing the session calls the server and then runs sesionCerrada
 * whether or not the call succeeds. Network changes are reported as snackbars.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solnevel.lojagasdistribuidor.Adaptador.AdaptadorListaCaracteristicas;
import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Modelo.CerrarSesion;
import com.solnevel.lojagasdistribuidor.Modelo.Pedido;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.ConnectivityReceiver;
import com.solnevel.lojagasdistribuidor.Util.Funciones;
import com.solnevel.lojagasdistribuidor.Util.LojagasAplicacion;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pantalla principal del conductor: muestra sus datos y la entrega en curso (la solicitud guardada
 * en estado 2), y lleva a las solicitudes, al chat y al historial. Cerrar sesion avisa al servidor
 * y borra todo lo guardado.
 */
public class MainActivity extends Funciones implements ConnectivityReceiver.ConnectivityReceiverListener {

    private CoordinatorLayout mainContent;
    private TextView txtConductor, txtPlaca, txtSinEntregas, txtBarrio, txtCalles, txtTiempoEntrega;
    private LinearLayout contEntrega;
    private RecyclerView recyclerPedido;
    private Button btnFinalizarEntrega, btnSolicitudes, btnChat, btnHistorial, btnCerrarSesion;

    /**
     * Null until the service connects; onResume checks it before registering again.
     */
    private Servicio conexionServer;
    private boolean mBound;
    /**
     * Set to true in onPause and false in onResume. onCreate binds the service only while it is
     * false.
     */
    private boolean verf;

    /**
     * Las solicitudes guardadas cambian tambien mientras esta pantalla se ve (el servicio cancela
     * una, llegan los productos de la entrega): se vuelve a leer la entrega en curso.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener cambioSolicitudes =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                // Held in a final field because SharedPreferences keeps registered listeners only
                // through weak references. A listener created inline at registration could be
                // garbage-collected and stop firing.
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferencias, String clave) {
                    // The changed key is ignored: any change rereads the whole saved list.
                    cargarEntregaEnCurso();
                }
            };

    /**
     * Conexión con el servicio local
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Servicio.LocalBinder binder = (Servicio.LocalBinder) service;
            conexionServer = binder.getService();
            // Registered on each connect. onResume repeats it because Chat registers itself with
            // the same service while it is open.
            conexionServer.registrarUsuario(MainActivity.this, "MainActivity");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainContent = findViewById(R.id.main_content);
        txtConductor = findViewById(R.id.txt_conductor);
        txtPlaca = findViewById(R.id.txt_placa);
        txtSinEntregas = findViewById(R.id.txt_sin_entregas);
        contEntrega = findViewById(R.id.cont_entrega);
        txtBarrio = findViewById(R.id.txt_barrio);
        txtCalles = findViewById(R.id.txt_calles);
        txtTiempoEntrega = findViewById(R.id.txt_tiempo_entrega);
        recyclerPedido = findViewById(R.id.recycler_pedido);
        // A RecyclerView with no layout manager lays out no rows.
        recyclerPedido.setLayoutManager(new LinearLayoutManager(this));
        btnFinalizarEntrega = findViewById(R.id.btn_finalizar_entrega);
        btnSolicitudes = findViewById(R.id.btn_solicitudes);
        btnChat = findViewById(R.id.btn_chat);
        btnHistorial = findViewById(R.id.btn_historial);
        btnCerrarSesion = findViewById(R.id.btn_cerrar_sesion);

        if (!verf) {
            if (mConnection != null) {
                Intent intent = new Intent(this, Servicio.class);
                // BIND_AUTO_CREATE starts the service if it is not running, and the binding lasts
                // until onDestroy.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Name and plate are read only here, not on resume, so a change to the saved user appears
        // only after the activity is recreated.
        cargarDatosConductor();

        btnFinalizarEntrega.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalizarEntrega();
            }
        });

        btnSolicitudes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ListaSolicitudes.class));
            }
        });

        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Chat.class));
            }
        });

        btnHistorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HistorialSolicitudes.class));
            }
        });

        btnCerrarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });
    }

    /**
     * Nombre completo y placa del conductor guardado en el login.
     */
    public void cargarDatosConductor() {
        Usuario usuario = obtenerDatosUsuario(getApplicationContext());
        // Null parts become empty strings so the text never reads "null". trim then removes the
        // leftover space: nombres "X" with null apellidos gives "X " and then "X".
        String nombres = usuario.getNombres() != null ? usuario.getNombres() : "";
        String apellidos = usuario.getApellidos() != null ? usuario.getApellidos() : "";
        txtConductor.setText((nombres + " " + apellidos).trim());
        txtPlaca.setText("Placa: " + (usuario.getPlacaVehiculo() != null ? usuario.getPlacaVehiculo() : ""));
    }

    /**
     * Busca la primera solicitud guardada en estado 2 (aceptada, en entrega) y la muestra; sin ella
     * solo queda el texto "Sin entregas en curso".
     */
    public void cargarEntregaEnCurso() {
        Solicitud entrega = null;
        List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
        // The first request in state 2 wins; any later ones in that state are not shown.
        for (int i = 0; i < listaSolicitud.size(); i++) {
            if (listaSolicitud.get(i).getEstadoSolicitud() == 2) {
                entrega = listaSolicitud.get(i);
                break;
            }
        }

        if (entrega != null) {
            String barrio = "";
            String calles = "";
            // With no DatosSolicitud, the barrio and street texts are left empty.
            if (entrega.getDatosSolicitud() != null) {
                barrio = entrega.getDatosSolicitud().getBarrioCliente();
                calles = entrega.getDatosSolicitud().getCallePrincipal() + " y " + entrega.getDatosSolicitud().getCalleSecundaria();
            }
            txtBarrio.setText(barrio);
            txtCalles.setText(calles);
            txtTiempoEntrega.setText("Entregar hasta " + (entrega.getTiempoEntrega() != null ? entrega.getTiempoEntrega() : ""));
            List<String> caracteristicas = new ArrayList<>();
            // Only the feature text of each Pedido is listed. The row listener is empty, so taps
            // on products do nothing.
            if (entrega.getlC() != null) {
                for (Pedido pedido : entrega.getlC()) {
                    caracteristicas.add(pedido.getCaracteristica());
                }
            }
            recyclerPedido.setAdapter(new AdaptadorListaCaracteristicas(this, caracteristicas, new AdaptadorListaCaracteristicas.OnClicklistener() {
                @Override
                public void onClic(int position) {
                }
            }));
            txtSinEntregas.setVisibility(View.GONE);
            contEntrega.setVisibility(View.VISIBLE);
            btnFinalizarEntrega.setVisibility(View.VISIBLE);
        } else {
            // With no delivery, the container and the finish button are hidden and only the
            // empty-state text shows.
            txtSinEntregas.setVisibility(View.VISIBLE);
            contEntrega.setVisibility(View.GONE);
            btnFinalizarEntrega.setVisibility(View.GONE);
        }
    }

    /**
     * Quita de la lista guardada la solicitud en estado 2 y deja al conductor libre otra vez.
     */
    public void finalizarEntrega() {
        List<Solicitud> listaSolicitud = obtenerSolicitud(getApplicationContext());
        // Removes only the first state-2 request, the same one cargarEntregaEnCurso shows. The
        // list is saved back even if nothing matched.
        for (int i = 0; i < listaSolicitud.size(); i++) {
            if (listaSolicitud.get(i).getEstadoSolicitud() == 2) {
                listaSolicitud.remove(i);
                break;
            }
        }
        guardarSolicitud(getApplicationContext(), listaSolicitud);

        Preferencia preferencia = new Preferencia();
        // A new Preferencia with only the activity flag set to false is passed to
        // guardarEstadoActividadConductor, marking the driver as not active.
        preferencia.setEstadoActividadConductor(false);
        guardarEstadoActividadConductor(preferencia, getApplicationContext());

        // Redraws right away so the delivery disappears without waiting for a resume.
        cargarEntregaEnCurso();
    }

    /**
     * Avisa al servidor y, con o sin respuesta, borra los datos guardados y vuelve al login.
     */
    public void cerrarSesion() {
        // The progress dialog appears before the call. Both callbacks run sesionCerrada, so a
        // failed call does not leave the user stuck on it.
        mostrarProgressDialog(MainActivity.this, "Cerrando sesión, por favor espere...");
        int idUsuario = obtenerDatosUsuario(getApplicationContext()).getIdUsuario();
        // ClienteRetrofit delivers these callbacks on the main thread, so sesionCerrada can touch
        // the UI.
        ClienteRetrofit.getApi().enviarCerrarSesion(idUsuario, 8).enqueue(new Callback<CerrarSesion>() {
            @Override
            public void onResponse(Call<CerrarSesion> call, Response<CerrarSesion> response) {
                sesionCerrada();
            }

            @Override
            public void onFailure(Call<CerrarSesion> call, Throwable t) {
                sesionCerrada();
            }
        });
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // The lost-connection snackbar is indefinite, so it stays until it is dismissed or
        // replaced by the next one.
        if (!isConnected) {
            aviso("Se ha perdido la conexión", Color.GREEN, Snackbar.LENGTH_INDEFINITE);
        } else {
            aviso("Se ha establecido la conexión", Color.WHITE, Snackbar.LENGTH_LONG);
        }
    }

    private void aviso(String mensaje, int color, int duracion) {
        Snackbar snackbar = Snackbar.make(mainContent, mensaje, duracion);
        // snackbar_text is the Material library's message view inside the snackbar. It is looked
        // up only to change the text color.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        snackbar.show();
    }

    /**
     * Al volver de otra pantalla la entrega pudo cambiar, por eso se vuelve a leer aqui.
     */
    @Override
    public void onResume() {
        super.onResume();
        verf = false;
        // This activity becomes the application's connectivity listener each time it comes to the
        // front.
        LojagasAplicacion.getInstance().setConnectivityListener(this);
        if (conexionServer != null) {
            conexionServer.registrarUsuario(MainActivity.this, "MainActivity");
        }
        cargarEntregaEnCurso();
        // Changes made while the screen is in the background are not heard. The
        // cargarEntregaEnCurso call above covers them on return.
        getSharedPreferences(preferenceSolicitud, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(cambioSolicitudes);
    }

    @Override
    public void onPause() {
        super.onPause();
        verf = true;
        // Unregistered here, paired with the registration in onResume, so the listener is active
        // only while the screen is resumed.
        getSharedPreferences(preferenceSolicitud, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(cambioSolicitudes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only when the connection is live, which avoids the exception unbindService
        // throws for an unbound connection.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
}
