/*
 * Asks the API to recover a user's password in one asynchronous call. It hands the listener the
 * parsed ResponseApi, or null for an unsuccessful status or a failed call.
 */
package com.solnevel.lojagasdistribuidor.Presenter;

import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionRecuperarClave;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pide la recuperacion de la clave del usuario.
 */
public class PresenterRecuperarClave {

    private OnComunicacionRecuperarClave onComunicacionRecuperarClave;

    public PresenterRecuperarClave(OnComunicacionRecuperarClave onComunicacionRecuperarClave) {
        this.onComunicacionRecuperarClave = onComunicacionRecuperarClave;
    }

    /**
     * usuario is sent unchanged; no empty or null check is made before the request.
     */
    public void recuperarClave(String usuario, int idAplicativo) {
        ClienteRetrofit.getApi().recuperarContrasenia(usuario, idAplicativo)
                .enqueue(new Callback<ResponseApi>() {
                    @Override
                    public void onResponse(Call<ResponseApi> call, Response<ResponseApi> response) {
                        // The body is passed on even when its estado marks a refusal, so the
                        // listener decides what each estado means.
                        onComunicacionRecuperarClave.respuestaRecuperarClave(response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<ResponseApi> call, Throwable t) {
                        onComunicacionRecuperarClave.respuestaRecuperarClave(null);
                    }
                });
    }
}
