/*
 * Holds one requested product as a single text; Solicitud keeps a list of these under lC.
 */
package com.solnevel.lojagasdistribuidor.Modelo;

/**
 * Un producto (caracteristica) de la solicitud.
 */
public class Pedido {

    private String caracteristica;

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }
}
