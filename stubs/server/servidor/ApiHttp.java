// Part of the stand-in for the app's server (stubs/server): the REST side for the app and the control side for tests.
package servidor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler for every path on the HTTP port. App paths (Retrofit, form-urlencoded) answer 200 with
 * the protocol's JSON even on a refusal; control paths (/suplente/...) answer 400/404/409 with
 * {estado -1, mensaje} when they cannot be carried out.
 */
class ApiHttp implements HttpHandler {

    private static final Pattern HISTORIAL_GET =
            Pattern.compile("(?:/api)?/ktaxi-driver/historial/anio-mes/(-?\\d+)/(\\d+)/(\\d+)/(-?\\d+)");
    private static final Pattern SOLICITUD_ACCION = Pattern.compile("/suplente/solicitud/(\\d+)/(respuesta|cancelar|retirar)");

    private static final java.util.Set<String> RUTAS_POST = new java.util.HashSet<>(java.util.Arrays.asList(
            "/api/imei-conductor/registrar", "/api/ktaxi-driver/meta", "/api/ktaxi-driver/recuperar-contrasenia-driver",
            "/api/k/pedido/inf-cli-cp", "/api/ktaxi-driver/cerrar-session-driver", "/api/ktaxi-driver/cambiar-clave-driver",
            "/api/ktaxi-driver/historial/anio-mes", "/feedback/enviar-contactenos", "/api/feedback/enviar-contactenos",
            "/suplente/solicitud", "/suplente/asignar", "/suplente/deuda", "/suplente/audio"));

    private final Estado estado;

    ApiHttp(Estado estado) {
        this.estado = estado;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath();
            while (ruta.length() > 1 && ruta.endsWith("/")) ruta = ruta.substring(0, ruta.length() - 1);
            String metodo = ex.getRequestMethod().toUpperCase();
            Map<String, String> p = parametros(ex);
            JsonNode r;
            try {
                r = atender(ruta, metodo, p);
            } catch (Estado.ErrorControl e) {
                enviar(ex, e.codigo, error(e.getMessage()));
                return;
            }
            if (r == null) {
                enviar(ex, 404, error("Ruta desconocida: " + metodo + " " + ex.getRequestURI().getPath()));
            } else if (r.path("_metodo").asBoolean(false)) {
                enviar(ex, 405, error("Use POST para " + ruta));
            } else {
                enviar(ex, 200, r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            enviar(ex, 500, error("Error interno del servidor suplente: " + e));
        }
    }

    private JsonNode atender(String ruta, String metodo, Map<String, String> p) {
        boolean post = metodo.equals("POST");
        Matcher m = HISTORIAL_GET.matcher(ruta);
        if (m.matches()) {
            JsonNode filas = estado.historial(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            ObjectNode r = estado.json.createObjectNode();
            r.put("estado", 1);
            r.put("mensaje", filas.size() + " solicitudes");
            r.set("lH", filas);
            return r;
        }
        if (ruta.equals("/suplente/estado")) return estado.estado();
        if (!post) return RUTAS_POST.contains(ruta) || SOLICITUD_ACCION.matcher(ruta).matches() ? metodoIncorrecto() : null;
        return atenderPost(ruta, p);
    }

    private JsonNode atenderPost(String ruta, Map<String, String> p) {
        switch (ruta) {
            case "/api/imei-conductor/registrar":
                return estado.registrarDispositivo(p);
            case "/api/ktaxi-driver/meta":
                return estado.metadatos(p);
            case "/api/ktaxi-driver/recuperar-contrasenia-driver":
                return estado.recuperarClave(p);
            case "/api/k/pedido/inf-cli-cp":
                return estado.detalleProducto(p);
            case "/api/ktaxi-driver/cerrar-session-driver":
                return estado.cerrarSesionRest(p);
            case "/api/ktaxi-driver/cambiar-clave-driver":
                return estado.cambiarClave(p);
            case "/api/ktaxi-driver/historial/anio-mes":
                return historialPost(p);
            case "/feedback/enviar-contactenos":
            case "/api/feedback/enviar-contactenos":
                return estado.sugerencia(p);
            case "/suplente/solicitud":
                return estado.nuevaSolicitud(p);
            case "/suplente/asignar":
                return estado.asignar(p);
            case "/suplente/deuda":
                return estado.ponerDeuda(p);
            case "/suplente/audio":
                return estado.audioControl(p);
            default:
                break;
        }
        Matcher m = SOLICITUD_ACCION.matcher(ruta);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            if (m.group(2).equals("respuesta")) return estado.respuestaCliente(id, p);
            if (m.group(2).equals("cancelar")) return estado.cancelarPorCliente(id);
            return estado.retirar(id);
        }
        return null;
    }

    private JsonNode historialPost(Map<String, String> p) {
        JsonNode filas = estado.historial(Estado.entero(p, "idUsuario"), Estado.entero(p, "anio"), Estado.entero(p, "mes"));
        int desde = Math.max(0, Estado.entero(p, "desde"));
        int cuantos = Estado.entero(p, "cuantos");
        com.fasterxml.jackson.databind.node.ArrayNode r = estado.json.createArrayNode();
        for (int i = desde; i < filas.size() && (cuantos <= 0 || i < desde + cuantos); i++) r.add(filas.get(i));
        return r;
    }

    private JsonNode metodoIncorrecto() {
        ObjectNode o = estado.json.createObjectNode();
        o.put("_metodo", true);
        return o;
    }

    private ObjectNode error(String mensaje) {
        ObjectNode o = estado.json.createObjectNode();
        o.put("estado", -1);
        o.put("mensaje", mensaje);
        return o;
    }

    private void enviar(HttpExchange ex, int codigo, JsonNode cuerpo) throws IOException {
        byte[] b = estado.json.writeValueAsBytes(cuerpo);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    /** Query string and form-urlencoded body together (the body wins). */
    private static Map<String, String> parametros(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decodificar(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        in.close();
        String tipo = ex.getRequestHeaders().getFirst("Content-Type");
        if (buf.size() > 0 && (tipo == null || tipo.toLowerCase().contains("x-www-form-urlencoded"))) {
            decodificar(new String(buf.toByteArray(), "UTF-8"), p);
        }
        return p;
    }

    private static void decodificar(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String par : s.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i);
            String v = i < 0 ? "" : par.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }
}
