// Stand-in for the app's server (socket + REST + control side), used by the tests and by the README's start command.
package servidor;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.EventLoopGroup;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's server, played locally on 127.0.0.1: Socket.IO (netty-socketio) on one port, the REST
 * API plus the control paths (/suplente/...) on another. Every answer is computed from a fresh
 * in-memory copy of the data file and from what the clients did since the start; the file is never
 * written. The protocol is the one in the project's notes (events, payload keys, REST and control paths).
 */
public class ServidorSuplente {

    public static final String HOST = "127.0.0.1";
    public static final int PUERTO_API = 8095;
    public static final int PUERTO_SOCKET = 8096;

    private final Estado estado;
    private final SocketIOServer socket;
    private final HttpServer http;
    private final ExecutorService hilosHttp;
    private boolean detenido;

    private ServidorSuplente(Estado estado, SocketIOServer socket, HttpServer http, ExecutorService hilosHttp) {
        this.estado = estado;
        this.socket = socket;
        this.http = http;
        this.hilosHttp = hilosHttp;
    }

    /**
     * Loads a fresh copy of {@code datos} and starts both servers on 127.0.0.1.
     *
     * @throws UncheckedIOException when the data file cannot be read or a port cannot be bound
     */
    public static ServidorSuplente iniciar(int puertoApi, int puertoSocket, File datos) {
        Estado estado;
        try {
            estado = new Estado(datos);
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo leer el archivo de datos " + datos, e);
        }
        SocketIOServer socket = crearSocket(estado, puertoSocket);
        socket.start();
        ExecutorService hilos = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "suplente-http-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, puertoApi), 50);
        } catch (IOException e) {
            detenerSocket(socket);
            hilos.shutdownNow();
            throw new UncheckedIOException("No se pudo abrir el puerto " + puertoApi, e);
        }
        http.createContext("/", new ApiHttp(estado));
        http.setExecutor(hilos);
        http.start();
        return new ServidorSuplente(estado, socket, http, hilos);
    }

    /** Stops both servers and frees both ports (takes well under a second), so the next test can start again. */
    public synchronized void detener() {
        if (detenido) return;
        detenido = true;
        http.stop(0);
        hilosHttp.shutdownNow();
        detenerSocket(socket);
    }

    private static SocketIOServer crearSocket(final Estado estado, int puerto) {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(puerto);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config);
        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient cliente) {
                HandshakeData h = cliente.getHandshakeData();
                estado.conectado(cliente, h.getSingleUrlParam("idUsuario"), h.getSingleUrlParam("imei"),
                        h.getSingleUrlParam("idVehiculo"));
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient cliente) {
                estado.desconectado(cliente);
            }
        });
        escuchar(server, estado, "iniciarSesion");
        escuchar(server, estado, "cerrarSesionDispositivo");
        escuchar(server, estado, "logueoPorVehiculo");
        escuchar(server, estado, "cerrarSesionListaDispositivo");
        escuchar(server, estado, "enviarTiempo");
        escuchar(server, estado, "cancelarSolicitud");
        escuchar(server, estado, "validacionCallCenter");
        escuchar(server, estado, "audio");
        return server;
    }

    private static void escuchar(SocketIOServer server, final Estado estado, final String evento) {
        server.addEventListener(evento, JsonNode.class, new DataListener<JsonNode>() {
            @Override
            public void onData(SocketIOClient cliente, JsonNode datos, AckRequest ack) {
                ObjectNode r;
                try {
                    r = atender(estado, evento, cliente, comoObjeto(estado, datos));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    r = estado.json.createObjectNode();
                    r.put("estado", -1);
                    r.put("mensaje", "Error del servidor suplente en " + evento + ": " + e);
                }
                if (ack.isAckRequested()) ack.sendAckData(r);
            }
        });
    }

    private static ObjectNode atender(Estado estado, String evento, SocketIOClient cliente, ObjectNode d) {
        switch (evento) {
            case "iniciarSesion":
                return estado.iniciarSesion(cliente, d);
            case "cerrarSesionDispositivo":
                return estado.cerrarSesionDispositivo(cliente, d);
            case "logueoPorVehiculo":
                return estado.logueoPorVehiculo(cliente, d);
            case "cerrarSesionListaDispositivo":
                return estado.cerrarSesionListaDispositivo(cliente, d);
            case "enviarTiempo":
                return estado.enviarTiempo(cliente, d);
            case "cancelarSolicitud":
                return estado.cancelarSolicitud(cliente, d);
            case "validacionCallCenter":
                return estado.validacionCallCenter(cliente, d);
            case "audio":
                return estado.audio(cliente, d);
            default:
                throw new IllegalArgumentException(evento);
        }
    }

    /** The payload as an object: a JSON object as is, a string holding JSON parsed, anything else empty. */
    private static ObjectNode comoObjeto(Estado estado, JsonNode datos) {
        if (datos != null && datos.isObject()) return (ObjectNode) datos;
        if (datos != null && datos.isTextual()) {
            try {
                JsonNode n = estado.json.readTree(datos.asText());
                if (n != null && n.isObject()) return (ObjectNode) n;
            } catch (IOException e) {
                // not JSON: fall through
            }
        }
        return estado.json.createObjectNode();
    }

    /**
     * SocketIOServer.stop() shuts its event loops down with netty's default 2 s quiet period; shutting
     * them down first with none makes the port free at once (stop() then finds them already terminated).
     */
    private static void detenerSocket(SocketIOServer server) {
        for (String nombre : new String[]{"bossGroup", "workerGroup"}) {
            try {
                Field f = SocketIOServer.class.getDeclaredField(nombre);
                f.setAccessible(true);
                EventLoopGroup g = (EventLoopGroup) f.get(server);
                if (g != null) g.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly(3, TimeUnit.SECONDS);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // fall back to the library's own (slower) stop below
            }
        }
        try {
            server.stop();
        } catch (RuntimeException e) {
            // never started (bind failed) or already stopped
        }
    }

    /** 127.0.0.1:8095 (REST + control) and :8096 (socket); data file stubs/server/datos.json or args[0]. Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        File datos = new File(args.length > 0 ? args[0] : "stubs/server/datos.json");
        final ServidorSuplente s = iniciar(PUERTO_API, PUERTO_SOCKET, datos);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                s.detener();
            }
        }));
        System.out.println("Servidor suplente en marcha (datos: " + datos.getAbsolutePath() + ")");
        System.out.println("  API REST:  http://" + HOST + ":" + PUERTO_API + "/api/");
        System.out.println("  control:   http://" + HOST + ":" + PUERTO_API + "/suplente/estado");
        System.out.println("  socket:    http://" + HOST + ":" + PUERTO_SOCKET);
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
