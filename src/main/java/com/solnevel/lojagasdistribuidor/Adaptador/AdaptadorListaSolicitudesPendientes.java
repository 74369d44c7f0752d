/*
 * Shows pending delivery requests as RecyclerView rows, each with neighbourhood, streets, a
 * delivery deadline, an optional client reference and a nested list of characteristics.
 * onCreateViewHolder inflates item_pendiente, and onBindViewHolder fills and shows or hides each
 * part for one Solicitud. The adapter holds the list passed to its constructor, not a copy, so
 * removals in actualizarSolicitudCancelada also change the caller's list. The notify call there
 * keeps the rows in step with that list. Taps on a row's deliver button go to the OnClicklistener
 * given at construction.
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

import com.solnevel.lojagasdistribuidor.Modelo.Solicitud;
import com.solnevel.lojagasdistribuidor.R;
import com.solnevel.lojagasdistribuidor.Util.Funciones;

import java.util.ArrayList;
import java.util.List;

public class AdaptadorListaSolicitudesPendientes extends RecyclerView.Adapter<AdaptadorListaSolicitudesPendientes.CustomViewHolder> {

    /**
     * Package-private and shared with the caller; the holder's click handler and
     * actualizarSolicitudCancelada both read this same list.
     */
    List<Solicitud> solicitudList;
    public Context context;
    private OnClicklistener onClicklistener;
    /**
     * Replaced on every bind that shows characteristics, so it only refers to the adapter built
     * for the most recently bound row.
     */
    private AdaptadorListaCaracteristicas adaptadorListaCaracteristicas;
    private Funciones funciones;

    public AdaptadorListaSolicitudesPendientes(Context context,
                                               List<Solicitud> solicitudList,
                                               OnClicklistener onClicklistener) {
        this.solicitudList = solicitudList;
        this.context = context;
        this.onClicklistener = onClicklistener;
        this.funciones = new Funciones();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pendiente, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        // Any Solicitud bound here must have non-null getDatosSolicitud(), which the following
        // lines read without a check.
        Solicitud solicitud = solicitudList.get(position);

        holder.txtBarrio.setText(solicitud.getDatosSolicitud().getBarrioCliente());
        holder.txtCallePrincipal.setText(solicitud.getDatosSolicitud().getCallePrincipal());
        holder.txtCalleSecundaria.setText(solicitud.getDatosSolicitud().getCalleSecundaria());
        // Without a delivery time txtFecha is cleared, so a recycled holder drops the previous
        // row's text.
        if(solicitud.getTiempoEntrega()!=null){
            // The delivery time needs a space between its date and time parts, and a time with at
            // least one colon. For a time part of 14:30:00, hora holds 14, 30 and 00, and only
            // 14:30 is shown. The date part goes through funciones.separarPalabrasPorEspacio
            // first.
            String fechaHora[] = solicitud.getTiempoEntrega().split(" ");
            String hora[] = fechaHora[1].split(":");
            holder.txtFecha.setText("Entregar hasta: "+funciones.separarPalabrasPorEspacio(fechaHora[0])+" "+hora[0]+":"+hora[1]);
        } else {
            holder.txtFecha.setText("");
        }

        // Both null and empty references hide the whole reference container instead of showing a
        // blank line.
        if(solicitud.getDatosSolicitud().getReferenciaCliente() != null
                && !solicitud.getDatosSolicitud().getReferenciaCliente().isEmpty()){
            holder.contReferencia.setVisibility(View.VISIBLE);
            holder.txtReferencia.setText(solicitud.getDatosSolicitud().getReferenciaCliente());
        } else {
            holder.contReferencia.setVisibility(View.GONE);
        }

        if(solicitud.getDatosSolicitud().getCalleSecundaria() != null && !solicitud.getDatosSolicitud().getCalleSecundaria().isEmpty()){
            holder.contCalleSecundaria.setVisibility(View.VISIBLE);
            holder.txtCalleSecundaria.setText(solicitud.getDatosSolicitud().getCalleSecundaria());
        } else {
            holder.contCalleSecundaria.setVisibility(View.GONE);
        }

        // Set on every bind, so every row gets the same background whatever view it is recycled
        // from.
        holder.txtBarrio.setBackgroundResource(R.color.colorverde);

        // lC only decides whether the section is visible. The items shown are parsed from the
        // client reference string below, not taken from lC.
        if(solicitud.getlC() != null) {
            if (solicitud.getlC().size() > 0) {
                holder.contCaracteristicas.setVisibility(View.VISIBLE);
                // A fresh layout manager and adapter are built on every bind. Nested scrolling is
                // off so the inner list scrolls along with the outer one.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                holder.recyclerCaracteristicas.setNestedScrollingEnabled(false);
                holder.recyclerCaracteristicas.setLayoutManager(linearLayoutManager);
                // The reference must contain a "#" with the characteristics after it, split by
                // "<>". For example, "casa#gas<>valvula" yields the two items gas and valvula.
                String[] arr = solicitud.getDatosSolicitud().getReferenciaCliente().split("#");
                String[] listCaracteristicas = arr[1].split("<>");
                List<String> caracteristicaList = new ArrayList<>();
                for (String str : listCaracteristicas) {
                    caracteristicaList.add(str);
                }
                // The item click callback is left empty, so taps on a characteristic do nothing.
                adaptadorListaCaracteristicas = new AdaptadorListaCaracteristicas(context, caracteristicaList,
                        new AdaptadorListaCaracteristicas.OnClicklistener() {
                            @Override
                            public void onClic(int posicion) {

                            }
                        });
                holder.recyclerCaracteristicas.setAdapter(adaptadorListaCaracteristicas);
            } else {
                holder.contCaracteristicas.setVisibility(View.GONE);
            }
        }else {
            holder.contCaracteristicas.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return (solicitudList != null ? solicitudList.size() : 0);
    }

    /**
     * A non-static inner class, so the click handler can reach the adapter's list and listener
     * directly.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView txtBarrio;
        private TextView txtCallePrincipal;
        private TextView txtCalleSecundaria;
        private LinearLayout contCalleSecundaria;
        private Button btnEntregar;
        private LinearLayout contCaracteristicas;
        private RecyclerView recyclerCaracteristicas;
        private LinearLayout contReferencia;
        private TextView txtReferencia;
        private TextView txtFecha;

        CustomViewHolder(View item){
            super(item);
            txtBarrio = item.findViewById(R.id.txt_barrio);
            txtCallePrincipal = item.findViewById(R.id.txt_calle_principal);
            txtCalleSecundaria = item.findViewById(R.id.txt_calle_secundaria);
            contCalleSecundaria = item.findViewById(R.id.cont_calle_secundaria);
            btnEntregar = item.findViewById(R.id.btn_entregar);
            contCaracteristicas = item.findViewById(R.id.cont_caracteristicas);
            recyclerCaracteristicas = item.findViewById(R.id.recycler_pedido);
            contReferencia = item.findViewById(R.id.cont_referencia);
            txtReferencia = item.findViewById(R.id.txt_referencia);
            txtFecha = item.findViewById(R.id.txt_fecha);

            btnEntregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() is read three times in one click, so the list must not
                    // change between these reads. A row being removed or rebound has no position;
                    // the tap is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onClicklistener.onClic(solicitudList.get(getAdapterPosition()).getIdSolicitud(),
                            getAdapterPosition(),solicitudList.get(getAdapterPosition()).getDatosSolicitud().getIdSolicitudCc());
                }
            });
        }
    }

    /**
     * Compares by getIdSolicitud, removes the match from the shared list, and reports its index
     * with notifyItemRemoved so the RecyclerView animates just that row out.
     */
    public void actualizarSolicitudCancelada(int idSolicitud) {
        for (int i = 0; i < solicitudList.size(); i++) {
            if (solicitudList.get(i).getIdSolicitud() == idSolicitud) {
                solicitudList.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * Receives the request's getIdSolicitud as idPedido, the row's adapter position, and the
     * request's idSolicitudCc.
     */
    public interface OnClicklistener {
        void onClic(int idPedido, int posicion, String idSolicitudCc);
    }
}
