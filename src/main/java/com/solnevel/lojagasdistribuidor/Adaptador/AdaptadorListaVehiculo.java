/*
 * Lists Usuario entries as rows showing company and vehicle plate, using layout
 * item_lista_vehiculo. A tap anywhere on a row passes that Usuario and its position to the
 * listener given at construction. The list is held by reference, and a null list counts as empty.
 */
package com.solnevel.lojagasdistribuidor.Adaptador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Modelo.Usuario;
import com.solnevel.lojagasdistribuidor.R;

import java.util.List;

public class AdaptadorListaVehiculo extends RecyclerView.Adapter<AdaptadorListaVehiculo.CustomViewHolder> {

    /**
     * Kept by reference from the constructor. The click handler reads it at tap time, so later
     * changes to the caller's list show up there.
     */
    List<Usuario> usuarioList;
    public Context context;
    private OnClicklistener onClicklistener;

    public AdaptadorListaVehiculo(Context context,
                                  List<Usuario> usuarioList,
                                  OnClicklistener onClicklistener) {
        this.usuarioList = usuarioList;
        this.context = context;
        this.onClicklistener = onClicklistener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_vehiculo, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Usuario usuario = usuarioList.get(position);
        // Only these two fields are read, and both are reset on every bind, so recycled rows never
        // keep old text.
        holder.txtEmpresa.setText(usuario.getEmpresa());
        holder.txtPlaca.setText(usuario.getPlacaVehiculo());
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return (usuarioList != null ? usuarioList.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView txtEmpresa;
        private TextView txtPlaca;

        CustomViewHolder(View item){
            super(item);
            txtEmpresa = item.findViewById(R.id.txt_empresa);
            txtPlaca = item.findViewById(R.id.txt_placa);

            // The listener is attached to the whole item view, not to a button, so any tap on the
            // row counts.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row being removed or rebound has no position; the tap is ignored.
                    int posicion = getAdapterPosition();
                    if (posicion == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The position is read once and reused, so the Usuario passed and the index
                    // reported always refer to the same row.
                    onClicklistener.onClic(usuarioList.get(posicion), posicion);
                }
            });
        }
    }

    /**
     * Implemented by the caller, which gets the tapped Usuario object itself along with its
     * adapter position.
     */
    public interface OnClicklistener {
        void onClic(Usuario usuario, int posicion);
    }
}
