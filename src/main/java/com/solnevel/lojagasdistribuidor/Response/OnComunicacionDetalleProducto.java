package com.solnevel.lojagasdistribuidor.Response;

import com.solnevel.lojagasdistribuidor.Modelo.DetalleProducto;

/**
 * Respuesta del detalle de producto (null si fallo).
 */
public interface OnComunicacionDetalleProducto {

    void respuestaProducto(DetalleProducto detalleProducto);
}
