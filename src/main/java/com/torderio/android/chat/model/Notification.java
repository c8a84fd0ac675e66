package com.torderio.android.chat.model;

/**
 * Entity mapped to table NOTIFICATION: system notification of one topic; its id is the Android notification id.
 */
public class Notification {

    private Long id;
    private String topicId;

    public Notification() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

}
