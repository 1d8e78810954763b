// Stand-in for the customer-service SDK's message manager (the SDK is not served): one store per
// process that keeps messages by id, so a received message can be read back by the id its
// broadcast carries.
package com.meiqia.core;

import android.content.Context;

import com.meiqia.core.bean.MQMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQMessageManager {
    private static final MQMessageManager instance = new MQMessageManager();

    private final Map<String, MQMessage> messages = new ConcurrentHashMap<>();

    public static MQMessageManager getInstance(Context context) {
        return instance;
    }

    /**
     * Keeps a received message under its id.
     */
    public void putMQMessage(MQMessage message) {
        messages.put(message.getId(), message);
    }

    /**
     * The message stored under the id, or null.
     */
    public MQMessage getMQMessage(String id) {
        return id == null ? null : messages.get(id);
    }
}
