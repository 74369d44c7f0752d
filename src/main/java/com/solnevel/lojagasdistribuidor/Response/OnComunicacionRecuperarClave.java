package com.solnevel.lojagasdistribuidor.Response;

/**
 * Respuesta de la recuperacion de clave.
 */
public interface OnComunicacionRecuperarClave {

    void respuestaRecuperarClave(ResponseApi responseApi);
}
