package com.solnevel.lojagasdistribuidor.Clase;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Response.OnHandleEnviarAudio;
import com.solnevel.lojagasdistribuidor.Servicio.Servicio;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.io.File;
import java.util.List;

/**
 * Contenedor de los fragments de audio: central (tipo 1), empresa (tipo 2) y todos (tipo 3), uno
 * a la vez. Pasa las grabaciones al servicio del socket y le pide las listas de mensajes.
 */
public class Chat extends Funciones implements OnHandleEnviarAudio {

    /**
     * Request code matched again in onRequestPermissionsResult to pick out the microphone request.
     */
    private static final int PERMISO_AUDIO = 1;

    // carpeta donde los fragments graban los audios
    public static String path = "";

    private Button btnCentral, btnEmpresa, btnTodos;
    // fragment que se esta mostrando
    private Fragment fragmentActual;
    /**
     * Null until onServiceConnected. The forwarding methods check it first, but onServicioSocket
     * returns it as is, so its callers can receive null.
     */
    private Servicio conexionServer;
    /**
     * True only between connect and disconnect; onDestroy reads it to decide whether to unbind.
     */
    private boolean mBound;

    /**
     * Conexión con el servicio local
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Servicio.LocalBinder binder = (Servicio.LocalBinder) service;
            conexionServer = binder.getService();
            // Registering on every connect lets the service reach this activity, and with it
            // nuevoMensaje.
            conexionServer.registrarUsuario(Chat.this, "Chat");
            mBound = true;
            // el fragment se creo sin servicio: ahora ya puede cargar sus mensajes
            refrescarFragment();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The trailing slash lets a file name be appended directly, as ChatAdapter does when it
        // builds the audio source.
        path = getFilesDir().getAbsolutePath() + "/audios/";
        File carpeta = new File(path);
        if (!carpeta.exists()) {
            carpeta.mkdirs();
        }

        btnCentral = findViewById(R.id.btn_central);
        btnEmpresa = findViewById(R.id.btn_empresa);
        btnTodos = findViewById(R.id.btn_todos);

        btnCentral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarFragment(1);
            }
        });
        btnEmpresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarFragment(2);
            }
        });
        btnTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarFragment(3);
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISO_AUDIO);
        }

        if (savedInstanceState != null) {
            // el FragmentManager ya repuso el fragment que se mostraba
            fragmentActual = getSupportFragmentManager().findFragmentById(R.id.contenedor_chat);
        }
        // After recreation the restored fragment is reused, and only the button state is rebuilt
        // from its class. Creating another fragment here would replace the restored one for no
        // reason.
        if (fragmentActual == null) {
            mostrarFragment(1);
        } else {
            marcarBoton(tipoDe(fragmentActual));
        }

        // Binding happens after a fragment is in place, so refrescarFragment in onServiceConnected
        // has one to reload.
        Intent intent = new Intent(this, Servicio.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * tipo: 1 central, 2 empresa, 3 todos
     */
    public void mostrarFragment(int tipo) {
        // Tapping the tab that is already shown does nothing, so its list is not rebuilt.
        if (fragmentActual != null && tipoDe(fragmentActual) == tipo) {
            return;
        }
        Fragment fragment;
        // Any type other than 2 or 3 shows the central fragment.
        if (tipo == 2) {
            fragment = new AudioEmpresa();
        } else if (tipo == 3) {
            fragment = new AudioTodos();
        } else {
            fragment = new AudioCallCenter();
        }
        fragmentActual = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contenedor_chat, fragment)
                .commit();
        marcarBoton(tipo);
    }

    // el boton de la pestaña mostrada queda deshabilitado
    private void marcarBoton(int tipo) {
        btnCentral.setEnabled(tipo != 1);
        btnEmpresa.setEnabled(tipo != 2);
        btnTodos.setEnabled(tipo != 3);
    }

    /**
     * Maps a fragment back to its tab type. Any other class gives 0, which disables no button in
     * marcarBoton.
     */
    private int tipoDe(Fragment fragment) {
        if (fragment instanceof AudioCallCenter) {
            return 1;
        } else if (fragment instanceof AudioEmpresa) {
            return 2;
        } else if (fragment instanceof AudioTodos) {
            return 3;
        }
        return 0;
    }

    /**
     * Vuelve a cargar los mensajes del fragment mostrado.
     */
    public void refrescarFragment() {
        // Does nothing when no fragment is shown or its class is none of the three.
        if (fragmentActual instanceof AudioCallCenter) {
            ((AudioCallCenter) fragmentActual).cargarMensajes();
        } else if (fragmentActual instanceof AudioEmpresa) {
            ((AudioEmpresa) fragmentActual).mensajesUsuarioEmpresa();
        } else if (fragmentActual instanceof AudioTodos) {
            ((AudioTodos) fragmentActual).mensajesUsuarioTodos();
        }
    }

    /**
     * El servicio avisa que llego un mensaje de voz del tipo dado (1 central, 2 empresa, 3 todos).
     * Se llama fuera del hilo UI.
     */
    public void nuevoMensaje(final int tipo) {
        // The service calls this off the UI thread, so the work is posted there. Comparing the
        // type keeps a message for another tab from reloading the one on screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragmentActual != null && tipoDe(fragmentActual) == tipo) {
                    refrescarFragment();
                }
            }
        });
    }

    @Override
    public void onGrabarEnviarAudio(String nombre, int tipo) {
        if (conexionServer != null) {
            conexionServer.onGrabarEnviarAudio(nombre, tipo);
        }
    }

    @Override
    public Servicio onServicioSocket() {
        return conexionServer;
    }

    @Override
    public List<ChatBroadCast> getChatCallCenter() {
        return conexionServer != null ? conexionServer.getChatCallCenter() : null;
    }

    @Override
    public List<ChatBroadCast> getChatBroadCastEmpresa() {
        return conexionServer != null ? conexionServer.getChatBroadCastEmpresa() : null;
    }

    @Override
    public List<ChatBroadCast> getChatBroadCast() {
        return conexionServer != null ? conexionServer.getChatBroadCast() : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISO_AUDIO) {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Sin permiso del micrófono no podrá grabar mensajes de voz", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity registers itself with the same service in its onResume, so coming back here
        // registers this activity again.
        if (conexionServer != null) {
            conexionServer.registrarUsuario(Chat.this, "Chat");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding a connection that is not bound throws IllegalArgumentException, so mBound
        // guards the call.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }
}
