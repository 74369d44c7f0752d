/*
 * Bare value holder with no logic: two fields, each with a getter and setter that store and return
 * the value unchanged.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

/**
 * Respuesta de enviarCerrarSesion: en estado, m mensaje.
 */
public class CerrarSesion {

    private int en;
    private String m;

    public int getEn() {
        return en;
    }

    public void setEn(int en) {
        this.en = en;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }
}
