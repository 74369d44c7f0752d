/*
 * Generic reply holder with an int code and its text. PresenterValidarImei treats estado 1 as
 * registered; an unset estado stays 0 and so never equals 1.
 */
package com.solnevel.lojagasdistribuidor.Response;

/**
 * Respuesta generica del API: estado (1 correcto) y mensaje.
 */
public class ResponseApi {

    private int estado;
    private String mensaje;

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}
