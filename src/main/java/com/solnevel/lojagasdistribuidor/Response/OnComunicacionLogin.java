package com.solnevel.lojagasdistribuidor.Response;

import com.solnevel.lojagasdistribuidor.Modelo.Usuario;

/**
 * Respuestas del servicio y de los presenters hacia la pantalla de Login.
 * Las del servicio llegan fuera del hilo UI.
 */
public interface OnComunicacionLogin {

    void mensajeErrorContrasena(String mensaje);

    void respuestaValidarImei(ResponseApi responseApi);

    void cerrarSesion(String mensaje, String datos);

    void cerrarSesionListaVehiculo(String mensaje, Usuario usuario);

    void mensajeRespuesta(String mensaje, String datos);

    void mensajeRespuestaCierreListaVehiculos(String mensaje, Usuario usuario);

    void mensajeDeuda(String mensaje);

    void logueoExitoso(String mensaje, String datos);

    void logueoExitosoListaVehiculo(String mensaje, Usuario usuario);

    void dispositivoRegistrado(String mensaje);

    void seleccionDispositivo(String datos);

    void mensajeActivacionDispositivo(int auxIdUsuario, String mensaje);

    void conectadoServ();

    void enviarMetaData(ResponseApi responseApi);
}
