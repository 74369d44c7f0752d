/*
 * Keeps one Socket.IO connection per service instance and bridges it to whichever screen
 * registered last. Screens bind through LocalBinder, call registrarUsuario, then call the emit
 * methods. Replies and server events arrive on socket threads and are routed by checking which
 * listener interface the registered activity implements; a screen that is finishing or destroyed
 * is skipped. Requests live in the list that Funciones stores: events append new requests or mark
 * cancelled ones, and when no list screen is registered the service opens ListaSolicitudes itself.
 * Voice messages are kept in three in-memory lists, one per channel, and written as files under
 * Chat.path.
 */
package com.solnevel.lojagasdistribuidor.Servicio;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solnevel.lojagasdistribuidor.Clase.Chat;
import com.solnevel.lojagasdistribuidor.Clase.ListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Clase.Preferencia;
import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;
import com.solnevel.lojagasdistribuidor.Modelo.DatosSolicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionListaSolicitudes;
import com.solnevel.lojagasdistribuidor.Response.OnComunicacionLogin;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio del socket: una sola conexion con el servidor. Las pantallas se registran con
 * registrarUsuario y reciben las respuestas por sus interfaces, fuera del hilo UI.
 */
public class Servicio extends Service {

    /**
     * Sent at the end of onCreate, after the socket is built and connect is called. If the URL
     * fails to parse, onCreate returns early and this broadcast is never sent.
     */
    public static final String ACCION_INICIADO = "com.solnevel.lojagasdistribuidor.SERVICIO_INICIADO";

    /**
     * Only one binder exists, and getService returns this same instance, so every bound screen
     * shares its socket and chat lists.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays null when R.string.url_socket does not parse. The emit methods use it without a check,
     * so they need onCreate to have succeeded.
     */
    private Socket socket;
    /**
     * Kept as a field so the reconnect listener can replace its query before each attempt.
     */
    private IO.Options opciones;
    /**
     * Assigned in onCreate and used to read the stored user, login flag, device id, request list
     * and counters.
     */
    private Funciones funciones;
    /**
     * A Gson instance is thread-safe, so the event handlers running on socket threads can share
     * this one.
     */
    private final Gson gson = new Gson();

    // pantalla que recibe los resultados (la ultima registrada)
    private volatile Activity actividad;

    // mensajes de voz: 1 call center, 2 empresa, 3 todos
    private final List<ChatBroadCast> chatCallCenter = new CopyOnWriteArrayList<>();
    /**
     * CopyOnWriteArrayList lets socket threads append while a screen iterates a list it got from a
     * getter, without a ConcurrentModificationException.
     */
    private final List<ChatBroadCast> chatBroadCastEmpresa = new CopyOnWriteArrayList<>();
    private final List<ChatBroadCast> chatBroadCast = new CopyOnWriteArrayList<>();
    /**
     * Last number handed out by nameAudio and guarded by its lock; it starts at 0, so the first
     * name uses the clock.
     */
    private long ultimoAudio;

    /**
     * Returns the Java object itself, so binding only works from the same process.
     */
    public class LocalBinder extends Binder {
        public Servicio getService() {
            return Servicio.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // se crea aqui, en el hilo principal (es una actividad)
        funciones = new Funciones();
        try {
            opciones = new IO.Options();
            // WebSocket only, with no long-polling fallback.
            opciones.transports = new String[]{WebSocket.NAME};
            opciones.reconnection = true;
            // una conexion propia por servicio
            opciones.forceNew = true;
            // Computed before the first connect, so a service restarted with a saved session
            // rejoins it on the first handshake. This call needs funciones, which is why the
            // assignment above must come first.
            opciones.query = consultaSesion();
            socket = IO.socket(getString(R.string.url_socket), opciones);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Returns before any listener is registered and before the start broadcast, leaving
            // socket null.
            return;
        }
        // Listeners are attached before connect, so neither the connect event nor an early server
        // event can be missed.
        escucharEventos();
        socket.connect();

        Intent intent = new Intent(ACCION_INICIADO);
        // setPackage limits the broadcast to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // rebuilds the socket with the saved session query.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where the URL did not parse. off() removes the listeners
        // registered on the socket, but not the one registered on its manager.
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }
        super.onDestroy();
    }

