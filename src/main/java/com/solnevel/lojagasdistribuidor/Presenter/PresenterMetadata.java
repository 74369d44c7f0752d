/*
 * Sends device and app-version data in one asynchronous call. It hands the parsed ResponseApi to
 * the login listener's enviarMetaData, or null when the HTTP status is not successful or the call
 * fails.
 */
package com.solnevel.lojagasdistribuidor.Presenter;

import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionLogin;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Envia los datos del dispositivo y de la version de la app.
 */
public class PresenterMetadata {

    private OnComunicacionLogin onComunicacionLogin;

    public PresenterMetadata(OnComunicacionLogin onComunicacionLogin) {
        this.onComunicacionLogin = onComunicacionLogin;
    }

    public void enviarMetaData(int idPlataforma, String version, String versionSo, String marca,
                               String modelo, int idUsuario) {
        ClienteRetrofit.getApi().enviarMetaData(idPlataforma, version, versionSo, marca, modelo, idUsuario)
                .enqueue(new Callback<ResponseApi>() {
                    @Override
                    public void onResponse(Call<ResponseApi> call, Response<ResponseApi> response) {
                        // estado is not checked here, so a successful status whose estado differs
                        // from 1 still reaches the listener as a non-null reply.
                        onComunicacionLogin.enviarMetaData(response.isSuccessful() ? response.body() : null);
                    }

                    @Override
                    public void onFailure(Call<ResponseApi> call, Throwable t) {
                        onComunicacionLogin.enviarMetaData(null);
                    }
                });
    }
}
