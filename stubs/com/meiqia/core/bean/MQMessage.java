// Stand-in for the customer-service SDK's message bean (the SDK is not served): a message's id and
// text content.
package com.meiqia.core.bean;

public class MQMessage {
    private final String id;
    private final String content;

    public MQMessage(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
