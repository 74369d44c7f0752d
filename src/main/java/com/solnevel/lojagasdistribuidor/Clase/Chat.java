package com.solnevel.lojagasdistribuidor.Clase;

import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;
import com.solnevel.lojagasdistribuidor.Response.OnHandleEnviarAudio;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.List;

/**
 * Contenedor de los fragments de audio (placeholder: se completa despues).
 */
public class Chat extends Funciones implements OnHandleEnviarAudio {

    // carpeta donde los fragments graban los audios
    public static String path = "";

    @Override
    public void onGrabarEnviarAudio(String nombre, int tipo) {
    }

    @Override
    public Servicio onServicioSocket() {
        return null;
    }

    @Override
    public List<ChatBroadCast> getChatCallCenter() {
        return null;
    }

    @Override
    public List<ChatBroadCast> getChatBroadCastEmpresa() {
        return null;
    }

    @Override
    public List<ChatBroadCast> getChatBroadCast() {
        return null;
    }
}
