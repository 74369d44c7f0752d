/*
 * Describes where and for whom a gas request is delivered. In the solicitudAsignada handler,
 * Servicio fills it with Gson from the event's datosSolicitud object, so each field name doubles
 * as the JSON key it is read from. Solicitud holds one and uses it as the only source of its
 * call-center id.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

import java.util.List;

/**
 * Datos del cliente y de la entrega de una solicitud.
 * referenciaCliente: "texto#item<>item" (los adaptadores separan por '#' y luego por "<>").
 */
public class DatosSolicitud {

    /**
     * May be null after parsing. The solicitudAsignada handler then copies in the event's
     * top-level idSolicitudCc, or takes this value for the screen when the top level has none.
     */
    private String idSolicitudCc;
    private int id_aplicativo;
    // 4 opciones de tiempo en minutos
    private List<Integer> tiempos;
    private String barrioCliente;
    private String callePrincipal;
    private String calleSecundaria;
    // distancia en km
    private double distancia;
    private String referenciaCliente;

    public String getIdSolicitudCc() {
        return idSolicitudCc;
    }

    public void setIdSolicitudCc(String idSolicitudCc) {
        this.idSolicitudCc = idSolicitudCc;
    }

    public int getId_aplicativo() {
        return id_aplicativo;
    }

    public void setId_aplicativo(int id_aplicativo) {
        this.id_aplicativo = id_aplicativo;
    }

    public List<Integer> getTiempos() {
        return tiempos;
    }

    public void setTiempos(List<Integer> tiempos) {
        this.tiempos = tiempos;
    }

    public String getBarrioCliente() {
        return barrioCliente;
    }

    public void setBarrioCliente(String barrioCliente) {
        this.barrioCliente = barrioCliente;
    }

    public String getCallePrincipal() {
        return callePrincipal;
    }

    public void setCallePrincipal(String callePrincipal) {
        this.callePrincipal = callePrincipal;
    }

    public String getCalleSecundaria() {
        return calleSecundaria;
    }

    public void setCalleSecundaria(String calleSecundaria) {
        this.calleSecundaria = calleSecundaria;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public String getReferenciaCliente() {
        return referenciaCliente;
    }

    public void setReferenciaCliente(String referenciaCliente) {
        this.referenciaCliente = referenciaCliente;
    }
}
