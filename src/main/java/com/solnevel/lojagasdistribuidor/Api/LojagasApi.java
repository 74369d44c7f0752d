/*
 * Declares the Retrofit endpoints the app calls on its backend, one method per request. Each
 * method returns a Call that the caller executes or enqueues, and the response body is converted
 * into the named model or ResponseApi type. Most methods post form-encoded bodies whose keys come
 * from the @Field annotations, so the server sees those names, not the Java parameter names.
 * Relative paths resolve against the base URL given when the Retrofit instance is built, while
 * paths starting with a slash resolve against the host root. No state is held, and each call is
 * independent.
 */
package com.solnevel.lojagasdistribuidor.Api;

import com.solnevel.lojagasdistribuidor.Modelo.CerrarSesion;
import com.solnevel.lojagasdistribuidor.Modelo.DetalleProducto;
import com.solnevel.lojagasdistribuidor.Modelo.Historial;
import com.solnevel.lojagasdistribuidor.Response.ResponseApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface LojagasApi {

    //SERVICIO DE CERRAR SESION
    @FormUrlEncoded
    @POST("ktaxi-driver/cerrar-session-driver")
    Call<CerrarSesion> enviarCerrarSesion(@Field("idUsuario") int idUsuario,
                                          @Field("idAplicativo") int idAplicativo);

    /**
     * Sends the device and app metadata for a user. The int fields go into the form body as
     * decimal text, like every other number in this interface. The trailing slash in the path is
     * kept, so the server sees the route exactly as written.
     */
    @FormUrlEncoded
    @POST("ktaxi-driver/meta/")
    Call<ResponseApi> enviarMetaData(@Field("idPlataformaKtaxi") int idPlataformaKtaxi,
                                     @Field("versionKtaxi") String versionKtaxi,
                                     @Field("versionSo") String versionSo,
                                     @Field("marca") String marca,
                                     @Field("modelo") String modelo,
                                     @Field("idUsuario") int idUsuario);

    //SERVICIO DE SOLICITUD
    @FormUrlEncoded
    @Headers("version: 3.1.2")
    @POST("k/pedido/inf-cli-cp/")
    Call<DetalleProducto> detalleProducto(@Field("idSolicitud") int idSolicitud,
                                          @Field("idPlataforma") int idPlataforma,
                                          @Field("imei") String imei,
                                          @Field("marca") String marca,
                                          @Field("modelo") String modelo,
                                          @Field("so") String so,
                                          @Field("vs") String vs,
                                          @Field("idAplicativo") String idAplicativo,
                                          @Field("idConductor") int idUsuario,
                                          @Field("idVehiculo") int idVehiculo,
                                          @Field("username") int username);

    //METODO PARA EL CAMBIO DE CONTRASEÑA
    @FormUrlEncoded
    @POST("ktaxi-driver/cambiar-clave-driver/")
    Call<ResponseApi> cambioClave(@Field("idUsuario") int idConductor,
                                  @Field("claveAnterior") String claveActual,
                                  @Field("claveNueva") String claveNueva,
                                  @Field("idAplicativo") int idAplicativo);

    //CAMBIO PARA LA RECUPERACION
    @FormUrlEncoded
    @POST("ktaxi-driver/recuperar-contrasenia-driver/")
    Call<ResponseApi> recuperarContrasenia(@Field("usuario") String usuario,
                                           @Field("idAplicativo") int idAplicativo);

    @GET("/ktaxi-driver/historial/anio-mes/{idUsuario}/{anio}/{mes}/{tipo}")
    Call<ResponseApi> historialSolicitud(
            @Path("idUsuario") int idUsuario,
            @Path("anio") int anio,
            @Path("mes") int mes,
            @Path("tipo") int tipo);

    //POST ENVIO DE MENSAJES
    @FormUrlEncoded
    @POST("/feedback/enviar-contactenos")
    Call<ResponseApi> enviarSugerencia(@Field("tipo") int tipo,
                                       @Field("idAplicativo") int idAplicativo,
                                       @Field("idCliente") int idCliente,
                                       @Field("idUsuario") int idUsuario,
                                       @Field("idClienteUsuario") int idClienteUsuario,
                                       @Field("idPlataformaKtaxi") int idPlataformaKtaxi,
                                       @Field("idSolicitud") int idSolicitud,
                                       @Field("persona") String persona,
                                       @Field("correo") String correo,
                                       @Field("telefono") String telefono,
                                       @Field("motivo") String motivo,
                                       @Field("mensaje") String mensaje,
                                       @Field("latitud") double latitud,
                                       @Field("longitud") double longitud,
                                       @Field("versionApp") String versionApp,
                                       @Field("versionSo") String versionSo,
                                       @Field("marca") String marca,
                                       @Field("modelo") String modelo,
                                       @Field("tipoRed") int tipoRed,
                                       @Field("usandoGps") int usandoGps,
                                       @Field("tipoConexion") int tipoConexion,
                                       @Field("operadora") String operadora,
                                       @Field("imei") String imei,
                                       @Field("APP") int APP,
                                       @Field("paisSeleccionado") String paisSeleccionado,
                                       @Field("idCiudad") int idCiudad);

    //POST DEL HISTORIAL POR AÑO Y MES
    @FormUrlEncoded
    @POST("ktaxi-driver/historial/anio-mes")
    Call<List<Historial>> obtenerHistorialAnioMes(@Field("idUsuario") int idUsuario,
                                                  @Field("anio") int anio,
                                                  @Field("mes") int mes,
                                                  @Field("tipo") int tipo,
                                                  @Field("desde") int desde,
                                                  @Field("cuantos") int cuantos);

    //IMEI
    @FormUrlEncoded
    @POST("imei-conductor/registrar")
    Call<ResponseApi> validarImei(@Field("idUsuario") int idUsuario,
                                  @Field("idDispositivo") String idDispositivo,
                                  @Field("marca") String marca,
                                  @Field("modelo") String modelo,
                                  @Field("versionSo") String versionSo,
                                  @Field("versionAplicativo") String versionAplicativo,
                                  @Field("ltGps") double ltGps,
                                  @Field("lgGps") double lgGps);
}
