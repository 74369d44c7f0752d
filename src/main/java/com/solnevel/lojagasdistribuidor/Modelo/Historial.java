/*
 * Value holder for one history row with no logic: the request id and state, the short-named
 * address fields, the day as a number and the hour as text.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

/**
 * Item del historial: b barrio, cP calle principal, cS calle secundaria, d dia del mes, h hora.
 */
public class Historial {

    private int idSolicitud;
    private int estado;
    private String b;
    private String cP;
    private String cS;
    /**
     * Plain int with no range check, so any number the source sends is stored.
     */
    private int d;
    /**
     * Kept as unparsed text, so any hour format the source uses passes through as is.
     */
    private String h;

    public int getIdSolicitud() {
        return idSolicitud;
    }

    public void setIdSolicitud(int idSolicitud) {
        this.idSolicitud = idSolicitud;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getcP() {
        return cP;
    }

    public void setcP(String cP) {
        this.cP = cP;
    }

    public String getcS() {
        return cS;
    }

    public void setcS(String cS) {
        this.cS = cS;
    }

    public int getD() {
        return d;
    }

    public void setD(int d) {
        this.d = d;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }
}
