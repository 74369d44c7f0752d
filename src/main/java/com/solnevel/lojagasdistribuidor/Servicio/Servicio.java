package com.solnevel.lojagasdistribuidor.Servicio;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;

/**
 * Servicio del socket (placeholder: solo las firmas, el cuerpo se escribe despues).
 */
public class Servicio extends Service {

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public Servicio getService() {
            return Servicio.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // nombre: "Login" o "ListaSolicitudes"
    public void registrarUsuario(Activity actividad, String nombre) {
    }

    public void iniciarSesion(String usuario, String clave) {
    }

    public void logueoPorVehiculo(int idVehiculo, int idCiudad, int idEmpresa, int idUsuario, String datos, Usuario usuario) {
    }

    public void cerrarSesionDispositivo(String datos, int idVehiculo, int idCiudad, int idEmpresa, int idUsuario, String nombres) {
    }

    public void cerrarSesionListaDispositivo(Usuario usuario) {
    }

    public void enviarValidacionCallCenter(int codigo) {
    }

    public void enviarTiempo(Solicitud solicitud, int minutos, int username) {
    }

    public void cancelarSolicitud(int username, double latitud, double longitud, int tipo, int razon, int idSolicitud,
                                  int idCliente, String mensaje, String idSolicitudCc) {
    }

    // nombre de archivo para una nueva grabacion
    public String nameAudio() {
        return null;
    }
}
