/*
 * Shows the driver's requests one month at a time, starting at the current month. The arrow
 * buttons move anio and mes backward without limit and forward only up to the current month, and
 * each move calls cargarHistorial. cargarHistorial clears the list and starts an asynchronous
 * Retrofit query for the month it captured. A reply is drawn only if the screen still shows that
 * same month. Tapping a row opens an AlertDialog built from the Historial fields, with the state
 * code turned into text by nombreEstado.
 */
package com.solnevel.lojagasdistribuidor.Clase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Adaptador.AdaptadorListHistorial;
import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Modelo.Historial;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Historial de solicitudes del conductor por mes. Empieza en el mes actual; las flechas cambian de
 * mes (no pasa del mes actual) y cada fila abre su detalle.
 */
public class HistorialSolicitudes extends Funciones {

    /**
     * Indexed by mes minus one.
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private Button btnMesAnterior, btnMesSiguiente;
    private TextView txtMes, txtSinHistorial;
    private RecyclerView recyclerHistorial;
    private AdaptadorListHistorial adaptadorListHistorial;

    // mes de 1 a 12
    private int anio, mes;
    /**
     * Fixed when onCreate runs; they set the upper limit for the forward button.
     */
    private int anioActual, mesActual;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        btnMesAnterior = findViewById(R.id.btn_mes_anterior);
        btnMesSiguiente = findViewById(R.id.btn_mes_siguiente);
        txtMes = findViewById(R.id.txt_mes);
        txtSinHistorial = findViewById(R.id.txt_sin_historial);
        recyclerHistorial = findViewById(R.id.recycler_historial);
        recyclerHistorial.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        Calendar calendar = Calendar.getInstance();
        anioActual = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 keeps mes in 1..12. For example, March gives 2
        // + 1 = 3.
        mesActual = calendar.get(Calendar.MONTH) + 1;
        anio = anioActual;
        mes = mesActual;

        btnMesAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving back from January wraps to the previous year: anio N with mes 1 becomes
                // anio N-1 with mes 12.
                if (mes == 1) {
                    mes = 12;
                    anio--;
                } else {
                    mes--;
                }
                cargarHistorial();
            }
        });

        btnMesSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never moves past the current month. cargarHistorial also disables the button
                // there, so this check covers a click that still arrives.
                if (anio == anioActual && mes == mesActual) {
                    return;
                }
                // Moving forward from December wraps to January of the next year.
                if (mes == 12) {
                    mes = 1;
                    anio++;
                } else {
                    mes++;
                }
                cargarHistorial();
            }
        });

        cargarHistorial();
    }

    /**
     * Pide al servidor las solicitudes del mes mostrado. Una respuesta que llega cuando el usuario
     * ya cambio de mes se descarta.
     */
    public void cargarHistorial() {
        // The month is copied into finals so the callbacks can compare what was asked for with
        // what the fields hold when the reply arrives.
        final int anioConsulta = anio;
        final int mesConsulta = mes;
        txtMes.setText(MESES[mes - 1] + " " + anio);
        btnMesSiguiente.setEnabled(!(anio == anioActual && mes == mesActual));
        // The previous month's rows are cleared right away, so they never appear under the new
        // month's title. An empty list makes mostrarHistorial show txtSinHistorial, which is why
        // it is hidden again on the next line while the request is pending.
        mostrarHistorial(new ArrayList<Historial>(), anioConsulta, mesConsulta);
        txtSinHistorial.setVisibility(View.GONE);

        int idUsuario = obtenerDatosUsuario(getApplicationContext()).getIdUsuario();
        ClienteRetrofit.getApi().obtenerHistorialAnioMes(idUsuario, anioConsulta, mesConsulta, 1, 0, 50)
                .enqueue(new Callback<List<Historial>>() {
                    @Override
                    public void onResponse(Call<List<Historial>> call, Response<List<Historial>> response) {
                        // Drops stale replies. If the user moves from May to April before the May
                        // reply arrives, mesConsulta is 5 and mes is 4, so the reply is ignored.
                        // Replies that arrive after the screen starts finishing are ignored too.
                        if (anioConsulta != anio || mesConsulta != mes || isFinishing()) {
                            return;
                        }
                        // Retrofit gives a null body for unsuccessful responses. That is drawn as
                        // an empty month, so the "no history" text appears.
                        List<Historial> lista = response.body();
                        if (lista == null) {
                            lista = new ArrayList<>();
                        }
                        mostrarHistorial(lista, anioConsulta, mesConsulta);
                    }

                    @Override
                    public void onFailure(Call<List<Historial>> call, Throwable t) {
                        if (anioConsulta != anio || mesConsulta != mes || isFinishing()) {
                            return;
                        }
                        // A failed call also leaves an empty list, so the "no history" text shows
                        // alongside the toast.
                        mostrarHistorial(new ArrayList<Historial>(), anioConsulta, mesConsulta);
                        Toast.makeText(HistorialSolicitudes.this, "No se pudo obtener el historial", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A new adapter is built for each month because it carries the year and month. The field keeps
     * the latest one so dialogDetalle can call its getFecha.
     */
    private void mostrarHistorial(List<Historial> lista, int anioLista, int mesLista) {
        adaptadorListHistorial = new AdaptadorListHistorial(getApplicationContext(), lista, anioLista, mesLista,
                new AdaptadorListHistorial.OnClicklistener() {
                    @Override
                    public void onClic(Historial historial, int posicion) {
                        dialogDetalle(historial).show();
                    }
                });
        recyclerHistorial.setAdapter(adaptadorListHistorial);
        txtSinHistorial.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public AlertDialog dialogDetalle(Historial historial) {
        // Relies on adaptadorListHistorial being set; mostrarHistorial assigns it before any row
        // exists that could be tapped.
        String mensaje = "Solicitud: " + historial.getIdSolicitud()
                + "\nBarrio: " + historial.getB()
                + "\nCalles: " + historial.getcP() + " y " + historial.getcS()
                + "\nFecha: " + adaptadorListHistorial.getFecha(historial.getD()) + " " + historial.getH()
                + "\nEstado: " + nombreEstado(historial.getEstado());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Detalle de la solicitud")
                .setMessage(mensaje)
                .setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Estados del historial: 1 atendida, 2 tiempo enviado sin respuesta, 3 tiempo rechazado por el
     * cliente, 4 cancelada por el conductor, 5 cancelada por el cliente, 6 asignada por la central.
     */
    private String nombreEstado(int estado) {
        // Unknown codes are shown as the raw number instead of failing.
        switch (estado) {
            case 1:
                return "Atendida";
            case 2:
                return "Sin respuesta del cliente";
            case 3:
                return "Tiempo rechazado por el cliente";
            case 4:
                return "Cancelada por el conductor";
            case 5:
                return "Cancelada por el cliente";
            case 6:
                return "Asignada por la central";
            default:
                return String.valueOf(estado);
        }
    }
}