    // nombre: "Login", "ListaSolicitudes", "MainActivity" o "Chat"; solo cuenta la ultima
    public void registrarUsuario(Activity actividad, String nombre) {
        // The new screen replaces the previous one, so only one screen receives results. If the
        // socket is already connected, the screen gets conectadoServ at once, because
        // EVENT_CONNECT has already fired and would not reach it.
        this.actividad = actividad;
        if (socket != null && socket.connected()) {
            avisarConectado();
        }
    }

    /**
     * Pantalla registrada, o null si ya se cierra.
     */
    private Activity registrada() {
        // The volatile field is read once into a local, because another thread can change it
        // between the checks and the return.
        Activity a = actividad;
        // A closing screen counts as none, so callbacks never go into a finishing or destroyed
        // activity.
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            return null;
        }
        return a;
    }

    private OnComunicacionLogin login() {
        Activity a = registrada();
        // Null when the registered screen is not a login screen, so login replies that arrive
        // after a screen change are dropped.
        return a instanceof OnComunicacionLogin ? (OnComunicacionLogin) a : null;
    }

    private OnComunicacionListaSolicitudes listaSolicitudes() {
        Activity a = registrada();
        return a instanceof OnComunicacionListaSolicitudes ? (OnComunicacionListaSolicitudes) a : null;
    }

    private void avisarConectado() {
        Activity a = registrada();
        // If a screen implements both interfaces, the login one is used; a screen with neither
        // gets no notice.
        if (a instanceof OnComunicacionLogin) {
            ((OnComunicacionLogin) a).conectadoServ();
        } else if (a instanceof OnComunicacionListaSolicitudes) {
            ((OnComunicacionListaSolicitudes) a).conectadoServ();
        }
    }

    /**
     * Primer argumento de una respuesta o evento como JSONObject.
     */
    private JSONObject objeto(Object... args) {
        // Acks and events deliver varargs. A missing or non-object first argument yields an empty
        // object, so the opt reads fall back to their defaults instead of throwing; for example,
        // an empty login reply gives optInt("estado", -1) = -1.
        if (args.length > 0 && args[0] instanceof JSONObject) {
            return (JSONObject) args[0];
        }
        return new JSONObject();
    }

    // "datos" puede llegar como texto JSON o como objeto
    private String texto(JSONObject obj, String clave) {
        // opt returns null for a missing key and JSONObject.NULL for an explicit JSON null; both
        // become Java null. Any other value comes back through toString, so a nested object under
        // datos becomes its JSON text.
        Object valor = obj.opt(clave);
        if (valor == null || valor == JSONObject.NULL) {
            return null;
        }
        return valor.toString();
    }

    /**
     * Consulta del handshake: con la sesion iniciada, el servidor vuelve a tomar este socket
     * como la sesion del conductor (servicio reiniciado o reconectado).
     */
    private String consultaSesion() {
        Usuario usuario = funciones.obtenerDatosUsuario(this);
        // Both conditions must hold: a set login flag with no stored user id gives null, and so
        // does a stored user after logout, and then the handshake carries no session.
        if (!funciones.obtenerEstadoLogin(this).isEstadoLogin() || usuario.getIdUsuario() == 0) {
            return null;
        }
        // Example: user 15 with vehicle 7 gives idUsuario=15&imei=<device id>&idVehiculo=7.
        return "idUsuario=" + usuario.getIdUsuario() + "&imei=" + imei() + "&idVehiculo=" + usuario.getIdVehiculo();
    }

    private int idUsuario() {
        // Read again from Funciones on each call, so every emit uses the user stored at that
        // moment.
        return funciones.obtenerDatosUsuario(this).getIdUsuario();
    }

    private String imei() {
        return funciones.obtenerIMEI(this);
    }

    /* ---------- inicio de sesion ---------- */

    public void iniciarSesion(String usuario, String clave) {
        try {
            JSONObject datos = new JSONObject();
            datos.put("usuario", usuario);
            datos.put("clave", clave);
            datos.put("imei", imei());
            // The ack runs on a socket thread. If the login screen has been replaced or is closing
            // by then, the reply is dropped.
            socket.emit("iniciarSesion", datos, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject respuesta = objeto(args);
                    OnComunicacionLogin pantalla = login();
                    if (pantalla == null) {
                        return;
                    }
                    String mensaje = texto(respuesta, "mensaje");
                    String datosUsuario = texto(respuesta, "datos");
                    // estado picks the callback: 1 logueoExitoso, 2 mensajeDeuda, 3
                    // mensajeActivacionDispositivo, 4 cerrarSesion, 5 seleccionDispositivo. Any
                    // other value, including a missing estado read as -1, goes to
                    // mensajeErrorContrasena.
                    switch (respuesta.optInt("estado", -1)) {
                        case 1:
                            pantalla.logueoExitoso(mensaje, datosUsuario);
                            break;
                        case 2:
                            pantalla.mensajeDeuda(mensaje);
                            break;
                        case 3:
                            // optInt gives 0 when the reply has no idUsuario.
                            pantalla.mensajeActivacionDispositivo(respuesta.optInt("idUsuario"), mensaje);
                            break;
                        case 4:
                            pantalla.cerrarSesion(mensaje, datosUsuario);
                            break;
                        case 5:
                            pantalla.seleccionDispositivo(datosUsuario);
                            break;
                        default:
                            pantalla.mensajeErrorContrasena(mensaje);
                            break;
                    }
                }
            });
        } catch (JSONException e) {
            // When building the body fails, nothing is emitted and the screen gets no callback.
            e.printStackTrace();
        }
    }

    // vehiculo y conductor de la sesion que se abre desde este dispositivo
    private JSONObject datosVehiculo(int idVehiculo, int idCiudad, int idEmpresa, int idUsuario) throws JSONException {
        // Shared body for the three vehicle-session messages. The device id comes from Funciones,
        // never from the caller.
        JSONObject obj = new JSONObject();
        obj.put("idVehiculo", idVehiculo);
        obj.put("idCiudad", idCiudad);
        obj.put("idEmpresa", idEmpresa);
        obj.put("idUsuario", idUsuario);
        obj.put("imei", imei());
        return obj;
    }

    /**
     * The usuario argument is not sent; it is only captured and handed back to the screen with the
     * reply.
     */
    public void logueoPorVehiculo(int idVehiculo, int idCiudad, int idEmpresa, int idUsuario, String datos, final Usuario usuario) {
        try {
            JSONObject obj = datosVehiculo(idVehiculo, idCiudad, idEmpresa, idUsuario);
            socket.emit("logueoPorVehiculo", obj, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject respuesta = objeto(args);
                    OnComunicacionLogin pantalla = login();
                    if (pantalla == null) {
                        return;
                    }
                    // A missing estado reads as 0. Only 1 and 4 reach the screen; any other value
                    // produces no callback.
                    int estado = respuesta.optInt("estado");
                    if (estado == 1) {
                        pantalla.logueoExitosoListaVehiculo(texto(respuesta, "mensaje"), usuario);
                    } else if (estado == 4) {
                        pantalla.cerrarSesionListaVehiculo(texto(respuesta, "mensaje"), usuario);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * datos is not sent; mensajeRespuesta receives it back unchanged with the reply.
     */
    public void cerrarSesionDispositivo(final String datos, int idVehiculo, int idCiudad, int idEmpresa, int idUsuario, String nombres) {
        try {
            JSONObject obj = datosVehiculo(idVehiculo, idCiudad, idEmpresa, idUsuario);
            obj.put("nombres", nombres);
            socket.emit("cerrarSesionDispositivo", obj, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject respuesta = objeto(args);
                    OnComunicacionLogin pantalla = login();
                    // Only estado 1 is reported; every other reply produces no callback.
                    if (pantalla != null && respuesta.optInt("estado") == 1) {
                        pantalla.mensajeRespuesta(texto(respuesta, "mensaje"), datos);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cerrarSesionListaDispositivo(final Usuario usuario) {
        try {
            // All ids come from the given usuario, whereas cerrarSesionDispositivo receives them
            // from its caller one by one.
            JSONObject obj = datosVehiculo(usuario.getIdVehiculo(), usuario.getIdCiudad(), usuario.getIdEmpresa(), usuario.getIdUsuario());
            obj.put("nombres", usuario.getNombres());
            socket.emit("cerrarSesionListaDispositivo", obj, new Ack() {
                @Override
                public void call(Object... args) {
                    JSONObject respuesta = objeto(args);
                    OnComunicacionLogin pantalla = login();
                    if (pantalla != null && respuesta.optInt("estado") == 1) {
                        pantalla.mensajeRespuestaCierreListaVehiculos(texto(respuesta, "mensaje"), usuario);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* ---------- solicitudes ---------- */

    public void enviarValidacionCallCenter(int codigo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("codigo", codigo);
            obj.put("idUsuario", idUsuario());
            // Emitted without an ack, so this call brings no reply back to any screen.
            socket.emit("validacionCallCenter", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enviarTiempo(Solicitud solicitud, int minutos, int username) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("idSolicitud", solicitud.getIdSolicitud());
            // A missing call-center id is sent as JSON null so the key stays present; org.json's
            // put with a Java null would remove the key instead.
            obj.put("idSolicitudCc", solicitud.getIdSolicitudCc() != null ? solicitud.getIdSolicitudCc() : JSONObject.NULL);
            obj.put("tiempo", minutos);
            obj.put("username", username);
            obj.put("idUsuario", idUsuario());
            // si hay deuda el servidor responde con el evento "mensajeDeuda"
            socket.emit("enviarTiempo", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void cancelarSolicitud(int username, double latitud, double longitud, int tipo, int razon, int idSolicitud,
                                  int idCliente, String mensaje, String idSolicitudCc) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("username", username);
            obj.put("latitud", latitud);
            obj.put("longitud", longitud);
            obj.put("tipo", tipo);
            obj.put("razon", razon);
            obj.put("idSolicitud", idSolicitud);
            obj.put("idCliente", idCliente);
            obj.put("mensaje", mensaje);
            // As in enviarTiempo, a null id is kept in the body as JSON null.
            obj.put("idSolicitudCc", idSolicitudCc != null ? idSolicitudCc : JSONObject.NULL);
            obj.put("idUsuario", idUsuario());
            // No ack, and the stored request list is not touched here; stored requests are marked
            // cancelled only by the clienteCancelo and borrarSolicitud handlers.
            socket.emit("cancelarSolicitud", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pone en estado 4 la solicitud guardada con ese id (solo la primera; si soloSinPostular,
     * salta las que esperan respuesta del cliente). Devuelve el estado que tenia, o 0 si no esta.
     */
    private int cancelarGuardada(int idSolicitud, boolean soloSinPostular) {
        // Reads the whole list, edits the matching object in place and writes the whole list back,
        // so the change persists only through guardarSolicitud.
        List<Solicitud> lista = funciones.obtenerSolicitud(this);
        for (Solicitud solicitud : lista) {
            // Example: two entries with id 9, the first one postulating. With soloSinPostular true
            // the second entry is cancelled; with false the first one is.
            if (solicitud.getIdSolicitud() == idSolicitud && !(soloSinPostular && solicitud.isPostulacion())) {
                int estado = solicitud.getEstadoSolicitud();
                solicitud.setEstadoSolicitud(4);
                // Storage is written only when an entry matches; no match leaves it untouched.
                funciones.guardarSolicitud(this, lista);
                return estado;
            }
        }
        // Callers compare the result with 2 and 3 only, so 0 changes no counter.
        return 0;
    }

    private void abrirListaSolicitudes(Intent intent) {
        // Starting an activity from a service context needs NEW_TASK, since a service has no task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /* ---------- mensajes de voz ---------- */

    // nombre de archivo para una nueva grabacion
    public synchronized String nameAudio() {
        // synchronized together with max keeps names unique and rising, even for two calls in the
        // same millisecond or after the clock steps back. With ultimoAudio at 1000 and the clock
        // at 1000, the name uses 1001.
        ultimoAudio = Math.max(System.currentTimeMillis(), ultimoAudio + 1);
        return "audio_" + ultimoAudio + ".3gp";
    }

    /**
     * Returns the live list, not a copy, so a screen sees later additions and anything it adds
     * stays here.
     */
    public List<ChatBroadCast> getChatCallCenter() {
        return chatCallCenter;
    }

    public List<ChatBroadCast> getChatBroadCastEmpresa() {
        return chatBroadCastEmpresa;
    }

    public List<ChatBroadCast> getChatBroadCast() {
        return chatBroadCast;
    }

    private List<ChatBroadCast> listaChat(int tipo) {
        // Any other tipo, such as 0 or 7, falls into the list for everyone.
        if (tipo == 1) {
            return chatCallCenter;
        } else if (tipo == 2) {
            return chatBroadCastEmpresa;
        }
        return chatBroadCast;
    }

    private ChatBroadCast mensajeChat(String nombre, String emisor, String fecha, int tipo, boolean propio) {
        ChatBroadCast mensaje = new ChatBroadCast();
        mensaje.setNombre(nombre);
        mensaje.setEmisor(emisor);
        mensaje.setFecha(fecha);
        mensaje.setTipo(tipo);
        mensaje.setPropio(propio);
        return mensaje;
    }

    private String fechaActual() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // this runs on socket threads; it uses the device's default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Envia la grabacion Chat.path + nombre (tipo 1 call center, 2 empresa, 3 todos).
     */
    public void onGrabarEnviarAudio(String nombre, int tipo) {
        // The name is appended to Chat.path directly, so the path must end with a separator, as
        // the one set in the audio handler does.
        File archivo = new File(Chat.path + nombre);
        // A missing file returns quietly: nothing is sent and no chat entry is added.
        if (!archivo.exists()) {
            return;
        }
        try {
            byte[] bytes = new byte[(int) archivo.length()];
            FileInputStream entrada = new FileInputStream(archivo);
            try {
                int leidos = 0;
                // read can return fewer bytes than asked, so the loop repeats until the array is
                // full. If the file ends early, the rest of the array stays zero.
                while (leidos < bytes.length) {
                    int n = entrada.read(bytes, leidos, bytes.length - leidos);
                    if (n < 0) {
                        break;
                    }
                    leidos += n;
                }
            } finally {
                // The finally block closes the stream even when read throws.
                entrada.close();
            }
            JSONObject obj = new JSONObject();
            obj.put("tipo", tipo);
            obj.put("nombre", nombre);
            // NO_WRAP keeps the Base64 text on one line without newline characters.
            obj.put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP));
            obj.put("idUsuario", idUsuario());
            socket.emit("audio", obj);
            // The entry is added right after emit, without waiting for any reply, and marked
            // propio. If the read or a put fails, no entry is added.
            listaChat(tipo).add(mensajeChat(nombre, funciones.obtenerDatosUsuario(this).getNombres(), fechaActual(), tipo, true));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /* ---------- eventos del servidor ---------- */

    private void escucharEventos() {
        // cada reconexion lleva la sesion guardada en ese momento
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Runs before each attempt, so a logout since the last attempt makes the query
                // null.
                opciones.query = consultaSesion();
            }
        });

        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Fires on the first connect and on each reconnect, so the screen gets
                // conectadoServ each time.
                avisarConectado();
            }
        });

        socket.on("nuevaSolicitud", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject obj = objeto(args).optJSONObject("solicitud");
                // If the solicitud key is missing or not an object, the handler ends with nothing
                // stored.
                if (obj == null) {
                    return;
                }
                Solicitud solicitud = gson.fromJson(obj.toString(), Solicitud.class);
                // The state is set to 1 whatever the server sent.
                solicitud.setEstadoSolicitud(1);
                List<Solicitud> lista = funciones.obtenerSolicitud(Servicio.this);
                // Appended, not merged: a repeated id adds a second entry.
                lista.add(solicitud);
                funciones.guardarSolicitud(Servicio.this, lista);

                // The request is saved before either branch, so it is stored whether the screen is
                // told or opened.
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    pantalla.nuevaSolicitud();
                } else {
                    abrirListaSolicitudes(new Intent(Servicio.this, ListaSolicitudes.class));
                }
            }
        });

        socket.on("respuestaTiempo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject obj = objeto(args);
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                // With no list screen registered, the answer is dropped and nothing is stored.
                if (pantalla == null) {
                    return;
                }
                // A missing acepta reads as false and is reported as not accepted.
                if (obj.optBoolean("acepta")) {
                    pantalla.aceptoTiempo(obj.optInt("idSolicitud"));
                } else {
                    pantalla.noAceptoTiempo(obj.optInt("idSolicitud"));
                }
            }
        });

        socket.on("mensajeDeuda", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject obj = objeto(args);
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    // optInt gives 0 when no idSolicitud is sent.
                    pantalla.mensajeDeuda(texto(obj, "mensaje"), obj.optInt("idSolicitud"));
                }
            }
        });

        socket.on("clienteCancelo", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                int idSolicitud = objeto(args).optInt("idSolicitud");
                // la pantalla solo se cierra: el estado se guarda aqui
                int estado = cancelarGuardada(idSolicitud, false);
                // A fresh object carries only the one value each save method receives; its other
                // fields keep their defaults.
                Preferencia preferencia = new Preferencia();
                // Previous state 2 frees the driver, and 3 lowers the pending count by one, for
                // example from 3 to 2. States 1 and 4, and 0 for not found, change no counter.
                if (estado == 2) {
                    // era la entrega en curso: el conductor queda libre, como al finalizarla
                    preferencia.setEstadoActividadConductor(false);
                    funciones.guardarEstadoActividadConductor(preferencia, Servicio.this);
                } else if (estado == 3) {
                    // era pendiente: deja de contar, como al iniciarla
                    preferencia.setNumeroSolicitudes(funciones.obtenerNumeroSolicitudesPendientes(Servicio.this).getNumeroSolicitudes() - 1);
                    funciones.guardarNumeroSolicitudesPendientes(preferencia, Servicio.this);
                }
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    // The screen is told only after storage and counters are updated.
                    pantalla.clienteCanceloPedido(idSolicitud);
                }
            }
        });

        socket.on("borrarSolicitud", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                int idSolicitud = objeto(args).optInt("idSolicitud");
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    // With a list screen registered, that screen handles the deletion and nothing
                    // is stored here.
                    pantalla.borrarSolicitud(idSolicitud);
                } else {
                    // Without a list screen, the stored entry is cancelled directly, skipping any
                    // that is postulating. The returned state is ignored, so no counter changes.
                    cancelarGuardada(idSolicitud, true);
                }
            }
        });

        socket.on("solicitudAsignada", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject obj = objeto(args);
                String idSolicitudCc = texto(obj, "idSolicitudCc");
                int tiempo = obj.optInt("tiempo");
                JSONObject datos = obj.optJSONObject("datosSolicitud");
                // A missing datosSolicitud becomes an empty object, so the id reconciliation below
                // still works.
                DatosSolicitud datosSolicitud = datos != null ? gson.fromJson(datos.toString(), DatosSolicitud.class) : new DatosSolicitud();
                // Example: top-level "A" with no inner id stores and reports "A"; no top-level id
                // with inner "B" stores and reports "B". When both exist, "B" is stored and "A"
                // goes to the screen.
                if (datosSolicitud.getIdSolicitudCc() == null) {
                    datosSolicitud.setIdSolicitudCc(idSolicitudCc);
                } else if (idSolicitudCc == null) {
                    idSolicitudCc = datosSolicitud.getIdSolicitudCc();
                }
                Solicitud solicitud = new Solicitud();
                // Id 0 marks a call-center assignment, and the screen callback and the intent also
                // receive 0.
                solicitud.setIdSolicitud(0);
                solicitud.setEstadoSolicitud(1);
                solicitud.setDatosSolicitud(datosSolicitud);
                List<Solicitud> lista = funciones.obtenerSolicitud(Servicio.this);
                lista.add(solicitud);
                funciones.guardarSolicitud(Servicio.this, lista);

                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    pantalla.solicitudAsignadaCallCenter(0, idSolicitudCc, tiempo);
                } else {
                    Intent intent = new Intent(Servicio.this, ListaSolicitudes.class);
                    // The extras mirror the arguments of solicitudAsignadaCallCenter, plus a flag.
                    intent.putExtra("solicitudCentral", true);
                    intent.putExtra("idSolicitud", 0);
                    intent.putExtra("idSolicitudCc", idSolicitudCc);
                    intent.putExtra("tiempo", tiempo);
                    abrirListaSolicitudes(intent);
                }
            }
        });

        socket.on("sesionCerrada", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final String mensaje = texto(objeto(args), "mensaje");
                final Activity a = registrada();
                OnComunicacionListaSolicitudes pantalla = listaSolicitudes();
                if (pantalla != null) {
                    // The same text is passed as both arguments.
                    pantalla.cerrarSesion(mensaje, mensaje);
                }
                // el servidor ya cerro la sesion: se termina aqui tambien, sin llamarlo
                if (a instanceof Funciones) {
                    // The toast and sesionCerrada touch the UI, so they are posted to the UI
                    // thread instead of running on the socket thread. A registered list screen
                    // that is also a Funciones first gets cerrarSesion, then these calls later.
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
                            ((Funciones) a).sesionCerrada();
                        }
                    });
                }
            }
        });

        socket.on("audio", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject obj = objeto(args);
                // A missing tipo defaults to 3, the list for everyone.
                int tipo = obj.optInt("tipo", 3);
                String nombre = texto(obj, "nombre");
                String fecha = texto(obj, "fecha");
                // Without a name, nothing is written or listed.
                if (nombre == null) {
                    return;
                }
                // Sets Chat.path itself when it is empty, so audio can be saved before any Chat
                // screen sets it. mkdirs runs each time and simply returns false when the folder
                // already exists.
                if (Chat.path.isEmpty()) {
                    Chat.path = getFilesDir().getAbsolutePath() + "/audios/";
                }
                new File(Chat.path).mkdirs();
                try {
                    // Base64.decode throws IllegalArgumentException on bad input; it is caught
                    // below, so a bad payload is skipped without a list entry.
                    byte[] bytes = Base64.decode(obj.optString("audio"), Base64.DEFAULT);
                    // The received name is used as the file name under Chat.path, and an existing
                    // file with that name is overwritten.
                    FileOutputStream salida = new FileOutputStream(Chat.path + nombre);
                    try {
                        salida.write(bytes);
                    } finally {
                        salida.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }
                // The entry is added only after the file is written; fecha falls back to local
                // time when the server sends none.
                listaChat(tipo).add(mensajeChat(nombre, texto(obj, "emisor"), fecha != null ? fecha : fechaActual(), tipo, false));

                Activity a = registrada();
                // Only a Chat screen is told. Any other screen gets no callback, while the entry
                // stays in its list.
                if (a instanceof Chat) {
                    ((Chat) a).nuevoMensaje(tipo);
                }
            }
        });
    }
}
