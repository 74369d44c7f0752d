/*
 * Collects device, network, location and date helpers, plus per-topic local storage of session
 * data, into one activity base class that other screens can extend. Each stored value is a JSON
 * string under the key "config" in its own private preference file; a "guardar" method writes it,
 * an "obtener" method reads it back (or gives a fresh default object), and a "clear" method wipes
 * the file. Dialog, keyboard, store, toast and logout helpers use this activity's own context or
 * window, so they only work on an instance that is a running activity. The progress dialog shown
 * by either "mostrar" method is kept in a field so that ocultarProgressDialog can later dismiss
 * it. sesionCerrada clears every store in turn and then opens the login screen.
 */
package com.solnevel.lojagasdistribuidor.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevel.lojagasdistribuidor.Clase.Login;
import com.solnevel.lojagasdistribuidor.Clase.Preferencia;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Extends AppCompatActivity so that subclasses get these helpers and the activity calls they make,
 * such as runOnUiThread, startActivity, finish and getSharedPreferences.
 */
public class Funciones extends AppCompatActivity {
    /**
     * Key under which each preference file keeps its single JSON value; every guardar/obtener pair
     * reads and writes this same key.
     */
    private final String preferenceConfig = "config";
    /**
     * Names of the separate preference files, one per stored topic; each clear method wipes the
     * whole file, not just the "config" key.
     */
    public static final String preferenceLogin = "login";
    public static final String preferenceDatosUsuario = "datosUsuario";
    public static final String preferenceSolicitud = "solicitud";
    public static final String preferenceEstadoActividadConductor = "estadoActividadConductor";
    public static final String preferenceNumeroSolicitudesPendiente = "numeroSolicitudesPendiente";
    public static final String preferenceSeguimiento = "seguimiento";
    public static final String preferenceIdSolicitudActiva = "idSolicitudActiva";
    public static final String preferenceTiempoAnterior = "tiempoAnterior";
    /**
     * Set by obtenerImagen on each call to the loader's shared instance.
     */
    private ImageLoader imageLoader;
    /**
     * Holds the dialog most recently shown by a "mostrar" method; a later call replaces the
     * reference, so ocultarProgressDialog dismisses only the latest one.
     */
    private ProgressDialog pDialog;
    protected PowerManager.WakeLock wakelock;
    /**
     * Results returned by getConnectivityStatus; they are this class's own codes, not the
     * ConnectivityManager type values.
     */
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;


