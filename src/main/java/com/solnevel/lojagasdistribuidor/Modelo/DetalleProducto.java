/*
 * Reply of the product-detail call. PresenterDetalleProducto passes it to its listener as is, or
 * passes null when the call fails or the HTTP status is not successful; en is never checked there.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

import java.util.List;

/**
 * Respuesta del servicio de detalle de producto (en == 1 es correcta).
 */
public class DetalleProducto {

    private int en;
    private int idSolicitud;
    private List<Producto> productos;

    public int getEn() {
        return en;
    }

    public void setEn(int en) {
        this.en = en;
    }

    public int getIdSolicitud() {
        return idSolicitud;
    }

    public void setIdSolicitud(int idSolicitud) {
        this.idSolicitud = idSolicitud;
    }

    public List<Producto> getProductos() {
        return productos;
    }

    public void setProductos(List<Producto> productos) {
        this.productos = productos;
    }

    /**
     * Static nested class, so Gson or any caller can create it without an outer instance; it keeps
     * nothing but the title.
     */
    public static class Producto {

        private String titulo;

        public String getTitulo() {
            return titulo;
        }

        public void setTitulo(String titulo) {
            this.titulo = titulo;
        }
    }
}
