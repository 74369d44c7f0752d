// Part of the stand-in for the app's server (stubs/server): the bytes of a short WAV tone for /suplente/audio without data.
package servidor;

/** A short 8 kHz, 8-bit mono WAV tone; its pitch depends on the audio type so the three are told apart. */
final class Tono {

    private Tono() {
    }

    static byte[] wav(int tipo) {
        int muestras = 1600; // 0.2 s
        double hz = 330 + 110 * tipo;
        byte[] b = new byte[44 + muestras];
        escribir(b, 0, "RIFF");
        entero(b, 4, 36 + muestras);
        escribir(b, 8, "WAVE");
        escribir(b, 12, "fmt ");
        entero(b, 16, 16);
        corto(b, 20, 1);      // PCM
        corto(b, 22, 1);      // mono
        entero(b, 24, 8000);  // sample rate
        entero(b, 28, 8000);  // byte rate
        corto(b, 32, 1);      // block align
        corto(b, 34, 8);      // bits
        escribir(b, 36, "data");
        entero(b, 40, muestras);
        for (int i = 0; i < muestras; i++) {
            b[44 + i] = (byte) (128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return b;
    }

    private static void escribir(byte[] b, int en, String s) {
        for (int i = 0; i < s.length(); i++) b[en + i] = (byte) s.charAt(i);
    }

    private static void entero(byte[] b, int en, int v) {
        for (int i = 0; i < 4; i++) b[en + i] = (byte) (v >>> (8 * i));
    }

    private static void corto(byte[] b, int en, int v) {
        b[en] = (byte) v;
        b[en + 1] = (byte) (v >>> 8);
    }
}