    /**
     * Builds a device identifier and returns it hashed with SHA256, so callers always get 64 hex
     * characters rather than the raw id.
     */
    public String obtenerIMEI(Context ctx) {
        String deviceId = "";
        // From Android 10 (API 29) on, the telephony device id is not readable by normal apps, so
        // the secure ANDROID_ID is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            final TelephonyManager mTelephony = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Below API 29, the telephony id is used when present and ANDROID_ID is the fallback
            // when it is null.
            if (mTelephony.getDeviceId() != null) {
                deviceId = mTelephony.getDeviceId();
            } else {
                deviceId = Settings.Secure.getString(
                        ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        return SHA256(deviceId);
    }
    /**
     * Hashes the UTF-8 bytes of the text with SHA-256 and returns the 32-byte digest as 64
     * lowercase hex characters via bytesToHex.
     */
    public String SHA256 (String texto){

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] textoEncriptado = md.digest(texto.getBytes(Charset.forName("UTF-8")));

        String textoHash = bytesToHex(textoEncriptado);
        return textoHash;
    }

    /**
     * Turns bytes into lowercase hex, two characters per byte, so the result length is always
     * twice the array length.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff turns a signed byte into 0 to 255, so a byte of -1 gives "ff"
            // instead of a sign-extended "ffffffff".
            String hex = Integer.toHexString(0xff & hash[i]);
            // Single-digit values get a leading zero so every byte takes two characters; for
            // example 0x0A gives "a", written as "0a".
            if(hex.length() == 1){
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
    /**
     * Returns the raw secure ANDROID_ID without hashing, unlike obtenerIMEI.
     */
    public String idDispositivoUni(Context ctx) {
        String deviceId;
        deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return deviceId;
    }
    /**
     * Returns the MD5 digest of the string as 32 lowercase hex characters, or null if the MD5
     * algorithm cannot be obtained.
     */
    public String MD5(String md5) {

        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // getBytes with no argument uses the platform default charset, whereas SHA256 uses
            // UTF-8, so non-ASCII input is encoded by a different rule here.
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the last
                // two; for example 0x0A becomes 0x10A, "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
    /**
     * Gives the result of comprobarGPS as a number: 1 when the GPS provider is enabled (or its
     * check throws), else 0.
     */
    public int statusGPS(Context ctx) {
        boolean statusgps = comprobarGPS(ctx);
        if (statusgps) {
            return 1;
        } else {
            return 0;

        }
    }

    /**
     * Rounds to the given number of decimal places by scaling, rounding to a long and scaling
     * back; for example 3.14159 with 2 gives factor 100, 314.159, rounded 314, result 3.14.
     */
    public double formatDecimales(double numero, int decimales) {
        if (decimales < 0) throw new IllegalArgumentException();
        // A negative count is rejected above; with a count of 0 the factor is 1 and the value is
        // rounded to a whole number.
        long factor = (long) Math.pow(10, decimales);
        numero = numero * factor;
        long tmp = Math.round(numero);
        return (double) tmp / factor;
    }
    /**
     * Returns this app's received plus sent traffic in megabytes, and returns -1 if the package
     * cannot be resolved.
     */
    public double getPakagesUsoDatos(Context ctx) {
        long recibidos, enviados;
        double totalMB = 0;
        double recibidosMB, enviadosMB;
        int uid = 0;
        try {

            uid = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), 0).uid;

            recibidos = TrafficStats.getUidRxBytes(uid);
            // Dividing by 1024 * 1024.0 makes the division floating point, so 1048576 bytes gives
            // exactly 1.0 MB and smaller amounts are not truncated to 0.
            recibidosMB = recibidos / (1024 * 1024.0);
            enviados = TrafficStats.getUidTxBytes(uid);
            enviadosMB = enviados / (1024 * 1024.0);

            totalMB = recibidosMB + enviadosMB;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        return totalMB;
    }

    /**
     * Returns a heading in degrees from start to destination, from 0 to under 360, with 0 toward
     * increasing latitude and rising toward increasing longitude. Each branch maps atan(dLon/dLat)
     * into its own quadrant. The same position gives 0.
     */
    public static float getBearing(LatLng latLngStart, LatLng latLngDes) {
        // Examples: from (0,0) to (1,1) a and b are 1, atan(1) is 45 degrees, giving 45; from
        // (1,0) to (0,1) the second branch gives 90 - 45 + 90 = 135.
        double a = Math.abs(latLngStart.latitude - latLngDes.latitude),
                b = Math.abs(latLngStart.longitude - latLngDes.longitude);
        // Without this check both differences would be zero and 0/0 would give NaN in atan.
        if (a == 0 && b == 0) {
            return 0;
        }

        if (latLngStart.latitude < latLngDes.latitude && latLngStart.longitude < latLngDes.longitude) {
            return (float) Math.toDegrees(Math.atan(b / a));
        } else if (latLngStart.latitude >= latLngDes.latitude && latLngStart.longitude < latLngDes.longitude) {
            // When a is 0 but b is not, b / a is infinity and atan gives 90 degrees, so a
            // destination due east at the same latitude gives 90 - 90 + 90 = 90.
            return (float) ((90 - Math.toDegrees(Math.atan(b / a))) + 90);
        } else if (latLngStart.latitude >= latLngDes.latitude && latLngStart.longitude >= latLngDes.longitude) {
            return (float) (Math.toDegrees(Math.atan(b / a)) + 180);
        } else if (latLngStart.latitude < latLngDes.latitude && latLngStart.longitude >= latLngDes.longitude) {
            return (float) ((90 - Math.toDegrees(Math.atan(b / a))) + 270);
        }
        return -1;
    }

    /**
     * Hides the soft keyboard for the window that holds the given field, using this activity's
     * input method service.
     */
    public void cerrarTeclado(EditText txtdescripcion) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtdescripcion.getWindowToken(), 0);
    }

    /**
     * Returns the TelephonyManager network type constant for the current mobile data connection.
     */
    public int getTipoRed(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType();
    }

    /**
     * Formats the time of the location fix as "yyyy-MM-dd HH:mm:ss" in the device time zone.
     */
    public String fechaLocalizacion(Location mLastLocation, Context ctx) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date fecha;
        if (mLastLocation != null) {
            // The fix time is used only when it is set (non-zero) and the GPS provider is enabled;
            // otherwise, and when there is no location, the current time is used.
            fecha = mLastLocation.getTime() != 0 && comprobarGPS(ctx) ? new Date(mLastLocation.getTime()) : new Date();
        } else {
            fecha = new Date();
        }
        return format.format(fecha);
    }

    /**
     * Reports whether the GPS provider is enabled.
     */
    public boolean comprobarGPS(Context ctx) {
        try {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // Any failure while checking is treated as GPS enabled, so callers never block on an
            // error here.
            return true;
        }
    }


    /**
     * Returns the battery charge as a whole percentage.
     */
    public int getBatteryLevel(Context ctx) {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent immediately without keeping a listener.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // When level or scale is missing, 50 is returned as a neutral value.
        if (level == -1 || scale == -1)
            return 50;
        // The percentage is truncated, not rounded; for example level 45 of scale 100 gives 45,
        // and level 3 of scale 4 gives 75.
        return (int) ((((float) level / (float) scale) * 100.0f));
    }

    /**
     * Maps the active network to this class's codes: Wi-Fi gives TYPE_WIFI and mobile gives
     * TYPE_MOBILE.
     */
    public int getConnectivityStatus(Context ctx) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        // Reached with no active network and also for any other network type, such as Ethernet, so
        // those count as not connected.
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Loads the named picture from the server's upload folder into the view, with RGB_565 bitmaps
     * (two bytes per pixel) and no disk cache.
     */
    public void obtenerImagen(final ImageView imageView, String urlImagen, Context applicationContext) {
        //Imagen Básica a Cargar.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                // tipo de la imagen
                .bitmapConfig(Bitmap.Config.RGB_565)
                // sin caché en disco
                .cacheOnDisk(false)
                .build();

        imageLoader = ImageLoader.getInstance();

        // The shared loader is initialized with a default configuration on every call before
        // display.
        imageLoader.init(ImageLoaderConfiguration.createDefault(applicationContext));
        imageLoader.displayImage("http://servidor.example/app/img/uploads/people/"+urlImagen,
                imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A null URI shows the app launcher icon instead of a loaded bitmap.
                if (imageUri != null) {
                    imageView.setImageBitmap(loadedImage);
                } else {
                    imageView.setImageDrawable(getResources().getDrawable(R.mipmap.ic_launcher));

                }
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                imageView.setVisibility(View.GONE);
            }
        });


    }



    /**
     * Shows a blocking connection notice: "REINTENTAR" re-runs checkConnection, which shows this
     * dialog again if still offline, and "SALIR" finishes this activity.
     */
    public void mensaje() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Aviso")
                .setMessage("Verifique el acceso ha internet o red de datos del dispositivo")
                .setCancelable(false)
                .setPositiveButton("REINTENTAR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkConnection();
                    }
                })
                .setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows the notice from mensaje when ConnectivityReceiver.isConnected reports no connection,
     * and does nothing otherwise.
     */
    public void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        if (isConnected == false) {

            mensaje();

        }

    }
    /**
     * Creates and shows a cancelable progress dialog on the UI thread, so it may be called from a
     * background thread; the dialog is stored in pDialog for ocultarProgressDialog.
     */
    protected void mostrarProgressDialog(final Activity activity, final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDialog = new ProgressDialog(activity);
                pDialog.setMessage(mensaje);
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();

            }
        });
    }
    /**
     * Same as mostrarProgressDialog except the dialog cannot be cancelled with the back button, so
     * only ocultarProgressDialog closes it.
     */
    protected void mostrarProgressDialogEnvioTiempo(final Activity activity, final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDialog = new ProgressDialog(activity);
                pDialog.setMessage(mensaje);
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        });
    }
    /**
     * Dismisses the last dialog stored by a "mostrar" method; it does nothing if none was shown
     * yet.
     */
    protected void ocultarProgressDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /**
     * Builds a device name, adding the manufacturer only when the model does not already start
     * with it; for example manufacturer "Acme" with model "Acme X1" gives "Acme X1", and with
     * model "X1" also gives "Acme X1".
     */
    public String obtenerMarca(){
        String manufacturer = Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String obtenerModelo(){
        return android.os.Build.MODEL;
    }

    /**
     * Returns the versionName of this app's package, or null if the package cannot be found.
     */
    public String obtenerVersion(Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens a chat with the given number in the messaging app with package "com.whatsapp", or
     * shows a toast when the number is not ten characters or that app is not installed.
     */
    public void enviarWhatsapp( final Activity activity,final String numero) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (numero.length() == 10) {
                    boolean instalado = estaInstaladaAplicacion("com.whatsapp", activity);
                    if (instalado) {
                        // The number goes through obtenerNumero, so its first character is
                        // replaced by the 593 prefix before it is put in the link.
                        final String urlWhatsApp = "https://api.whatsapp.com/send?phone=" + obtenerNumero(numero);
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlWhatsApp));
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity, "Usted no tiene instalado whatsapp", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "El número que intenta enviar el mensaje no es válido.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns the mobile network operator name, or "SN" when the name is empty.
     */
    public String getNameOperator(Context ctx) {
        String operator = "";
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        operator = telephonyManager.getNetworkOperatorName();
        if (!operator.equalsIgnoreCase("")) {
            return operator;
        } else {
            return "SN";
        }
    }

    /**
     * Opens this app's store page, using the market: scheme when the package "com.android.vending"
     * is installed and the web page otherwise.
     */
    public void calificarApp (Context context){
        final String appPackageName = context.getPackageName();
        String url;
        try {
            // Only used to test whether that package exists; any exception switches to the web
            // URL.
            getPackageManager().getPackageInfo("com.android.vending", 0);
            url = "market://details?id=" + appPackageName;
        } catch (final Exception e) {
            url = "https://play.google.com/store/apps/details?id=" + appPackageName;
        }
        final Intent appstore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the given context start the activity even when it is not an activity
        // context, and NEW_DOCUMENT opens it as a separate entry in recents.
        appstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(appstore);
    }
    /**
     * Same logic and format as fechaLocalizacion: fix time when set and GPS is on, else the
     * current time.
     */
    public String getTimeDeLocation (Location mLastLocation, Context ctx) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (mLastLocation != null) {
            date = mLastLocation.getTime() != 0 && comprobarGPS(ctx) ? new Date(mLastLocation.getTime()) : new Date();
        } else {
            date = new Date();
        }
        return sdf.format(date);
    }
    /**
     * Drops the first character and prepends 593; for example "0" followed by nine digits becomes
     * "593" followed by those nine digits. Throws on an empty string.
     */
    public String obtenerNumero(String numero) {
        return "593".concat(numero.substring(1));
    }
    /**
     * Current time to the minute, as "yyyy-MM-dd HH:mm".
     */
    public String obtenerFechaActual(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(new GregorianCalendar().getTime());
    }
    /**
     * Adds minutes to a "yyyy-MM-dd HH:mm" time; for example "... 10:50" plus 15 gives "...
     * 11:05", and Calendar carries over hours and days.
     */
    public String sumarTiempo(String fecha_entrada, int iminutos){
        String fecha_salida = "";
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();
        try {
            // If parsing fails, the add is skipped too, so the current time is returned unchanged.
            cal.setTime(formato.parse(fecha_entrada));
            cal.add(Calendar.MINUTE, iminutos);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fecha_salida=formato.format(cal.getTime());
        return fecha_salida;
    }
    public String obtenerFechaActualConSegundos(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new GregorianCalendar().getTime());
    }

    /**
     * Adds seconds (negative values subtract) to a "yyyy-MM-dd HH:mm:ss" time; on a parse failure
     * the current time is returned without the change.
     */
    public String modificacionTiempoEntrega ( String fecha_entrada, int segundos){
        String fecha_salida = "";
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(formato.parse(fecha_entrada));
            cal.add(Calendar.SECOND, segundos);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fecha_salida = formato.format(cal.getTime());

        return fecha_salida;
    }

    /**
     * Subtracts minutes from a "yyyy-MM-dd HH:mm:ss" time; for example "... 10:05:00" minus 10
     * gives "... 09:55:00". On a parse failure the current time is returned.
     */
    public String restaTiempo ( String fecha_entrada, int iminutos){
        String fecha_salida = "";
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(formato.parse(fecha_entrada));
            cal.add(Calendar.MINUTE, -iminutos);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fecha_salida = formato.format(cal.getTime());
        return fecha_salida;
    }

    /**
     * Returns the whole minutes from a to b, both in "yyyy-MM-dd HH:mm"; null, unparseable or b
     * not at least one minute after a give 0.
     */
    public int diferenciaEntreFechas( String b, String a){
        int segundos = 0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (b != null && a != null) {
            Date date1 = null;
            Date date2 = null;
            try {
                date1 = dateFormat.parse(b);
                date2 = dateFormat.parse(a);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(date1 != null && date2 != null){
                // For example b at 10:05 and a at 09:30 on the same day give 2100 seconds, which
                // the next step turns into 35 minutes.
                segundos = (int) ((date1.getTime() - date2.getTime()) / 1000);
                // Differences under 60 seconds, including every negative difference, give 0;
                // larger ones are divided by 60 with integer division.
                if(segundos >= 60){
                    segundos = (int) Math.floor(segundos/60);
                    return segundos;
                }else{
                    return 0;
                }
            }
        }
        return 0;
    }
    /**
     * Adds fechaLlegada minutes and then tiempoEntrega minutes to the request time, all at minute
     * precision; for example 10:00 with 5 and 20 gives 10:25.
     */
    public String totalTiempoEntregaAnterior (int tiempoEntrega, String fechaSolicitud, int fechaLlegada){
        String fechaLlegado = "";
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();
        Calendar cal1 = Calendar.getInstance();
        try {
            // If the request time cannot be parsed, the current time is used as the base for both
            // additions.
            cal.setTime(formato.parse(fechaSolicitud));
            cal.add(Calendar.MINUTE, fechaLlegada);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The intermediate result is formatted and parsed again, so the second addition starts
        // from a minute-precision value.
        fechaLlegado = formato.format(cal.getTime());

        try {
            cal1.setTime(formato.parse(fechaLlegado));
            cal1.add(Calendar.MINUTE,tiempoEntrega);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        fechaLlegado=formato.format(cal1.getTime());
        return fechaLlegado;
    }

    /**
     * Returns true only when the package manager finds a package with that name.
     */
    public boolean estaInstaladaAplicacion(String appName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_instalada = false;
        try {
            pm.getPackageInfo(appName,
                    PackageManager.GET_ACTIVITIES);
            app_instalada = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return app_instalada;
    }

    /**
     * Rewrites "yyyy-MM-dd" as "dd Month. yyyy" with a Spanish month name; for example
     * "yyyy-03-dd" gives "dd Marzo. yyyy".
     */
    public String separarPalabrasPorEspacio(String date){
        String fechaHora="";
        // Input with fewer than two dashes makes spl[1] or spl[2] throw
        // ArrayIndexOutOfBoundsException; anything after the day, such as a time, stays in spl[2].
        String[] spl=date.split("-");
        if(spl[1].equalsIgnoreCase("01")){
            fechaHora=spl[2] + " Enero. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("02")){
            fechaHora=spl[2] + " Febrero. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("03")){
            fechaHora=spl[2] + " Marzo. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("04")){
            fechaHora=spl[2] + " Abril. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("05")){
            fechaHora=spl[2] + " Mayo. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("06")){
            fechaHora=spl[2] + " Junio. "+spl[0];
        }else if( spl[1].equalsIgnoreCase("07")){
            fechaHora=spl[2] + " Julio. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("08")){
            fechaHora=spl[2] + " Agosto. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("09")){
            fechaHora=spl[2] + " Septiembre. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("10")){
            fechaHora=spl[2] + " Octubre. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("11")){
            fechaHora=spl[2] + " Noviembre. "+spl[0];
        }else if(spl[1].equalsIgnoreCase("12")){
            fechaHora=spl[2] + " Diciembre. "+spl[0];
        }
        // Empty when the month part is not one of "01" to "12".
        return fechaHora;
    }

    /**
     * Returns whether this app may draw over other apps; from API 23 this is the overlay
     * permission, and below API 23 it is always true.
     */
    public boolean ventanaFlotante() {
        boolean permiso = true;
        if(Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
              return permiso = false;
            }
        }
        return permiso;
    }

    public String obtenerVersionSo(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Stores the login state as JSON in the "login" file using this activity's own preferences; it
     * reads back through obtenerEstadoLogin.
     */
    public void guardarEstadoLogin(Preferencia prefe, Context ctx){
        SharedPreferences pref = getSharedPreferences(preferenceLogin,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the login state; when nothing is stored the empty string parses to null in Gson, so a
     * new default Preferencia is returned instead of null.
     */
    public Preferencia obtenerEstadoLogin(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceLogin,Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Stores the user as JSON in the "datosUsuario" file using this activity's own preferences.
     */
    public void guardarDatosUsuario (Usuario user){
        SharedPreferences pref = getSharedPreferences(preferenceDatosUsuario, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(user));
        editor.apply();
    }

    /**
     * Reads the stored user, or a new empty Usuario when none is stored.
     */
    public Usuario obtenerDatosUsuario(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceDatosUsuario, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Usuario user = gson.fromJson(json, Usuario.class);
        if(user != null){
            return user;
        }else{
            user = new Usuario();
            return user;
        }
    }

    /**
     * Stores the whole list of requests as one JSON array, replacing any earlier list.
     */
    public void guardarSolicitud(Context ctx, List<Solicitud> sol) {
        SharedPreferences prefs = ctx.getSharedPreferences(preferenceSolicitud, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(sol));
        editor.apply();
    }

    /**
     * The TypeToken keeps the element type so Gson builds Solicitud objects rather than generic
     * maps; an absent value gives a new empty list.
     */
    public List<Solicitud> obtenerSolicitud(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(preferenceSolicitud, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString(preferenceConfig, "");
        List<Solicitud> solicitudes = gson.fromJson(json, new TypeToken<List<Solicitud>>() {
        }.getType());
        if (solicitudes != null) {
            return solicitudes;
        } else {
            solicitudes = new ArrayList<Solicitud>();
            return solicitudes;
        }
    }

    /**
     * Stores the driver activity state as JSON in its own file.
     */
    public void guardarEstadoActividadConductor (Preferencia prefe, Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceEstadoActividadConductor, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the driver activity state, or a new default Preferencia when none is stored.
     */
    public Preferencia obtenerEstadoActividadConductor(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceEstadoActividadConductor, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Stores the pending request count object as JSON in its own file.
     */
    public void guardarNumeroSolicitudesPendientes (Preferencia prefe, Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceNumeroSolicitudesPendiente, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the pending request count object, or a new default Preferencia when none is stored.
     */
    public Preferencia obtenerNumeroSolicitudesPendientes(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceNumeroSolicitudesPendiente, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Stores the tracking state as JSON in its own file.
     */
    public void guardarSeguimiento (Preferencia prefe, Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceSeguimiento, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the tracking state, or a new default Preferencia when none is stored.
     */
    public Preferencia obtenerSeguimiento(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceSeguimiento, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Stores the active request id object as JSON in its own file.
     */
    public void guardarIdSolicitudActiva (Preferencia prefe, Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceIdSolicitudActiva, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the active request id object, or a new default Preferencia when none is stored.
     */
    public Preferencia obtenerIdSolicitudActiva(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceIdSolicitudActiva, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Stores the previous time object as JSON in its own file.
     */
    public void guardarTiempoAnterior (Preferencia prefe, Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceTiempoAnterior, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        editor.putString(preferenceConfig, gson.toJson(prefe));
        editor.apply();
    }

    /**
     * Reads the previous time object, or a new default Preferencia when none is stored.
     */
    public Preferencia obtenerTiempoAnterior(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(preferenceTiempoAnterior, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = pref.getString(preferenceConfig, "");
        Preferencia prefe = gson.fromJson(json, Preferencia.class);
        if(prefe != null){
            return prefe;
        }else{
            prefe = new Preferencia();
            return prefe;
        }
    }

    /**
     * Each clear method empties its whole file with commit, which writes synchronously, so a
     * following read sees the empty store.
     */
    public void clearTiempoAnterior(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceTiempoAnterior, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }


    public void clearIdSolicitudActiva(){

        SharedPreferences.Editor editor = getSharedPreferences(preferenceIdSolicitudActiva, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public void clearSeguimiento(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceSeguimiento, Context.MODE_PRIVATE).edit();
        editor.clear().commit();

    }

    public void clearNumeroSolicitudesPendiente(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceNumeroSolicitudesPendiente, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public void clearEstadoLogin(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceLogin, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public void clearDatosUsuario(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceDatosUsuario, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public void clearSolicitud(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceSolicitud, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    public void clearEstadoActividadConductor(){
        SharedPreferences.Editor editor = getSharedPreferences(preferenceEstadoActividadConductor, Context.MODE_PRIVATE).edit();
        editor.clear().commit();
    }

    /**
     * Ends the session on this phone: everything stored is cleared and Login opens in a new task.
     */
    public void sesionCerrada() {
        // The dialog is dismissed first so it does not stay attached to this activity when it
        // finishes.
        ocultarProgressDialog();
        clearEstadoLogin();
        clearDatosUsuario();
        clearSolicitud();
        clearEstadoActividadConductor();
        clearNumeroSolicitudesPendiente();
        clearSeguimiento();
        clearIdSolicitudActiva();
        clearTiempoAnterior();
        // Every store is cleared before the login screen starts, so that screen reads only default
        // values.
        Intent intent = new Intent(this, Login.class);
        // CLEAR_TASK with NEW_TASK removes the existing back stack, so back from the login screen
        // does not return to a signed-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Maps a distance to a band from 1 to 9. Examples: 50 or less gives 1, 300 gives 4, and more
     * than 4000 gives 9.
     */
    public int getAcuryTramaEnvio(double distance) {
        // A NaN distance matches none of the branches and returns 0.
        int acuryDistance = 0;
        if (distance <= 50) {
            acuryDistance = 1;
        } else if (distance > 50 && distance <= 100) {
            acuryDistance = 2;
        } else if (distance > 100 && distance <= 250) {
            acuryDistance = 3;
        } else if (distance > 250 && distance <= 500) {
            acuryDistance = 4;
        } else if (distance > 500 && distance <= 650) {
            acuryDistance = 5;
        } else if (distance > 650 && distance <= 1000) {
            acuryDistance = 6;
        } else if (distance > 1000 && distance <= 2000) {
            acuryDistance = 7;
        } else if (distance > 2000 && distance <= 4000) {
            acuryDistance = 8;
        } else if (distance > 4000) {
            acuryDistance = 9;
        }
        return acuryDistance;
    }

    /**
     * Returns angulo only when it is strictly below maximo and 0 otherwise; for example (30, 90)
     * gives 30, while (90, 90) and (120, 90) both give 0.
     */
    public int valorMaximo(int angulo, int maximo) {
        int magnitudAngulo = 0;
        if (angulo < maximo) {
            magnitudAngulo = angulo;
        }
        return magnitudAngulo;

    }
}
