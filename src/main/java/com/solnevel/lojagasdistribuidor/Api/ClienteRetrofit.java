package com.solnevel.lojagasdistribuidor.Api;

import android.os.Handler;
import android.os.Looper;

import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Util.LojagasAplicacion;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Unico cliente Retrofit de la app. La URL base sale del recurso url_api y las respuestas
 * se entregan siempre en el hilo UI.
 */
public class ClienteRetrofit {

    private static LojagasApi api;

    private ClienteRetrofit() {
    }

    public static synchronized LojagasApi getApi() {
        if (api == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(LojagasAplicacion.getInstance().getString(R.string.url_api))
                    .addConverterFactory(GsonConverterFactory.create())
                    // los callbacks se publican en el hilo principal
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
            api = retrofit.create(LojagasApi.class);
        }
        return api;
    }
}
