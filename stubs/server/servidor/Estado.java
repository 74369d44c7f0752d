// Part of the stand-in for the app's server (stubs/server): the in-memory data and every rule of the protocol.
package servidor;

import com.corundumstudio.socketio.SocketIOClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in knows: a fresh copy of the data file plus what happened since the start
 * (sessions, requests, offers, cancellations, ...). Every public method is synchronized on this
 * object, so the socket threads and the HTTP threads can call in at the same time.
 */
class Estado {

    /** The 26 keys of a "usuario" object that the app reads (Login.logueoExitoso / seleccionDispositivo). */
    static final String[] CLAVES_USUARIO = {
            "bloqueado", "id_rol_usuario", "rol", "idEquipo", "tipoVehiculo", "idCiudad", "idEmpresa",
            "anioVehiculo", "unidadVehiculo", "idVehiculo", "habilitado_ktaxidriver", "idUsuario",
            "mensaje_bloqueo_driver", "usuario", "imagenConductor", "nombres", "apellidos", "correo", "celular",
            "cedula", "empresa", "placaVehiculo", "regMunVehiculo", "marcaVehiculo", "modeloVehiculo", "ciudad"};

    static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter FECHA_MINUTO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm");

    /** History codes (also described in datos.json). */
    static final int H_ATENDIDA = 1, H_OFERTADA = 2, H_RECHAZADA = 3, H_CANCELADA_CONDUCTOR = 4,
            H_CANCELADA_CLIENTE = 5, H_ASIGNADA = 6;

    final ObjectMapper json = new ObjectMapper();

    private final ArrayNode empresas;
    /** The drivers, by idUsuario, in file order. Each is the file's object (deep copy), changed in memory only. */
    private final Map<Integer, ObjectNode> conductores = new LinkedHashMap<>();
    private final List<Sesion> sesiones = new ArrayList<>();
    private final Map<Integer, Solicitud> solicitudes = new LinkedHashMap<>();
    /** "idUsuario|imei" pairs that passed password, debt and device checks: they may close other sessions. */
    private final Set<String> autenticados = new HashSet<>();
    private int siguienteId;

    private final ArrayNode cancelaciones, validaciones, metadatos, sugerencias, audios,
            dispositivosRegistrados, emitidos;

    // ------------------------------------------------------------------------------------------
    // Loading

    Estado(File datos) throws IOException {
        JsonNode raiz = json.readTree(datos);
        if (raiz == null || !raiz.isObject()) {
            throw new IOException("El archivo de datos no es un objeto JSON: " + datos);
        }
        empresas = raiz.has("empresas") ? (ArrayNode) raiz.get("empresas").deepCopy() : json.createArrayNode();
        int maxId = 0;
        for (JsonNode c : raiz.path("conductores")) {
            ObjectNode conductor = ((ObjectNode) c).deepCopy();
            JsonNode usuario = conductor.path("usuario");
            List<String> faltan = new ArrayList<>();
            for (String k : CLAVES_USUARIO) {
                if (!usuario.has(k) || usuario.get(k).isNull()) faltan.add(k);
            }
            if (faltan.size() > 0) {
                throw new IOException("Al conductor " + usuario.path("usuario").asText("?") + " le faltan claves de usuario: " + faltan);
            }
            if (!conductor.has("dispositivos")) conductor.putArray("dispositivos");
            if (!conductor.has("historial")) conductor.putArray("historial");
            conductores.put(usuario.get("idUsuario").asInt(), conductor);
            for (JsonNode h : conductor.get("historial")) maxId = Math.max(maxId, h.path("idSolicitud").asInt());
        }
        for (JsonNode s : raiz.path("sesionesAbiertas")) {
            Sesion sesion = new Sesion();
            sesion.idUsuario = s.path("idUsuario").asInt();
            sesion.idVehiculo = s.path("idVehiculo").asInt();
            sesion.imei = s.path("imei").asText("");
            sesion.desde = s.path("desde").asText("");
            ObjectNode u = usuarioDeVehiculo(conductores.get(sesion.idUsuario), sesion.idVehiculo);
            sesion.idEmpresa = u != null ? u.path("idEmpresa").asInt() : 0;
            sesiones.add(sesion);
        }
        siguienteId = maxId + 1;
        cancelaciones = json.createArrayNode();
        validaciones = json.createArrayNode();
        metadatos = json.createArrayNode();
        sugerencias = json.createArrayNode();
        audios = json.createArrayNode();
        dispositivosRegistrados = json.createArrayNode();
        emitidos = json.createArrayNode();
    }

    // ------------------------------------------------------------------------------------------
    // Small model classes

    /** An open session: from the data file (cliente null) or a live socket. */
    static class Sesion {
        int idUsuario, idVehiculo, idEmpresa;
        String imei = "";
        String desde = "";
        SocketIOClient cliente;
    }

    static class Oferta {
        int idUsuario, tiempo;
        String fecha;
        /** null: no answer yet; true accepted; false rejected. */
        Boolean aceptada;
    }

    static class Solicitud {
        int idSolicitud;
        String idSolicitudCc;
        int username;
        String barrio = "", callePrincipal = "", calleSecundaria = "", referenciaCliente = "";
        double distancia;
        int idAplicativo;
        List<Integer> tiempos = new ArrayList<>();
        List<String> productos = new ArrayList<>();
        /** Drivers it was sent to (nuevaSolicitud) or assigned to (solicitudAsignada). */
        Set<Integer> destinatarios = new LinkedHashSet<>();
        String estado = "nueva";
        List<Oferta> ofertas = new ArrayList<>();
        Integer asignadaA;
        int tiempoAsignado;
        Integer canceladaPor;
        LocalDateTime fecha = LocalDateTime.now();
    }

    // ------------------------------------------------------------------------------------------
    // Helpers on the data

