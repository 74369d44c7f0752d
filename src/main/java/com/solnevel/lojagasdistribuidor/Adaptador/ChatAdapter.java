/*
 * Backs a list view of voice messages that sits on a list supplied by the caller. Row views are
 * recycled through a ViewHolder stored as the view tag, and each row is placed right or left
 * depending on whether the message is the user's own. Tapping a row calls reproducir. That method
 * keeps at most one MediaPlayer in the adapter: it releases the previous one before building the
 * next from Chat.path plus the message name.
 */
package com.solnevel.lojagasdistribuidor.Adaptador;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevel.lojagasdistribuidor.Clase.Chat;
import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;
import com.solnevel.lojagasdistribuidor.R;

import java.io.IOException;
import java.util.List;

/**
 * Lista de mensajes de voz de un chat: una fila por mensaje con quien lo envio y cuando. Tocar una
 * fila reproduce su audio, que esta en Chat.path.
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * The list is kept as the caller passed it, so removeAll and add change the caller's list
     * directly. Neither method calls notifyDataSetChanged, so the caller must refresh the view
     * itself.
     */
    private final List<ChatBroadCast> chatMessages;
    private Activity context;
    // reproductor del ultimo audio tocado
    private MediaPlayer mediaPlayer;

    public ChatAdapter(Activity context, List<ChatBroadCast> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    public void removeAll() {
        chatMessages.clear();
    }

    public void add(List<ChatBroadCast> messages) {
        chatMessages.addAll(messages);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public ChatBroadCast getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The first bind inflates item_chat and caches both TextViews in the tag. Recycled views
        // skip the findViewById calls by reading the cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false);
            holder = new ViewHolder();
            holder.txtEmisor = convertView.findViewById(R.id.txt_emisor);
            holder.txtFecha = convertView.findViewById(R.id.txt_fecha);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChatBroadCast chatMessage = getItem(position);
        // los mensajes propios van a la derecha
        ((LinearLayout) convertView).setGravity(chatMessage.isPropio() ? Gravity.END : Gravity.START);
        holder.txtEmisor.setText(chatMessage.isPropio() ? "Yo" : chatMessage.getEmisor());
        holder.txtFecha.setText(chatMessage.getFecha());

        // The listener is set again on every bind, so a recycled row plays the message now at its
        // position rather than the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reproducir(chatMessage);
            }
        });
        return convertView;
    }

    /**
     * Libera el reproductor anterior y reproduce el audio del mensaje.
     */
    public void reproducir(ChatBroadCast chatMessage) {
        // Releasing first means tapping a row while audio plays stops that audio and frees its
        // resources before the new one starts.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(Chat.path + chatMessage.getNombre());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(context, "No se pudo reproducir el audio", Toast.LENGTH_SHORT).show();
        }
    }

    static class ViewHolder {
        TextView txtEmisor, txtFecha;
    }
}
