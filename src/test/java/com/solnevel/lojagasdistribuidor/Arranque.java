/*
 * Runs the app without a device. main starts ServidorSuplente when port 8095 is free, runs the
 * nested Robolectric test through JUnitCore, then stops that server and exits with the test
 * outcome. The test opens the launcher activity, prints its visible texts and renders the screen
 * into a fixed-size PNG.
 */
package com.solnevel.lojagasdistribuidor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSuplente;

/**
 * The README's start command: the stand-in server (unless one already listens on the settings'
 * port), then the app from its launcher activity under Robolectric. Prints the texts of the screen
 * that opened and saves a PNG of it in target/pantalla.png.
 */
public class Arranque {

    public static void main(String[] args) {
        ServidorSuplente servidor = null;
        // A successful connect means something already listens on 8095, so servidor stays null.
        // Any failure, such as a refused connection, starts a new server on 8095 and 8096 with the
        // JSON data file.
        try (Socket ocupado = new Socket("127.0.0.1", 8095)) {
            System.out.println("Servidor suplente ya en marcha en 127.0.0.1:8095");
        } catch (Exception libre) {
            servidor = ServidorSuplente.iniciar(8095, 8096, new File("stubs/server/datos.json"));
        }
        Result resultado = JUnitCore.runClasses(Pantalla.class);
        resultado.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Only a server started here is stopped; one found already running is left alone.
        if (servidor != null) {
            servidor.detener();
        }
        // The exit code is 0 only when every test passed.
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Pantalla {
        @Test
        public void abrir() throws Exception {
            Application app = ApplicationProvider.getApplicationContext();
            Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> clase = Class.forName(inicio.getComponent().getClassName()).asSubclass(Activity.class);
            Activity actividad = Robolectric.buildActivity(clase, inicio).setup().get();
            View raiz = actividad.getWindow().getDecorView();
            System.out.println("Pantalla: " + clase.getSimpleName());
            imprimirTextos(raiz);
            // EXACTLY specs force a 720x1280 px screen, so the layout matches the bitmap size.
            raiz.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            raiz.layout(0, 0, 720, 1280);
            Bitmap imagen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(imagen));
            // The target directory must already exist, otherwise FileOutputStream throws and the
            // test fails.
            File png = new File("target/pantalla.png");
            try (FileOutputStream salida = new FileOutputStream(png)) {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
            }
            System.out.println("Imagen: " + png.getAbsolutePath());
        }

        private void imprimirTextos(View vista) {
            // An invisible or gone view ends the walk for its whole subtree, so hidden texts are
            // never printed.
            if (vista.getVisibility() != View.VISIBLE) {
                return;
            }
            if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
                System.out.println("  " + ((TextView) vista).getText());
            }
            if (vista instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                    imprimirTextos(((ViewGroup) vista).getChildAt(i));
                }
            }
        }
    }
}
