/*
 * Binds Solicitud requests into RecyclerView rows showing the neighbourhood, streets, distance,
 * four time options and an optional nested list of characteristics. Rows are of two kinds, told
 * apart by getIdSolicitud. A non-zero id shows the four time choices and is matched on removal by
 * that id. A zero id hides them and is matched by the string getIdSolicitudCc. Each tap on reject,
 * a time option or the extra-time button goes, with the row's Solicitud and current position, to
 * one of six listeners supplied by the caller. The constructor keeps the given list without
 * copying, so the removal methods change the caller's list in place and notify the RecyclerView
 * for each index removed.
 */
package com.solnevel.lojagasdistribuidor.Adaptador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Clase.Preferencia;
import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.ArrayList;
import java.util.List;

public class AdaptadorListaSolicitudes extends RecyclerView.Adapter<AdaptadorListaSolicitudes.CustomViewHolder> {

    List<Solicitud> solicitudList;
    private OnClicklistener onClicklistener;
    private OnClicklistenerTiempo1 onClicklistenerTiempo1;
    private OnClicklistenerTiempo2 onClicklistenerTiempo2;
    private OnClicklistenerTiempo3 onClicklistenerTiempo3;
    private OnClicklistenerTiempo4 onClicklistenerTiempo4;
    private OnClicklistenerAumentarTiempo onClicklistenerAumentarTiempo;
    public Context context;

    private Preferencia preferencia;
    private Funciones funciones;
    /**
     * This field is reassigned on every bind that shows characteristics, so it holds only the last
     * nested adapter created; each row's RecyclerView keeps its own.
     */
    private AdaptadorListaCaracteristicas adaptadorListaCaracteristicas;

