package com.solnevel.lojagasdistribuidor.Response;

/**
 * Eventos del servicio hacia la lista de solicitudes (llegan fuera del hilo UI).
 */
public interface OnComunicacionListaSolicitudes {

    void mensajeDeuda(String msj, int idSolicitud);

    void clienteCanceloPedido(int idSolicitud);

    void cerrarSesion(String msj, String mensaje);

    void noAceptoTiempo(int idSolicitud);

    void borrarSolicitud(int idSolicitud);

    void nuevaSolicitud();

    void solicitudAsignadaCallCenter(int idSolicitud, String idSolicitudCc, int tiempo);

    void aceptoTiempo(int idSolicitud);

    void conectadoServ();
}
