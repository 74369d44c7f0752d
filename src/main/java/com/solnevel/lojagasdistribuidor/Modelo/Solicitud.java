/*
 * Describes one gas request as the driver sees it. Servicio builds these from server events, sets
 * their state to 1 on arrival and appends them to the list that Funciones stores; on a
 * cancellation it sets the state to 4. Because Gson reads and writes the fields by name, renaming
 * a field changes the stored JSON.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

import java.util.List;

/**
 * Una solicitud de gas. Se guarda como lista JSON (Gson) en preferencias.
 * estadoSolicitud: 1 nueva, 2 aceptada / en entrega, 3 pendiente, 4 cancelada.
 */
public class Solicitud {

    /**
     * Requests assigned by the call center are stored with id 0, so this id alone need not be
     * unique in the saved list.
     */
    private int idSolicitud;
    private int estadoSolicitud;
    private DatosSolicitud datosSolicitud;
    /**
     * When true, cancelarGuardada in its skip mode passes over this entry; Servicio uses that mode
     * when the server deletes a request while no list screen is registered.
     */
    private boolean postulacion;
    private int tiempoAceptado;
    // "yyyy-MM-dd HH:mm"
    private String tiempoEntrega;
    private int username;
    private List<Pedido> lC;

    public int getIdSolicitud() {
        return idSolicitud;
    }

    public void setIdSolicitud(int idSolicitud) {
        this.idSolicitud = idSolicitud;
    }

    public int getEstadoSolicitud() {
        return estadoSolicitud;
    }

    public void setEstadoSolicitud(int estadoSolicitud) {
        this.estadoSolicitud = estadoSolicitud;
    }

    public DatosSolicitud getDatosSolicitud() {
        return datosSolicitud;
    }

    public void setDatosSolicitud(DatosSolicitud datosSolicitud) {
        this.datosSolicitud = datosSolicitud;
    }

    /**
     * Sin campo propio: se lee de datosSolicitud, asi ambos valores siempre coinciden.
     */
    public String getIdSolicitudCc() {
        // Returns null both when there is no DatosSolicitud and when it holds no id. In that case
        // enviarTiempo sends a JSON null.
        return datosSolicitud != null ? datosSolicitud.getIdSolicitudCc() : null;
    }

    public boolean isPostulacion() {
        return postulacion;
    }

    public void setPostulacion(boolean postulacion) {
        this.postulacion = postulacion;
    }

    public int getTiempoAceptado() {
        return tiempoAceptado;
    }

    public void setTiempoAceptado(int tiempoAceptado) {
        this.tiempoAceptado = tiempoAceptado;
    }

    public String getTiempoEntrega() {
        return tiempoEntrega;
    }

    public void setTiempoEntrega(String tiempoEntrega) {
        this.tiempoEntrega = tiempoEntrega;
    }

    public int getUsername() {
        return username;
    }

    public void setUsername(int username) {
        this.username = username;
    }

    public List<Pedido> getlC() {
        return lC;
    }

    public void setlC(List<Pedido> lC) {
        this.lC = lC;
    }
}