    private static String texto(JsonNode n, String clave) {
        JsonNode v = n == null ? null : n.get(clave);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static int entero(JsonNode n, String clave, int porDefecto) {
        JsonNode v = n == null ? null : n.get(clave);
        if (v == null || v.isNull()) return porDefecto;
        if (v.isNumber()) return v.asInt();
        try {
            String s = v.asText().trim();
            return s.isEmpty() ? porDefecto : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return porDefecto;
        }
    }

    static String ahora() {
        return LocalDateTime.now().format(FECHA_HORA);
    }

    private ObjectNode conductorPorUsuario(String usuario) {
        if (usuario == null) return null;
        for (ObjectNode c : conductores.values()) {
            if (usuario.equals(c.path("usuario").path("usuario").asText())) return c;
        }
        return null;
    }

    private static String nombreCompleto(ObjectNode conductor) {
        JsonNode u = conductor.path("usuario");
        return (u.path("nombres").asText() + " " + u.path("apellidos").asText()).trim();
    }

    private static String deuda(ObjectNode conductor) {
        String d = texto(conductor, "deuda");
        return d == null || d.trim().isEmpty() ? null : d;
    }

    /** One usuario object (the 26 keys) per vehicle of the driver, in data-file order. */
    private List<ObjectNode> usuariosPorVehiculo(ObjectNode conductor) {
        List<ObjectNode> lista = new ArrayList<>();
        if (conductor == null) return lista;
        ObjectNode base = (ObjectNode) conductor.get("usuario");
        JsonNode vehiculos = conductor.get("vehiculos");
        if (vehiculos == null || !vehiculos.isArray() || vehiculos.size() == 0) {
            lista.add(soloClaves(base));
            return lista;
        }
        for (JsonNode v : vehiculos) {
            ObjectNode u = base.deepCopy();
            Iterator<Map.Entry<String, JsonNode>> it = v.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                u.set(e.getKey(), e.getValue().deepCopy());
            }
            lista.add(soloClaves(u));
        }
        return lista;
    }

    private ObjectNode soloClaves(ObjectNode u) {
        ObjectNode r = json.createObjectNode();
        for (String k : CLAVES_USUARIO) r.set(k, u.get(k).deepCopy());
        return r;
    }

    private ObjectNode usuarioDeVehiculo(ObjectNode conductor, int idVehiculo) {
        for (ObjectNode u : usuariosPorVehiculo(conductor)) {
            if (u.path("idVehiculo").asInt() == idVehiculo) return u;
        }
        return null;
    }

    private String placa(int idVehiculo) {
        for (ObjectNode c : conductores.values()) {
            ObjectNode u = usuarioDeVehiculo(c, idVehiculo);
            if (u != null) return u.path("placaVehiculo").asText();
        }
        return String.valueOf(idVehiculo);
    }

    private ObjectNode respuesta(int estado, String mensaje) {
        ObjectNode r = json.createObjectNode();
        r.put("estado", estado);
        r.put("mensaje", mensaje);
        return r;
    }

    private void emitir(Sesion s, String evento, ObjectNode datos) {
        if (s.cliente == null) return;
        s.cliente.sendEvent(evento, datos);
        ObjectNode e = emitidos.addObject();
        e.put("evento", evento);
        e.put("idUsuario", s.idUsuario);
        e.put("socket", s.cliente.getSessionId().toString());
        e.put("fecha", ahora());
        e.set("datos", resumen(datos));
    }

    /** The payload as logged in /suplente/estado: the audio base64 is left out. */
    private JsonNode resumen(ObjectNode datos) {
        if (!datos.has("audio")) return datos.deepCopy();
        ObjectNode c = datos.deepCopy();
        c.put("audio", "(" + datos.path("audio").asText().length() + " caracteres base64)");
        return c;
    }

    /** Live sessions of one driver (one socket each). */
    private List<Sesion> vivasDe(int idUsuario) {
        List<Sesion> r = new ArrayList<>();
        Set<SocketIOClient> vistos = new HashSet<>();
        for (Sesion s : sesiones) {
            if (s.cliente != null && s.idUsuario == idUsuario && vistos.add(s.cliente)) r.add(s);
        }
        return r;
    }

    private int emitirA(int idUsuario, String evento, ObjectNode datos) {
        int n = 0;
        for (Sesion s : vivasDe(idUsuario)) {
            emitir(s, evento, datos);
            n++;
        }
        return n;
    }

    private Sesion sesionDe(SocketIOClient cliente) {
        for (Sesion s : sesiones) if (s.cliente == cliente) return s;
        return null;
    }

    /** The driver behind a socket event: the socket's session, else the payload's idUsuario. */
    private ObjectNode conductorDeEvento(SocketIOClient cliente, JsonNode datos) {
        Sesion s = sesionDe(cliente);
        if (s != null) return conductores.get(s.idUsuario);
        return conductores.get(entero(datos, "idUsuario", -1));
    }

    private void abrirSesion(SocketIOClient cliente, ObjectNode usuario, String imei) {
        int idUsuario = usuario.path("idUsuario").asInt();
        // this socket signs in only once; an older socket of the same driver on the same device is replaced
        for (Iterator<Sesion> it = sesiones.iterator(); it.hasNext(); ) {
            Sesion s = it.next();
            if ((cliente != null && s.cliente == cliente) || (s.idUsuario == idUsuario && s.imei.equals(imei))) it.remove();
        }
        Sesion s = new Sesion();
        s.idUsuario = idUsuario;
        s.idVehiculo = usuario.path("idVehiculo").asInt();
        s.idEmpresa = usuario.path("idEmpresa").asInt();
        s.imei = imei;
        s.cliente = cliente;
        s.desde = ahora();
        sesiones.add(s);
    }

