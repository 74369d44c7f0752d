/*
 * Binds a list of Historial records into RecyclerView rows, each showing a barrio, two streets
 * joined with " y " and a date followed by getH. The constructor fixes the year and month for the
 * whole adapter, and each record supplies only its day, which getFecha pads and joins into a
 * year-month-day text. A tap on a row's detail view goes to the OnClicklistener with the record
 * and its position.
 */
package com.solnevel.lojagasdistribuidor.Adaptador;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnevel.lojagasdistribuidor.Modelo.Historial;
import com.solnevel.lojagasdistribuidor.R;

import java.util.List;

public class AdaptadorListHistorial extends RecyclerView.Adapter<AdaptadorListHistorial.CustomViewHolder> {

    List<Historial> historialList;
    private OnClicklistener onClicklistener;
    public Context context;
    /**
     * The year and month are shared by every row and paired with each record's day, so all rows
     * read as dates within one month.
     */
    private int anio;
    private int mes;

    public AdaptadorListHistorial(Context context, List<Historial> historialList,int anio, int mes, OnClicklistener onClicklistener) {
        this.historialList = historialList;
        this.context = context;
        this.onClicklistener = onClicklistener;
        this.anio=anio;
        this.mes=mes;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_historial_solicitud, parent, false);
        CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        Historial historial = historialList.get(position);
        holder.txtBarrio.setText(historial.getB());
        // Joins the two streets as "first y second"; a null from either getter appears as the text
        // null through string concatenation.
        holder.txtCalle.setText(historial.getcP() + " y " + historial.getcS());
        holder.txtFecha.setText(getFecha(historial.getD()) + " " + historial.getH());

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return this.historialList != null ? this.historialList.size() : 0;
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {

        private TextView txtBarrio, txtCalle, txtFecha, txtDetalle;

        CustomViewHolder(View itemView) {
            super(itemView);
            txtBarrio = itemView.findViewById(R.id.txt_barrio);
            txtCalle = itemView.findViewById(R.id.txt_calle);
            txtFecha = itemView.findViewById(R.id.txt_fecha);
            txtDetalle = itemView.findViewById(R.id.txt_detalle);

            txtDetalle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record is read by the holder's adapter position at tap time, not bind
                    // time, so it follows the row the holder currently shows.
                    onClicklistener.onClic(historialList.get(getAdapterPosition()), getAdapterPosition());
                }
            });


        }
    }

    public interface OnClicklistener {
        void onClic(Historial historial, int posicion);
    }

    /**
     * Month and day are padded to two digits and the year is not: anio 5, mes 4 and dia 7 give
     * 5-04-07, and mes 11 with dia 25 gives 5-11-25.
     */
    public String getFecha(int dia) {

        String mesmosFinal;
        String diaFinal;

        if (mes < 10) {
            mesmosFinal = "0" + mes;
        } else {
            mesmosFinal = mes + "";
        }

        if (dia < 10) {
            diaFinal = "0" + dia;
        } else {
            diaFinal = dia + "";
        }
        return anio + "-" + mesmosFinal+ "-" + diaFinal;
    }

}
