package com.solnevel.lojagasdistribuidor.Modelo;

/**
 * Un mensaje de voz del chat.
 * tipo: 1 call center, 2 empresa, 3 todos. propio: lo envio este conductor.
 */
public class ChatBroadCast {

    // nombre del archivo de audio
    private String nombre;
    // quien lo envio
    private String emisor;
    // "yyyy-MM-dd HH:mm:ss"
    private String fecha;
    private int tipo;
    private boolean propio;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getEmisor() {
        return emisor;
    }

    public void setEmisor(String emisor) {
        this.emisor = emisor;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public boolean isPropio() {
        return propio;
    }

    public void setPropio(boolean propio) {
        this.propio = propio;
    }

    /**
     * Avisa que llegaron mensajes del call center.
     */
    public interface OnMensajesCallCenter {
        void cargarMensajes();
    }
}
