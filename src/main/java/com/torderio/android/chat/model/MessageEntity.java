/*
 * Plain row holder for MESSAGE_ENTITY, written and read by MessageEntityDao. It carries the common
 * message fields and, in one flat row, the extra data of each message kind: text and its color,
 * attachment id, url, thumb and size, length and sticker id. Numeric fields are boxed, so an
 * absent value stays null and is stored as SQL NULL instead of 0.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table MESSAGE_ENTITY: stored chat message; status 0 sent, 1 sending, 2 failed; topicId is the TOPIC_ENTITY row id.
 */
public class MessageEntity {

    /**
     * Null until stored; MessageEntityDao.updateKeyAfterInsert sets it to the SQLite rowid.
     */
    private Long id;
    private String messageId;
    private String type;
    private String text;
    private String textColor;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    private String timestamp;
    /**
     * Unlike Message.status this can be null, meaning no status is stored, which is distinct from
     * 0.
     */
    private Integer status;
    /**
     * A null value leaves TOPIC_ID as NULL, so the row names no topic.
     */
    private Long topicId;
    private String attachmentId;
    private String attachmentUrl;
    private String attachmentThumb;
    /**
     * Stored as INTEGER and read back with Cursor.getInt, so only int-range values come back here.
     */
    private Integer width;
    private Integer height;
    /**
     * Long rather than Integer: MessageEntityDao reads it with getLong, keeping the full 64-bit
     * range.
     */
    private Long length;
    private String stickerId;

    /**
     * The no-argument constructor is what MessageEntityDao.readEntity uses before setting every
     * field.
     */
    public MessageEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getTopicId() {
        return topicId;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getAttachmentThumb() {
        return attachmentThumb;
    }

    public void setAttachmentThumb(String attachmentThumb) {
        this.attachmentThumb = attachmentThumb;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

}