    /** Closes the given sessions; a live socket among them gets "sesionCerrada". */
    private void cerrarSesiones(List<Sesion> cerrar, String mensaje) {
        for (Sesion s : cerrar) {
            sesiones.remove(s);
            if (s.cliente != null) {
                ObjectNode d = json.createObjectNode();
                d.put("mensaje", mensaje);
                emitir(s, "sesionCerrada", d);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Socket events, app -> server

    synchronized ObjectNode iniciarSesion(SocketIOClient cliente, JsonNode d) {
        String usuario = texto(d, "usuario");
        String clave = texto(d, "clave");
        String imei = texto(d, "imei");
        if (imei == null) imei = "";
        ObjectNode r = json.createObjectNode();
        ObjectNode conductor = conductorPorUsuario(usuario == null ? null : usuario.trim());
        if (conductor == null || clave == null || !clave.equals(conductor.path("clave").asText())) {
            r.put("estado", -1);
            r.put("mensaje", "Usuario o contraseña incorrectos");
            r.putNull("datos");
            r.put("idUsuario", 0);
            return r;
        }
        JsonNode u = conductor.get("usuario");
        int idUsuario = u.path("idUsuario").asInt();
        r.put("idUsuario", idUsuario);
        r.putNull("datos");
        String deuda = deuda(conductor);
        if (deuda != null) {
            r.put("estado", 2);
            r.put("mensaje", deuda);
            return r;
        }
        boolean registrado = false;
        for (JsonNode disp : conductor.get("dispositivos")) if (disp.asText().equals(imei)) registrado = true;
        if (!registrado) {
            r.put("estado", 3);
            r.put("mensaje", "Este dispositivo no está registrado para el usuario " + u.path("usuario").asText()
                    + ". ¿Desea activarlo?");
            return r;
        }
        autenticados.add(idUsuario + "|" + imei);
        List<ObjectNode> vehiculos = usuariosPorVehiculo(conductor);
        if (vehiculos.size() > 1) {
            ObjectNode datos = json.createObjectNode();
            ArrayNode lista = datos.putArray("usuarios");
            for (ObjectNode v : vehiculos) lista.add(v);
            r.put("estado", 5);
            r.put("mensaje", "Seleccione el vehículo con el que va a trabajar");
            r.put("datos", datos.toString());
            return r;
        }
        ObjectNode datos = json.createObjectNode();
        datos.set("usuario", vehiculos.get(0));
        r.put("datos", datos.toString());
        for (Sesion s : sesiones) {
            if (s.idUsuario == idUsuario && !s.imei.equals(imei) && s.cliente != cliente) {
                r.put("estado", 4);
                r.put("mensaje", "Su cuenta está abierta en otro dispositivo.");
                return r;
            }
        }
        abrirSesion(cliente, vehiculos.get(0), imei);
        r.put("estado", 1);
        r.put("mensaje", "Bienvenido " + u.path("nombres").asText());
        return r;
    }

    /** Common checks of the three follow-up sign-in events; returns an error answer or null. */
    private ObjectNode comprobarSeguimiento(ObjectNode conductor, int idUsuario, String imei) {
        if (conductor == null) return respuesta(-1, "El conductor " + idUsuario + " no existe");
        if (!autenticados.contains(idUsuario + "|" + imei)) {
            return respuesta(-1, "Inicie sesión con su usuario y contraseña en este dispositivo primero");
        }
        return null;
    }

    synchronized ObjectNode cerrarSesionDispositivo(SocketIOClient cliente, JsonNode d) {
        int idUsuario = entero(d, "idUsuario", -1);
        String imei = texto(d, "imei") == null ? "" : texto(d, "imei");
        ObjectNode conductor = conductores.get(idUsuario);
        ObjectNode error = comprobarSeguimiento(conductor, idUsuario, imei);
        if (error != null) return error;
        ObjectNode usuario = usuarioDeVehiculo(conductor, entero(d, "idVehiculo", -1));
        if (usuario == null) usuario = usuariosPorVehiculo(conductor).get(0);
        List<Sesion> cerrar = new ArrayList<>();
        for (Sesion s : sesiones) {
            if (s.idUsuario == idUsuario && !s.imei.equals(imei) && s.cliente != cliente) cerrar.add(s);
        }
        cerrarSesiones(cerrar, "Su sesión se cerró porque su cuenta se abrió en otro dispositivo");
        abrirSesion(cliente, usuario, imei);
        String nombres = texto(d, "nombres") != null ? texto(d, "nombres") : usuario.path("nombres").asText();
        return respuesta(1, "Se cerró la sesión en el otro dispositivo. Bienvenido " + nombres);
    }

    synchronized ObjectNode logueoPorVehiculo(SocketIOClient cliente, JsonNode d) {
        int idUsuario = entero(d, "idUsuario", -1);
        String imei = texto(d, "imei") == null ? "" : texto(d, "imei");
        ObjectNode conductor = conductores.get(idUsuario);
        ObjectNode error = comprobarSeguimiento(conductor, idUsuario, imei);
        if (error != null) return error;
        int idVehiculo = entero(d, "idVehiculo", -1);
        ObjectNode usuario = usuarioDeVehiculo(conductor, idVehiculo);
        if (usuario == null) return respuesta(-1, "El vehículo " + idVehiculo + " no pertenece al conductor");
        for (Sesion s : sesiones) {
            if (s.idVehiculo == idVehiculo && !s.imei.equals(imei) && s.cliente != cliente) {
                return respuesta(4, "El vehículo " + usuario.path("placaVehiculo").asText() + " está en uso en otro dispositivo.");
            }
        }
        abrirSesion(cliente, usuario, imei);
        return respuesta(1, "Bienvenido " + usuario.path("nombres").asText() + ", vehículo " + usuario.path("placaVehiculo").asText());
    }

    synchronized ObjectNode cerrarSesionListaDispositivo(SocketIOClient cliente, JsonNode d) {
        int idUsuario = entero(d, "idUsuario", -1);
        String imei = texto(d, "imei") == null ? "" : texto(d, "imei");
        ObjectNode conductor = conductores.get(idUsuario);
        ObjectNode error = comprobarSeguimiento(conductor, idUsuario, imei);
        if (error != null) return error;
        int idVehiculo = entero(d, "idVehiculo", -1);
        ObjectNode usuario = usuarioDeVehiculo(conductor, idVehiculo);
        if (usuario == null) return respuesta(-1, "El vehículo " + idVehiculo + " no pertenece al conductor");
        List<Sesion> cerrar = new ArrayList<>();
        for (Sesion s : sesiones) {
            if (s.idVehiculo == idVehiculo && !s.imei.equals(imei) && s.cliente != cliente) cerrar.add(s);
        }
        String placa = usuario.path("placaVehiculo").asText();
        cerrarSesiones(cerrar, "Su sesión se cerró porque el vehículo " + placa + " se abrió en otro dispositivo");
        abrirSesion(cliente, usuario, imei);
        return respuesta(1, "Se cerró la sesión del vehículo " + placa + " en el otro dispositivo. Bienvenido "
                + usuario.path("nombres").asText());
    }

    private Solicitud buscarSolicitud(int idSolicitud, String idSolicitudCc) {
        if (idSolicitud > 0) return solicitudes.get(idSolicitud);
        if (idSolicitudCc != null && !idSolicitudCc.isEmpty()) {
            for (Solicitud s : solicitudes.values()) if (idSolicitudCc.equals(s.idSolicitudCc)) return s;
        }
        return null;
    }

    synchronized ObjectNode enviarTiempo(SocketIOClient cliente, JsonNode d) {
        ObjectNode conductor = conductorDeEvento(cliente, d);
        int idSolicitud = entero(d, "idSolicitud", 0);
        if (conductor == null) return respuesta(-1, "Conductor desconocido");
        String deuda = deuda(conductor);
        if (deuda != null) {
            ObjectNode m = json.createObjectNode();
            m.put("mensaje", deuda);
            m.put("idSolicitud", idSolicitud);
            Sesion s = sesionDe(cliente);
            if (s == null) {
                s = new Sesion();
                s.cliente = cliente;
                s.idUsuario = conductor.path("usuario").path("idUsuario").asInt();
            }
            emitir(s, "mensajeDeuda", m);
            return respuesta(2, deuda);
        }
        Solicitud sol = buscarSolicitud(idSolicitud, texto(d, "idSolicitudCc"));
        if (sol == null) return respuesta(0, "La solicitud " + idSolicitud + " no existe");
        if (!sol.estado.equals("nueva") && !sol.estado.equals("ofertada") && !sol.estado.equals("asignada")) {
            return respuesta(0, "La solicitud " + sol.idSolicitud + " ya no está disponible (" + sol.estado + ")");
        }
        Oferta o = new Oferta();
        o.idUsuario = conductor.path("usuario").path("idUsuario").asInt();
        o.tiempo = entero(d, "tiempo", 0);
        o.fecha = ahora();
        sol.ofertas.add(o);
        if (sol.estado.equals("nueva")) sol.estado = "ofertada";
        return respuesta(1, "Tiempo enviado: " + o.tiempo + " minutos");
    }

    synchronized ObjectNode cancelarSolicitud(SocketIOClient cliente, JsonNode d) {
        ObjectNode conductor = conductorDeEvento(cliente, d);
        int idSolicitud = entero(d, "idSolicitud", 0);
        Solicitud sol = buscarSolicitud(idSolicitud, texto(d, "idSolicitudCc"));
        ObjectNode c = ((ObjectNode) d).deepCopy();
        c.put("idConductor", conductor == null ? 0 : conductor.path("usuario").path("idUsuario").asInt());
        c.put("fecha", ahora());
        cancelaciones.add(c);
        if (sol != null) {
            sol.estado = "cancelada_conductor";
            sol.canceladaPor = conductor == null ? null : conductor.path("usuario").path("idUsuario").asInt();
        }
        return respuesta(1, sol != null ? "Solicitud " + sol.idSolicitud + " cancelada" : "Cancelación registrada");
    }

    synchronized ObjectNode validacionCallCenter(SocketIOClient cliente, JsonNode d) {
        ObjectNode v = validaciones.addObject();
        v.put("codigo", entero(d, "codigo", 0));
        ObjectNode conductor = conductorDeEvento(cliente, d);
        v.put("idUsuario", conductor == null ? entero(d, "idUsuario", 0) : conductor.path("usuario").path("idUsuario").asInt());
        v.put("fecha", ahora());
        return respuesta(1, "Validación registrada");
    }

    synchronized ObjectNode audio(SocketIOClient cliente, JsonNode d) {
        ObjectNode conductor = conductorDeEvento(cliente, d);
        if (conductor == null) return respuesta(-1, "Conductor desconocido");
        int tipo = entero(d, "tipo", 0);
        if (tipo < 1 || tipo > 3) return respuesta(-1, "Tipo de audio desconocido: " + tipo);
        String base64 = texto(d, "audio") == null ? "" : texto(d, "audio");
        Sesion propia = sesionDe(cliente);
        int idEmpresa = propia != null ? propia.idEmpresa : conductor.path("usuario").path("idEmpresa").asInt();
        int idEmisor = conductor.path("usuario").path("idUsuario").asInt();
        List<Sesion> destinos = new ArrayList<>();
        if (tipo != 1) {
            Set<SocketIOClient> vistos = new HashSet<>();
            for (Sesion s : sesiones) {
                if (s.cliente == null || s.cliente == cliente || !vistos.add(s.cliente)) continue;
                if (tipo == 3 || s.idEmpresa == idEmpresa) destinos.add(s);
            }
        }
        return relevarAudio(tipo, texto(d, "nombre"), base64, nombreCompleto(conductor), idEmisor, destinos);
    }

    private ObjectNode relevarAudio(int tipo, String nombre, String base64, String emisor, int idEmisor, List<Sesion> destinos) {
        int bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64).length;
        } catch (IllegalArgumentException e) {
            bytes = -1;
        }
        if (nombre == null || nombre.isEmpty()) nombre = "audio-" + System.currentTimeMillis() + ".3gp";
        String fecha = ahora();
        ObjectNode a = audios.addObject();
        a.put("tipo", tipo);
        a.put("nombre", nombre);
        a.put("bytes", bytes);
        a.put("emisor", emisor);
        a.put("idEmisor", idEmisor);
        a.put("fecha", fecha);
        ArrayNode para = a.putArray("destinatarios");
        ObjectNode evento = json.createObjectNode();
        evento.put("tipo", tipo);
        evento.put("nombre", nombre);
        evento.put("audio", base64);
        evento.put("emisor", emisor);
        evento.put("fecha", fecha);
        for (Sesion s : destinos) {
            emitir(s, "audio", evento);
            para.add(s.idUsuario);
        }
        ObjectNode r = respuesta(1, "Audio recibido (" + bytes + " bytes)");
        r.put("entregados", destinos.size());
        return r;
    }

    /**
     * Optional: a socket that connects with the query "idUsuario=..&imei=..[&idVehiculo=..]" (e.g. a
     * restarted or reconnected Servicio of a driver already signed in) becomes that driver's session
     * when iniciarSesion would have given estado 1 on that device: known driver, registered device,
     * no debt, no session of the driver on another device, vehicle (given or the first) not in use
     * elsewhere. Otherwise the socket simply stays unsigned.
     */
    synchronized void conectado(SocketIOClient cliente, String idUsuarioTexto, String imei, String idVehiculoTexto) {
        if (idUsuarioTexto == null || imei == null || imei.isEmpty()) return;
        int idUsuario;
        try {
            idUsuario = Integer.parseInt(idUsuarioTexto.trim());
        } catch (NumberFormatException e) {
            return;
        }
        ObjectNode conductor = conductores.get(idUsuario);
        if (conductor == null || deuda(conductor) != null) return;
        boolean registrado = false;
        for (JsonNode disp : conductor.get("dispositivos")) if (disp.asText().equals(imei)) registrado = true;
        if (!registrado) return;
        ObjectNode usuario = null;
        if (idVehiculoTexto != null) {
            try {
                usuario = usuarioDeVehiculo(conductor, Integer.parseInt(idVehiculoTexto.trim()));
            } catch (NumberFormatException e) {
                usuario = null;
            }
        }
        if (usuario == null) usuario = usuariosPorVehiculo(conductor).get(0);
        int idVehiculo = usuario.path("idVehiculo").asInt();
        for (Sesion s : sesiones) {
            if (s.imei.equals(imei) || s.cliente == cliente) continue;
            if (s.idUsuario == idUsuario || s.idVehiculo == idVehiculo) return;
        }
        autenticados.add(idUsuario + "|" + imei);
        abrirSesion(cliente, usuario, imei);
    }

    synchronized void desconectado(SocketIOClient cliente) {
        for (Iterator<Sesion> it = sesiones.iterator(); it.hasNext(); ) {
            if (it.next().cliente == cliente) it.remove();
        }
    }

    // ------------------------------------------------------------------------------------------
    // REST for the app

    synchronized ObjectNode registrarDispositivo(Map<String, String> p) {
        int idUsuario = entero(p, "idUsuario");
        ObjectNode conductor = conductores.get(idUsuario);
        if (conductor == null) return respuesta(-1, "El conductor " + p.get("idUsuario") + " no existe");
        String disp = p.get("idDispositivo");
        if (disp == null || disp.trim().isEmpty()) return respuesta(-1, "Falta el identificador del dispositivo");
        ArrayNode lista = (ArrayNode) conductor.get("dispositivos");
        boolean ya = false;
        for (JsonNode x : lista) if (x.asText().equals(disp)) ya = true;
        if (!ya) lista.add(disp);
        ObjectNode reg = dispositivosRegistrados.addObject();
        for (Map.Entry<String, String> e : p.entrySet()) reg.put(e.getKey(), e.getValue());
        reg.put("fecha", ahora());
        return respuesta(1, ya ? "El dispositivo ya estaba registrado. Ya puede iniciar sesión."
                : "Dispositivo registrado correctamente. Ya puede iniciar sesión.");
    }

    synchronized ObjectNode metadatos(Map<String, String> p) {
        ObjectNode m = metadatos.addObject();
        for (Map.Entry<String, String> e : p.entrySet()) m.put(e.getKey(), e.getValue());
        m.put("fecha", ahora());
        return respuesta(1, "Metadatos registrados");
    }

    synchronized ObjectNode recuperarClave(Map<String, String> p) {
        String usuario = p.get("usuario") == null ? "" : p.get("usuario").trim();
        ObjectNode conductor = conductorPorUsuario(usuario);
        if (conductor == null) return respuesta(-1, "El usuario " + usuario + " no existe");
        return respuesta(1, "Se enviaron las instrucciones para recuperar su contraseña al correo "
                + enmascarar(conductor.path("usuario").path("correo").asText()));
    }

    /** "pedro.jaramillo@correo.ec" -> "p*************o@correo.ec". */
    static String enmascarar(String correo) {
        int arroba = correo.indexOf('@');
        if (arroba < 1) return correo;
        String nombre = correo.substring(0, arroba);
        StringBuilder sb = new StringBuilder();
        sb.append(nombre.charAt(0));
        for (int i = 1; i < nombre.length() - 1; i++) sb.append('*');
        if (nombre.length() > 1) sb.append(nombre.charAt(nombre.length() - 1));
        return sb + correo.substring(arroba);
    }

    synchronized ObjectNode detalleProducto(Map<String, String> p) {
        Solicitud s = solicitudes.get(entero(p, "idSolicitud"));
        ObjectNode r = json.createObjectNode();
        if (s == null || s.idAplicativo != 27) {
            r.put("en", 0);
            r.put("m", s == null ? "La solicitud no existe" : "La solicitud no tiene productos");
            return r;
        }
        r.put("en", 1);
        r.put("idSolicitud", s.idSolicitud);
        ArrayNode productos = r.putArray("productos");
        for (String t : s.productos) productos.addObject().put("titulo", t);
        return r;
    }

    synchronized ObjectNode cerrarSesionRest(Map<String, String> p) {
        int idUsuario = entero(p, "idUsuario");
        int n = 0;
        for (Iterator<Sesion> it = sesiones.iterator(); it.hasNext(); ) {
            if (it.next().idUsuario == idUsuario) {
                it.remove();
                n++;
            }
        }
        ObjectNode r = json.createObjectNode();
        r.put("en", n > 0 ? 1 : 0);
        r.put("m", n > 0 ? "Sesión cerrada correctamente" : "El conductor no tiene una sesión abierta");
        return r;
    }

    synchronized ObjectNode cambiarClave(Map<String, String> p) {
        ObjectNode conductor = conductores.get(entero(p, "idUsuario"));
        if (conductor == null) return respuesta(-1, "El conductor " + p.get("idUsuario") + " no existe");
        String anterior = p.get("claveAnterior"), nueva = p.get("claveNueva");
        if (anterior == null || !anterior.equals(conductor.path("clave").asText())) {
            return respuesta(-1, "La contraseña actual es incorrecta");
        }
        if (nueva == null || nueva.trim().isEmpty()) return respuesta(-1, "La nueva contraseña no puede estar vacía");
        conductor.put("clave", nueva);
        return respuesta(1, "Su contraseña se cambió correctamente");
    }

    /** History rows of a driver in one year-month: data-file requests plus those handled since start, newest first. */
    synchronized ArrayNode historial(int idUsuario, int anio, int mes) {
        List<Object[]> filas = new ArrayList<>(); // {LocalDateTime, ObjectNode}
        ObjectNode conductor = conductores.get(idUsuario);
        if (conductor != null) {
            for (JsonNode h : conductor.get("historial")) {
                LocalDateTime f;
                try {
                    f = LocalDateTime.parse(h.path("fecha").asText(), FECHA_MINUTO);
                } catch (RuntimeException e) {
                    continue;
                }
                if (f.getYear() != anio || f.getMonthValue() != mes) continue;
                filas.add(new Object[]{f, fila(h.path("idSolicitud").asInt(), h.path("estado").asInt(),
                        h.path("b").asText(), h.path("cP").asText(), h.path("cS").asText(), f)});
            }
        }
        for (Solicitud s : solicitudes.values()) {
            if (s.fecha.getYear() != anio || s.fecha.getMonthValue() != mes) continue;
            int estado = estadoHistorial(s, idUsuario);
            if (estado == 0) continue;
            filas.add(new Object[]{s.fecha, fila(s.idSolicitud, estado, s.barrio, s.callePrincipal, s.calleSecundaria, s.fecha)});
        }
        Collections.sort(filas, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((LocalDateTime) b[0]).compareTo((LocalDateTime) a[0]);
            }
        });
        ArrayNode r = json.createArrayNode();
        for (Object[] f : filas) r.add((ObjectNode) f[1]);
        return r;
    }

    /** 0 when the driver had nothing to do with the request. */
    private static int estadoHistorial(Solicitud s, int idUsuario) {
        if (s.canceladaPor != null && s.canceladaPor == idUsuario) return H_CANCELADA_CONDUCTOR;
        Oferta propia = null;
        for (Oferta o : s.ofertas) if (o.idUsuario == idUsuario) propia = o;
        boolean asignada = s.asignadaA != null && s.asignadaA == idUsuario;
        if (propia == null && !asignada) return 0;
        if (s.estado.equals("cancelada_cliente")) return H_CANCELADA_CLIENTE;
        if (propia != null && Boolean.TRUE.equals(propia.aceptada)) return H_ATENDIDA;
        if (propia != null && Boolean.FALSE.equals(propia.aceptada)) return H_RECHAZADA;
        if (propia != null) return H_OFERTADA;
        return H_ASIGNADA;
    }

    private ObjectNode fila(int id, int estado, String b, String cP, String cS, LocalDateTime f) {
        ObjectNode o = json.createObjectNode();
        o.put("idSolicitud", id);
        o.put("estado", estado);
        o.put("b", b);
        o.put("cP", cP);
        o.put("cS", cS);
        o.put("d", f.getDayOfMonth());
        o.put("h", f.format(HORA));
        return o;
    }

    synchronized ObjectNode sugerencia(Map<String, String> p) {
        ObjectNode s = sugerencias.addObject();
        for (Map.Entry<String, String> e : p.entrySet()) s.put(e.getKey(), e.getValue());
        s.put("fecha", ahora());
        String persona = p.get("persona") == null || p.get("persona").trim().isEmpty() ? "" : ", " + p.get("persona").trim();
        return respuesta(1, "Gracias por escribirnos" + persona + ". Su mensaje fue recibido.");
    }

    static int entero(Map<String, String> p, String clave) {
        String v = p.get(clave);
        if (v == null) return -1;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Control side (customer and call center)

    /** Thrown for a control request that cannot be carried out; the HTTP side turns it into that status. */
    static class ErrorControl extends RuntimeException {
        final int codigo;

        ErrorControl(int codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    private ObjectNode conductorRequerido(Map<String, String> p, String clave) {
        String v = p.get(clave);
        if (v == null || v.trim().isEmpty()) throw new ErrorControl(400, "Falta el parámetro " + clave);
        ObjectNode c = conductores.get(entero(p, clave));
        if (c == null) throw new ErrorControl(404, "El conductor " + v + " no existe");
        return c;
    }

    private void llenarDatos(Solicitud s, Map<String, String> p) {
        s.barrio = valor(p, "barrio", "Centro");
        s.callePrincipal = valor(p, "callePrincipal", "Av. Universitaria");
        s.calleSecundaria = valor(p, "calleSecundaria", "");
        try {
            s.distancia = Double.parseDouble(valor(p, "distancia", "1.5"));
            s.idAplicativo = Integer.parseInt(valor(p, "id_aplicativo", "1"));
            s.username = p.containsKey("username") ? Integer.parseInt(p.get("username").trim()) : 5000 + s.idSolicitud;
            for (String t : valor(p, "tiempos", "10,15,20,25").split(",")) s.tiempos.add(Integer.parseInt(t.trim()));
        } catch (NumberFormatException e) {
            throw new ErrorControl(400, "Número inválido: " + e.getMessage());
        }
        if (s.tiempos.size() != 4) throw new ErrorControl(400, "tiempos debe tener 4 valores, p. ej. 10,15,20,25");
        String referencia = valor(p, "referencia", "");
        String productos = valor(p, "productos", "");
        if (!productos.isEmpty()) {
            s.referenciaCliente = referencia + "#" + productos;
        } else {
            s.referenciaCliente = referencia;
            int i = referencia.indexOf('#');
            if (i >= 0) productos = referencia.substring(i + 1);
        }
        for (String t : productos.split("<>")) if (!t.trim().isEmpty()) s.productos.add(t.trim());
    }

    private static String valor(Map<String, String> p, String clave, String porDefecto) {
        String v = p.get(clave);
        return v == null ? porDefecto : v;
    }

    private ObjectNode datosSolicitud(Solicitud s) {
        ObjectNode d = json.createObjectNode();
        if (s.idSolicitudCc == null) d.putNull("idSolicitudCc");
        else d.put("idSolicitudCc", s.idSolicitudCc);
        d.put("id_aplicativo", s.idAplicativo);
        ArrayNode t = d.putArray("tiempos");
        for (int x : s.tiempos) t.add(x);
        d.put("barrioCliente", s.barrio);
        d.put("callePrincipal", s.callePrincipal);
        d.put("calleSecundaria", s.calleSecundaria);
        d.put("distancia", s.distancia);
        d.put("referenciaCliente", s.referenciaCliente);
        return d;
    }

    synchronized ObjectNode nuevaSolicitud(Map<String, String> p) {
        Solicitud s = new Solicitud();
        s.idSolicitud = siguienteId;
        llenarDatos(s, p);
        List<Sesion> destinos = new ArrayList<>();
        if (p.get("idUsuario") != null && !p.get("idUsuario").trim().isEmpty()) {
            int id = conductorRequerido(p, "idUsuario").path("usuario").path("idUsuario").asInt();
            s.destinatarios.add(id);
            destinos.addAll(vivasDe(id));
        } else {
            Set<SocketIOClient> vistos = new HashSet<>();
            for (Sesion x : sesiones) {
                if (x.cliente != null && vistos.add(x.cliente)) {
                    destinos.add(x);
                    s.destinatarios.add(x.idUsuario);
                }
            }
        }
        siguienteId++;
        solicitudes.put(s.idSolicitud, s);
        ObjectNode evento = json.createObjectNode();
        ObjectNode sol = evento.putObject("solicitud");
        sol.put("idSolicitud", s.idSolicitud);
        sol.put("estadoSolicitud", 1);
        sol.put("username", s.username);
        sol.set("datosSolicitud", datosSolicitud(s));
        // the products as the request's characteristics (Solicitud.lC): the list shows them only when present
        ArrayNode lc = sol.putArray("lC");
        for (String t : s.productos) lc.addObject().put("caracteristica", t);
        for (Sesion x : destinos) emitir(x, "nuevaSolicitud", evento);
        ObjectNode r = json.createObjectNode();
        r.put("idSolicitud", s.idSolicitud);
        r.put("entregados", destinos.size());
        ArrayNode para = r.putArray("destinatarios");
        for (int id : s.destinatarios) para.add(id);
        return r;
    }

    private Solicitud solicitudRequerida(int id) {
        Solicitud s = solicitudes.get(id);
        if (s == null) throw new ErrorControl(404, "La solicitud " + id + " no existe");
        return s;
    }

    synchronized ObjectNode respuestaCliente(int id, Map<String, String> p) {
        Solicitud s = solicitudRequerida(id);
        String a = p.get("acepta") == null ? "" : p.get("acepta").trim().toLowerCase();
        boolean acepta;
        if (a.equals("1") || a.equals("true") || a.equals("si")) acepta = true;
        else if (a.equals("0") || a.equals("false") || a.equals("no")) acepta = false;
        else throw new ErrorControl(400, "acepta debe ser 1 o 0");
        if (!s.estado.equals("ofertada")) {
            throw new ErrorControl(409, "La solicitud " + id + " no tiene una oferta pendiente (estado " + s.estado + ")");
        }
        Oferta oferta = null;
        int quien = p.containsKey("idUsuario") ? entero(p, "idUsuario") : -1;
        for (Oferta o : s.ofertas) {
            if (o.aceptada == null && (quien < 0 || o.idUsuario == quien)) oferta = o;
        }
        if (oferta == null) throw new ErrorControl(409, "La solicitud " + id + " no tiene una oferta pendiente de ese conductor");
        oferta.aceptada = acepta;
        if (acepta) {
            s.estado = "aceptada";
        } else {
            boolean quedan = false;
            for (Oferta o : s.ofertas) if (o.aceptada == null) quedan = true;
            s.estado = quedan ? "ofertada" : "nueva";
        }
        ObjectNode evento = json.createObjectNode();
        evento.put("idSolicitud", s.idSolicitud);
        evento.put("acepta", acepta);
        int n = emitirA(oferta.idUsuario, "respuestaTiempo", evento);
        ObjectNode r = json.createObjectNode();
        r.put("estado", 1);
        r.put("idSolicitud", s.idSolicitud);
        r.put("idUsuario", oferta.idUsuario);
        r.put("tiempo", oferta.tiempo);
        r.put("acepta", acepta);
        r.put("entregados", n);
        return r;
    }

    /** The drivers a request concerns: those it was sent to, those who offered, the one it was assigned to. */
    private Set<Integer> interesados(Solicitud s) {
        Set<Integer> r = new LinkedHashSet<>(s.destinatarios);
        for (Oferta o : s.ofertas) r.add(o.idUsuario);
        if (s.asignadaA != null) r.add(s.asignadaA);
        return r;
    }

    synchronized ObjectNode cancelarPorCliente(int id) {
        Solicitud s = solicitudRequerida(id);
        if (s.estado.startsWith("cancelada") || s.estado.equals("retirada")) {
            throw new ErrorControl(409, "La solicitud " + id + " ya está " + s.estado);
        }
        s.estado = "cancelada_cliente";
        ObjectNode evento = json.createObjectNode();
        evento.put("idSolicitud", s.idSolicitud);
        int n = 0;
        for (int u : interesados(s)) n += emitirA(u, "clienteCancelo", evento);
        ObjectNode r = json.createObjectNode();
        r.put("estado", 1);
        r.put("idSolicitud", s.idSolicitud);
        r.put("entregados", n);
        return r;
    }

    synchronized ObjectNode retirar(int id) {
        Solicitud s = solicitudRequerida(id);
        if (s.estado.startsWith("cancelada") || s.estado.equals("retirada")) {
            throw new ErrorControl(409, "La solicitud " + id + " ya está " + s.estado);
        }
        Integer aceptado = null;
        for (Oferta o : s.ofertas) if (Boolean.TRUE.equals(o.aceptada)) aceptado = o.idUsuario;
        s.estado = "retirada";
        ObjectNode evento = json.createObjectNode();
        evento.put("idSolicitud", s.idSolicitud);
        int n = 0;
        for (int u : interesados(s)) {
            if (aceptado == null || u != aceptado) n += emitirA(u, "borrarSolicitud", evento);
        }
        ObjectNode r = json.createObjectNode();
        r.put("estado", 1);
        r.put("idSolicitud", s.idSolicitud);
        r.put("entregados", n);
        return r;
    }

    synchronized ObjectNode asignar(Map<String, String> p) {
        ObjectNode conductor = conductorRequerido(p, "idUsuario");
        Solicitud s = new Solicitud();
        s.idSolicitud = siguienteId;
        String cc = p.get("idSolicitudCc");
        s.idSolicitudCc = cc == null || cc.trim().isEmpty() ? "CC-" + s.idSolicitud : cc.trim();
        for (Solicitud x : solicitudes.values()) {
            if (s.idSolicitudCc.equals(x.idSolicitudCc)) throw new ErrorControl(409, "idSolicitudCc " + s.idSolicitudCc + " ya existe");
        }
        llenarDatos(s, p);
        try {
            s.tiempoAsignado = Integer.parseInt(valor(p, "tiempo", "15").trim());
        } catch (NumberFormatException e) {
            throw new ErrorControl(400, "tiempo inválido");
        }
        int idUsuario = conductor.path("usuario").path("idUsuario").asInt();
        s.asignadaA = idUsuario;
        s.destinatarios.add(idUsuario);
        s.estado = "asignada";
        siguienteId++;
        solicitudes.put(s.idSolicitud, s);
        ObjectNode evento = json.createObjectNode();
        evento.put("idSolicitudCc", s.idSolicitudCc);
        evento.put("tiempo", s.tiempoAsignado);
        evento.set("datosSolicitud", datosSolicitud(s));
        int n = emitirA(idUsuario, "solicitudAsignada", evento);
        ObjectNode r = json.createObjectNode();
        r.put("estado", 1);
        r.put("idSolicitud", s.idSolicitud);
        r.put("idSolicitudCc", s.idSolicitudCc);
        r.put("entregados", n);
        return r;
    }

    synchronized ObjectNode ponerDeuda(Map<String, String> p) {
        ObjectNode conductor = conductorRequerido(p, "idUsuario");
        String m = p.get("mensaje");
        if (m == null || m.trim().isEmpty()) conductor.putNull("deuda");
        else conductor.put("deuda", m);
        ObjectNode r = json.createObjectNode();
        r.put("estado", 1);
        r.put("idUsuario", conductor.path("usuario").path("idUsuario").asInt());
        r.set("deuda", conductor.get("deuda"));
        return r;
    }

    synchronized ObjectNode audioControl(Map<String, String> p) {
        int tipo = entero(p, "tipo");
        if (tipo < 1 || tipo > 3) throw new ErrorControl(400, "tipo debe ser 1 (call center), 2 (empresa) o 3 (todos)");
        String de = valor(p, "de", "central").trim();
        String base64 = p.get("audio");
        if (base64 == null || base64.trim().isEmpty()) base64 = Base64.getEncoder().encodeToString(Tono.wav(tipo));
        String nombre = valor(p, "nombre", "audio-" + System.currentTimeMillis() + ".wav");
        String emisor;
        int idEmisor;
        int idEmpresa;
        if (de.equalsIgnoreCase("central")) {
            emisor = "Central";
            idEmisor = 0;
            idEmpresa = -1;
            if (tipo == 2) {
                if (p.containsKey("idEmpresa")) idEmpresa = entero(p, "idEmpresa");
                else idEmpresa = conductorRequerido(p, "idUsuario").path("usuario").path("idEmpresa").asInt();
            }
        } else {
            Map<String, String> q = new LinkedHashMap<>();
            q.put("de", de);
            ObjectNode c = conductorRequerido(q, "de");
            emisor = nombreCompleto(c);
            idEmisor = c.path("usuario").path("idUsuario").asInt();
            List<Sesion> propias = vivasDe(idEmisor);
            idEmpresa = propias.isEmpty() ? c.path("usuario").path("idEmpresa").asInt() : propias.get(0).idEmpresa;
        }
        List<Sesion> destinos = new ArrayList<>();
        if (tipo == 1) {
            destinos.addAll(vivasDe(conductorRequerido(p, "idUsuario").path("usuario").path("idUsuario").asInt()));
        } else {
            Set<SocketIOClient> vistos = new HashSet<>();
            for (Sesion s : sesiones) {
                if (s.cliente == null || s.idUsuario == idEmisor || !vistos.add(s.cliente)) continue;
                if (tipo == 3 || s.idEmpresa == idEmpresa) destinos.add(s);
            }
        }
        return relevarAudio(tipo, nombre, base64, emisor, idEmisor, destinos);
    }

    synchronized ObjectNode estado() {
        ObjectNode r = json.createObjectNode();
        ArrayNode sols = r.putArray("solicitudes");
        for (Solicitud s : solicitudes.values()) {
            ObjectNode o = sols.addObject();
            o.put("idSolicitud", s.idSolicitud);
            if (s.idSolicitudCc == null) o.putNull("idSolicitudCc");
            else o.put("idSolicitudCc", s.idSolicitudCc);
            o.put("estado", s.estado);
            o.put("username", s.username);
            o.put("fecha", s.fecha.format(FECHA_HORA));
            o.setAll(datosSolicitud(s));
            ArrayNode prods = o.putArray("productos");
            for (String t : s.productos) prods.add(t);
            ArrayNode dest = o.putArray("destinatarios");
            for (int d : s.destinatarios) dest.add(d);
            ArrayNode ofs = o.putArray("ofertas");
            for (Oferta of : s.ofertas) ofs.add(oferta(of));
            if (s.ofertas.isEmpty()) o.putNull("oferta");
            else o.set("oferta", oferta(s.ofertas.get(s.ofertas.size() - 1)));
            if (s.asignadaA == null) o.putNull("asignadaA");
            else {
                o.put("asignadaA", s.asignadaA);
                o.put("tiempoAsignado", s.tiempoAsignado);
            }
            if (s.canceladaPor == null) o.putNull("canceladaPor");
            else o.put("canceladaPor", s.canceladaPor);
        }
        ArrayNode ses = r.putArray("sesiones");
        for (Sesion s : sesiones) {
            ObjectNode o = ses.addObject();
            ObjectNode c = conductores.get(s.idUsuario);
            o.put("idUsuario", s.idUsuario);
            o.put("usuario", c == null ? "" : c.path("usuario").path("usuario").asText());
            o.put("idVehiculo", s.idVehiculo);
            o.put("placa", placa(s.idVehiculo));
            o.put("idEmpresa", s.idEmpresa);
            o.put("imei", s.imei);
            o.put("origen", s.cliente == null ? "datos" : "socket");
            if (s.cliente == null) o.putNull("socket");
            else o.put("socket", s.cliente.getSessionId().toString());
            o.put("desde", s.desde);
        }
        ArrayNode cond = r.putArray("conductores");
        for (ObjectNode c : conductores.values()) {
            ObjectNode o = cond.addObject();
            o.put("idUsuario", c.path("usuario").path("idUsuario").asInt());
            o.put("usuario", c.path("usuario").path("usuario").asText());
            o.put("nombre", nombreCompleto(c));
            o.put("idEmpresa", c.path("usuario").path("idEmpresa").asInt());
            o.set("deuda", c.get("deuda") == null ? json.nullNode() : c.get("deuda"));
            o.set("dispositivos", c.get("dispositivos").deepCopy());
            ArrayNode vs = o.putArray("vehiculos");
            for (ObjectNode u : usuariosPorVehiculo(c)) vs.add(u.path("idVehiculo").asInt());
        }
        r.set("cancelaciones", cancelaciones.deepCopy());
        r.set("validaciones", validaciones.deepCopy());
        r.set("metadatos", metadatos.deepCopy());
        r.set("sugerencias", sugerencias.deepCopy());
        r.set("audios", audios.deepCopy());
        r.set("dispositivosRegistrados", dispositivosRegistrados.deepCopy());
        r.set("emitidos", emitidos.deepCopy());
        r.set("empresas", empresas.deepCopy());
        return r;
    }

    private ObjectNode oferta(Oferta of) {
        ObjectNode o = json.createObjectNode();
        o.put("idUsuario", of.idUsuario);
        o.put("tiempo", of.tiempo);
        o.put("fecha", of.fecha);
        if (of.aceptada == null) o.putNull("aceptada");
        else o.put("aceptada", of.aceptada);
        return o;
    }
}
