package com.torderio.android.chat.model;

/**
 * Entity mapped to table NOTIFICATION_MESSAGE: line of a notification; notificationId is the NOTIFICATION row id.
 */
public class NotificationMessage {

    private Long id;
    private Long notificationId;
    private String message;

    public NotificationMessage() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
