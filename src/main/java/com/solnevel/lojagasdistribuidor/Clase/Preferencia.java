/*
 * Holds three session values that Servicio and Funciones pass around: the login flag that decides
 * whether a reconnect handshake carries a session, the driver's busy-with-a-delivery flag, and the
 * count of pending requests.
 */
package com.solnevel.lojagasdistribuidor.Clase;

/**
 * Banderas que Funciones guarda como JSON en preferencias.
 */
public class Preferencia {

    private boolean estadoLogin;
    private boolean estadoActividadConductor;
    /**
     * Servicio lowers this by one when the client cancels a pending request; the field itself
     * enforces no range.
     */
    private int numeroSolicitudes;

    public boolean isEstadoLogin() {
        return estadoLogin;
    }

    public void setEstadoLogin(boolean estadoLogin) {
        this.estadoLogin = estadoLogin;
    }

    public boolean isEstadoActividadConductor() {
        return estadoActividadConductor;
    }

    public void setEstadoActividadConductor(boolean estadoActividadConductor) {
        this.estadoActividadConductor = estadoActividadConductor;
    }

    public int getNumeroSolicitudes() {
        return numeroSolicitudes;
    }

    public void setNumeroSolicitudes(int numeroSolicitudes) {
        this.numeroSolicitudes = numeroSolicitudes;
    }
}