    /**
     * Each click handler calls its listener directly, so every listener passed here must be
     * non-null whenever its view can be tapped.
     */
    public AdaptadorListaSolicitudes(Context context, List<Solicitud> solicitudList, OnClicklistener onClicklistener, OnClicklistenerTiempo1 onClicklistenerTiempo1, OnClicklistenerTiempo2 onClicklistenerTiempo2, OnClicklistenerTiempo3 onClicklistenerTiempo3, OnClicklistenerTiempo4 onClicklistenerTiempo4, OnClicklistenerAumentarTiempo onClicklistenerAumentarTiempo) {
        this.solicitudList = solicitudList;
        this.context = context;
        this.onClicklistener = onClicklistener;
        this.onClicklistenerTiempo1 = onClicklistenerTiempo1;
        this.onClicklistenerTiempo2 = onClicklistenerTiempo2;
        this.onClicklistenerTiempo3 = onClicklistenerTiempo3;
        this.onClicklistenerTiempo4 = onClicklistenerTiempo4;
        this.onClicklistenerAumentarTiempo = onClicklistenerAumentarTiempo;
        funciones = new Funciones();
        preferencia = new Preferencia();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_solicitud, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        Solicitud solicitud = solicitudList.get(position);

        holder.txtBarrio.setText(solicitud.getDatosSolicitud().getBarrioCliente());
        holder.txtCallePrincipal.setText(solicitud.getDatosSolicitud().getCallePrincipal());

        // A secondary street that is null or empty hides its whole container, leaving no blank
        // label in the row.
        if (solicitud.getDatosSolicitud().getCalleSecundaria() != null && !solicitud.getDatosSolicitud().getCalleSecundaria().isEmpty()) {
            holder.contCalleSecundaria.setVisibility(View.VISIBLE);
            holder.txtCalleSecundaria.setText(solicitud.getDatosSolicitud().getCalleSecundaria());
        } else {
            holder.contCalleSecundaria.setVisibility(View.GONE);
        }

        // A non-zero id marks a row that offers four time choices; getTiempos must then hold at
        // least four entries, or get(3) throws.
        if (solicitud.getIdSolicitud() != 0) {
            holder.txtTiempo1.setVisibility(View.VISIBLE);
            holder.txtTiempo2.setVisibility(View.VISIBLE);
            holder.txtTiempo3.setVisibility(View.VISIBLE);
            holder.txtTiempo4.setVisibility(View.VISIBLE);
            // A tapped option is disabled; a row bound anew offers all four again.
            holder.txtTiempo1.setEnabled(true);
            holder.txtTiempo2.setEnabled(true);
            holder.txtTiempo3.setEnabled(true);
            holder.txtTiempo4.setEnabled(true);

            // Each label shows one entry: tiempos [5, 10, 15, 20] give "5 minutos" through "20
            // minutos".
            holder.txtTiempo1.setText(solicitud.getDatosSolicitud().getTiempos().get(0) + " minutos");
            holder.txtTiempo2.setText(solicitud.getDatosSolicitud().getTiempos().get(1) + " minutos");
            holder.txtTiempo3.setText(solicitud.getDatosSolicitud().getTiempos().get(2) + " minutos");
            holder.txtTiempo4.setText(solicitud.getDatosSolicitud().getTiempos().get(3) + " minutos");
        } else {
            holder.txtTiempo1.setVisibility(View.GONE);
            holder.txtTiempo2.setVisibility(View.GONE);
            holder.txtTiempo3.setVisibility(View.GONE);
            holder.txtTiempo4.setVisibility(View.GONE);
        }

        // Rows in state 1 get the primary-colour background on the barrio label; these are the
        // rows that borrarTodasLasSolicitudes removes.
        if (solicitud.getEstadoSolicitud() == 1) {
            holder.txtBarrio.setBackgroundResource(R.color.colorPrimary);
        }

        double distanciaMetros = 0;
        // getDistancia is taken as kilometres and converted to metres for the threshold test.
        distanciaMetros = solicitud.getDatosSolicitud().getDistancia() * 1000;

        // Above 1000 m the kilometre value is truncated to an int. For example, 2.7 km shows "2
        // Km", 0.45 km shows "450 metros", and exactly 1 km shows "1000 metros" because the test
        // is strict.
        if (distanciaMetros > 1000) {
            holder.txtDistancia.setText("DISTANCIA: " + (int) solicitud.getDatosSolicitud().getDistancia() + " Km");
        } else {
            holder.txtDistancia.setText("DISTANCIA: " + (int) distanciaMetros + " metros");
        }

        // The nested list appears only when getlC is non-null and non-empty, but the text it shows
        // comes from the client reference, not from getlC.
        if (solicitud.getlC() != null) {
            if (solicitud.getlC().size() > 0) {

                holder.contCaracteristicas.setVisibility(View.VISIBLE);
                // A new LinearLayoutManager is created on each bind, and nested scrolling is
                // turned off so the inner list does not take part in the outer list's scrolling.
                LinearLayoutManager llm = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
                holder.recyclerCaracteristicas.setNestedScrollingEnabled(false);
                holder.recyclerCaracteristicas.setLayoutManager(llm);


                // The reference must contain "#": the text after the first "#" holds entries
                // separated by "<>". For example, "casa#azul<>dos pisos" gives ["azul", "dos
                // pisos"]. Without text after a "#", parts has one element and parts[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = solicitud.getDatosSolicitud().getReferenciaCliente().split("#");
                String[] referencias = parts[1].split("<>");
                List<String> refere = new ArrayList<>();

                for (String string : referencias) {
                    refere.add(string);
                }


                // A fresh nested adapter is built on each bind with an empty click listener, so
                // taps on characteristic rows have no effect.
                adaptadorListaCaracteristicas = new AdaptadorListaCaracteristicas(this.context, refere, new AdaptadorListaCaracteristicas.OnClicklistener() {
                    @Override
                    public void onClic(int position) {
                    }
                });

                holder.recyclerCaracteristicas.setAdapter(adaptadorListaCaracteristicas);

            } else {
                holder.contCaracteristicas.setVisibility(View.GONE);
            }
        } else {
            holder.contCaracteristicas.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return this.solicitudList != null ? this.solicitudList.size() : 0;
    }

    /**
     * Looks up every view once per holder and sets its click handlers. The handlers read
     * getAdapterPosition at tap time, so they act on whichever Solicitud the holder is bound to
     * when tapped.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        private TextView txtBarrio, txtCallePrincipal, txtCalleSecundaria, txtTiempo1, txtTiempo2, txtTiempo3, txtTiempo4, txtDistancia;
        private Button btn_rechazar, btnTiempo;
        private LinearLayout contCalleSecundaria, contCaracteristicas;
        private RecyclerView recyclerCaracteristicas;


        CustomViewHolder(View itemView) {
            super(itemView);
            txtBarrio = itemView.findViewById(R.id.txt_barrio);
            txtCallePrincipal = itemView.findViewById(R.id.txt_calle_principal);
            txtCalleSecundaria = itemView.findViewById(R.id.txt_calle_secundaria);
            txtTiempo1 = itemView.findViewById(R.id.txt_tiempo1);
            txtTiempo2 = itemView.findViewById(R.id.txt_tiempo2);
            txtTiempo3 = itemView.findViewById(R.id.txt_tiempo3);
            txtTiempo4 = itemView.findViewById(R.id.txt_tiempo4);
            btn_rechazar = itemView.findViewById(R.id.btn_rechazar);
            contCalleSecundaria = itemView.findViewById(R.id.cont_calle_secundaria);
            contCaracteristicas = itemView.findViewById(R.id.cont_caracteristicas);
            recyclerCaracteristicas = itemView.findViewById(R.id.recycler_pedido);
            btnTiempo = itemView.findViewById(R.id.btn_tiempo);
            txtDistancia = itemView.findViewById(R.id.txt_distancia);

            btn_rechazar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are skipped while the row has no adapter position, for example during a
                    // removal, because get(-1) would throw.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onClicklistener.onClic(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            txtTiempo1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed or rebound has no position; the tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Disabling the view blocks a second tap; onBindViewHolder enables it again.
                    txtTiempo1.setEnabled(false);
                    onClicklistenerTiempo1.onClicTiempo1(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });


            txtTiempo2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    txtTiempo2.setEnabled(false);
                    onClicklistenerTiempo2.onClicTiempo2(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });


            txtTiempo3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    txtTiempo3.setEnabled(false);
                    onClicklistenerTiempo3.onClicTiempo3(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            txtTiempo4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    txtTiempo4.setEnabled(false);
                    onClicklistenerTiempo4.onClicTiempo4(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            btnTiempo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Unlike the time options, this button is never disabled, so each repeated tap
                    // reaches the listener again.
                    onClicklistenerAumentarTiempo.onClicAumentarTiempo(solicitudList.get(getAdapterPosition()), getAdapterPosition());
                }
            });

        }
    }

    /**
     * The row's own id, not the argument, chooses the key. A row with a non-zero id is compared
     * with idSolicitud, and a row with a zero id with idSolicitudCc. In that second case
     * getIdSolicitudCc must be non-null, since equals is called on it.
     */
    public void actualizarSolicitudCancelada(int idSolicitud, String idSolicitudCc) {
        for (int i = 0; i < solicitudList.size(); i++) {
            if (solicitudList.get(i).getIdSolicitud() != 0) {
                if (solicitudList.get(i).getIdSolicitud() == idSolicitud) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            } else {
                if (solicitudList.get(i).getIdSolicitudCc().equals(idSolicitudCc)) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * Uses the same matching and removal steps as actualizarSolicitudCancelada, and notifies each
     * removed index so the RecyclerView animates that row out.
     */
    public void borrarSolicitud(int idSolicitud, String idSolicitudCc) {
        for (int i = 0; i < solicitudList.size(); i++) {
            if (solicitudList.get(i).getIdSolicitud() != 0) {

                if (solicitudList.get(i).getIdSolicitud() == idSolicitud) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            } else {
                if (solicitudList.get(i).getIdSolicitudCc().equals(idSolicitudCc)) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * Removes every row in state 1, the state that gets the coloured barrio label in
     * onBindViewHolder, and leaves the other states in place.
     */
    public void borrarTodasLasSolicitudes() {
        for (int i = 0; i < solicitudList.size(); i++) {
            if (solicitudList.get(i).getEstadoSolicitud() == 1) {
                solicitudList.remove(i);
                notifyItemRemoved(i);
                // the next item has shifted into this index
                i--;
            }
        }
    }

    /**
     * Takes an accepted request off the list by the same id rules as the cancel and delete
     * methods.
     */
    public void actualizarSolicitudAceptada(int idSolicitud, String idSolicitudCc) {
        for (int i = 0; i < solicitudList.size(); i++) {
            if (solicitudList.get(i).getIdSolicitud() != 0) {
                if (solicitudList.get(i).getIdSolicitud() == idSolicitud) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            } else {
                if (solicitudList.get(i).getIdSolicitudCc().equals(idSolicitudCc)) {
                    solicitudList.remove(i);
                    notifyItemRemoved(i);
                }
            }

        }
    }

    /**
     * This callback is for the reject button and receives the tapped Solicitud and its adapter
     * position at tap time.
     */
    public interface OnClicklistener {
        void onClic(Solicitud solicitud, int posicion);
    }

    /**
     * This and the next three interfaces each serve one time option and are called just after that
     * option's label is disabled.
     */
    public interface OnClicklistenerTiempo1 {
        void onClicTiempo1(Solicitud solicitud, int posicion);
    }

    public interface OnClicklistenerTiempo2 {
        void onClicTiempo2(Solicitud solicitud, int posicion);
    }

    public interface OnClicklistenerTiempo3 {
        void onClicTiempo3(Solicitud solicitud, int posicion);
    }

    public interface OnClicklistenerTiempo4 {
        void onClicTiempo4(Solicitud solicitud, int posicion);
    }

    /**
     * This callback is for the extra-time button and is called on every tap.
     */
    public interface OnClicklistenerAumentarTiempo {
        void onClicAumentarTiempo(Solicitud solicitud, int posicion);
    }
}
