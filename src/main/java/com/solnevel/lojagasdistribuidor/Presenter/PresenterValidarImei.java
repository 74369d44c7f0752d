/*
 * Registers the driver's device in one asynchronous call, sending its ids, versions and position.
 * Every outcome first reaches respuestaValidarImei, with null for a failed call or an unsuccessful
 * status. A non-null reply with estado 1 then also triggers dispositivoRegistrado, so in that case
 * the listener receives two calls, in that order.
 */
package com.solnevel.lojagasdistribuidor.Presenter;

import com.solnevel.lojagasdistribuidor.Api.ClienteRetrofit;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionLogin;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registra el dispositivo (imei) del conductor.
 */
public class PresenterValidarImei {

    private OnComunicacionLogin onComunicacionLogin;

    public PresenterValidarImei(OnComunicacionLogin onComunicacionLogin) {
        this.onComunicacionLogin = onComunicacionLogin;
    }

    public void validarImei(int idUsuario, String imei, String marca, String modelo, String versionSo,
                            String versionApp, double lt, double lg) {
        // lt and lg are sent as given; no range check is made.
        ClienteRetrofit.getApi().validarImei(idUsuario, imei, marca, modelo, versionSo, versionApp, lt, lg)
                .enqueue(new Callback<ResponseApi>() {
                    @Override
                    public void onResponse(Call<ResponseApi> call, Response<ResponseApi> response) {
                        ResponseApi body = response.isSuccessful() ? response.body() : null;
                        onComunicacionLogin.respuestaValidarImei(body);
                        // estado 1: dispositivo registrado
                        if (body != null && body.getEstado() == 1) {
                            // Runs after respuestaValidarImei, so anything that method sets is
                            // already in place when this one receives the message.
                            onComunicacionLogin.dispositivoRegistrado(body.getMensaje());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseApi> call, Throwable t) {
                        onComunicacionLogin.respuestaValidarImei(null);
                    }
                });
    }
}
