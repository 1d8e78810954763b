// Stand-in for the customer-service SDK's message manager (the SDK is not served): one store per
// process that keeps messages by id and, as the SDK does when a message arrives, announces each
// one by its id through LocalBroadcastManager ("new_msg_received_action", extra "msgId").
package com.meiqia.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meiqia.core.bean.MQMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQMessageManager {
    private static final MQMessageManager instance = new MQMessageManager();

    private final Map<String, MQMessage> messages = new ConcurrentHashMap<>();
    private Context context;

    public static MQMessageManager getInstance(Context context) {
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Keeps a received message under its id and announces it.
     */
    public void putMQMessage(MQMessage message) {
        messages.put(message.getId(), message);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("new_msg_received_action").putExtra("msgId", message.getId()));
    }

    /**
     * The message stored under the id, or null.
     */
    public MQMessage getMQMessage(String id) {
        return id == null ? null : messages.get(id);
    }
}
