package com.solnevel.lojagasdistribuidor.Adaptador;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnevel.lojagasdistribuidor.Modelo.ChatBroadCast;

import java.util.List;

/**
 * Lista de mensajes de voz (placeholder: una fila de texto por mensaje).
 */
public class ChatAdapter extends BaseAdapter {

    private final List<ChatBroadCast> chatMessages;
    private Activity context;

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
        TextView txtMensaje;
        if (convertView instanceof TextView) {
            txtMensaje = (TextView) convertView;
        } else {
            txtMensaje = new TextView(context);
        }
        ChatBroadCast chatMessage = getItem(position);
        txtMensaje.setText(chatMessage.getEmisor() + " " + chatMessage.getFecha());
        return txtMensaje;
    }
}
