package com.solnevel.lojagasdistribuidor.Clase;

import android.os.Bundle;

import com.solnevel.lojagasdistribuidor.Util.Funciones;

/**
 * Pantalla principal (placeholder: se completa despues).
 */
public class MainActivity extends Funciones {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
