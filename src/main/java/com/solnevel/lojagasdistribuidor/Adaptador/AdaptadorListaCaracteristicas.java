/*
 * Shows a list of strings as RecyclerView rows, each upper-cased and prefixed with "* ". A tap
 * anywhere on a row reports only its adapter position to the OnClicklistener, so the listener must
 * look up the item itself. AdaptadorListaSolicitudes builds one of these per row from a client
 * reference text and passes a listener that does nothing.
 */
package com.solnevel.lojagasdistribuidor.Adaptador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.R;

import java.util.List;

public class AdaptadorListaCaracteristicas extends RecyclerView.Adapter<AdaptadorListaCaracteristicas.CustomViewHolder> {

    List<String> pedidoList;
    private OnClicklistener onClicklistener;
    public Context context;

    public AdaptadorListaCaracteristicas(Context context, List<String> pedidoList,  OnClicklistener onClicklistener) {
        this.pedidoList = pedidoList;
        this.context = context;
        this.onClicklistener = onClicklistener;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with a null parent, so the root's layout parameters are not
        // resolved against the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pedido, null);
        CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        String pedido = pedidoList.get(position);

        // toUpperCase uses the default locale, and a null entry in the list would throw here.
        holder.txtPedido.setText("* " + pedido.toUpperCase());

    }

    @Override
    public int getItemCount() {
        return this.pedidoList != null ? this.pedidoList.size() : 0;
    }



    class CustomViewHolder extends RecyclerView.ViewHolder {

        private TextView txtPedido;

        CustomViewHolder(View itemView) {
            super(itemView);
            txtPedido = itemView.findViewById(R.id.txt_pedido);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time and can be RecyclerView.NO_POSITION while
                    // the row is being removed.
                    onClicklistener.onClic(getAdapterPosition());
                }
            });


        }
    }

    public interface OnClicklistener {
        void onClic(int position);
    }

}
