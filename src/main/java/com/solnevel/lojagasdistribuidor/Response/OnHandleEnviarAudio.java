package com.solnevel.lojagasdistribuidor.Response;

import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;

import java.util.List;

/**
 * Lo implementa la actividad que contiene los fragments de audio.
 */
public interface OnHandleEnviarAudio {

    // tipo: 1 call center, 2 empresa, 3 todos
    void onGrabarEnviarAudio(String nombre, int tipo);

    // servicio del socket ya enlazado (o null)
    Servicio onServicioSocket();

    List<ChatBroadCast> getChatCallCenter();

    List<ChatBroadCast> getChatBroadCastEmpresa();

    List<ChatBroadCast> getChatBroadCast();
}
