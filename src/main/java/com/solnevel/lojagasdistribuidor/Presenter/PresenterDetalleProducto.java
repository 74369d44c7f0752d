/*
 * Makes one asynchronous product-detail call through ClienteRetrofit and reports the outcome
 * through a single listener method, so the listener never receives an error object. It gets the
 * body when the HTTP status is successful, and null for any other status or for a transport
 * failure.
 */
package com.solnevel.lojagasdistribuidor.Presenter;

import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Modelo.DetalleProducto;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionDetalleProducto;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Consulta los productos de una solicitud aceptada.
 */
public class PresenterDetalleProducto {

    private OnComunicacionDetalleProducto onComunicacionDetalleProducto;

    public PresenterDetalleProducto(OnComunicacionDetalleProducto onComunicacionDetalleProducto) {
        this.onComunicacionDetalleProducto = onComunicacionDetalleProducto;
    }

    public void consultarProducto(int idSolicitud, int idPlataforma, String imei, String marca, String modelo,
                                  String so, String vs, String idAplicativo, int idConductor,
                                  int idVehiculo, int username) {
        ClienteRetrofit.getApi().detalleProducto(idSolicitud, idPlataforma, imei, marca, modelo, so, vs,
                idAplicativo, idConductor, idVehiculo, username)
                .enqueue(new Callback<DetalleProducto>() {
                    @Override
                    public void onResponse(Call<DetalleProducto> call, Response<DetalleProducto> response) {
                        // A successful status can still carry a null body, so null can arrive here
                        // too. Because no field is inspected, the listener must check en itself.
                        onComunicacionDetalleProducto.respuestaProducto(response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<DetalleProducto> call, Throwable t) {
                        // Network errors and response-conversion errors both end here. The
                        // Throwable is not passed on, so the listener cannot tell them apart from
                        // a failed HTTP status.
                        onComunicacionDetalleProducto.respuestaProducto(null);
                    }
                });
    }
}
