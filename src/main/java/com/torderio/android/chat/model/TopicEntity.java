/*
 * Mutable row object for the 23-column TOPIC_ENTITY table; TopicEntityDao binds and reads each
 * field in the order declared here. Every field is a reference type, so each starts null and any
 * of them may be stored as SQL NULL. It keeps the topic's identity and display fields, the pathPub
 * and pathSub strings with qos, the notification and unread flags, the last message and time, and
 * creator, game and alias details in one flat row.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table TOPIC_ENTITY: topic or conversation the user takes part in; type is "user", "group" or "clan".
 */
public class TopicEntity {

    /**
     * Null until inserted; TopicEntityDao.updateKeyAfterInsert then fills it with the row id.
     */
    private Long id;
    /**
     * topicId is separate from id and is stored in a plain TEXT column with no uniqueness rule.
     */
    private String topicId;
    private String name;
    private String image;
    private String type;
    private String subType;
    private String pathPub;
    private String pathSub;
    /**
     * Stored by TopicEntityDao as INTEGER through bindLong and read back with getInt; null is kept
     * as SQL NULL, not 0.
     */
    private Integer qos;
    /**
     * Boolean wrappers are saved as 1 or 0, and any nonzero stored value reads back as true; null
     * means the column is NULL.
     */
    private Boolean notification;
    private Boolean unread;
    /**
     * Kept as a String and written to a TEXT column unparsed, so its format is whatever the caller
     * set.
     */
    private String time;
    private String lastMessage;
    /**
     * Creator, game and alias fields each go into their own column, with no link to another table
     * in the DAO.
     */
    private String creatorId;
    private String creatorName;
    private String creatorAvatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String gamePackageName;
    private String aliasId;
    private String aliasName;
    /**
     * Last field, at column 22 and bind index 23; a new field needs matching entries in the DAO's
     * Properties, createTable, bindValues and readEntity.
     */
    private String aliasAvatar;

    public TopicEntity() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getPathPub() {
        return pathPub;
    }

    public void setPathPub(String pathPub) {
        this.pathPub = pathPub;
    }

    public String getPathSub() {
        return pathSub;
    }

    public void setPathSub(String pathSub) {
        this.pathSub = pathSub;
    }

    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public Boolean getNotification() {
        return notification;
    }

    public void setNotification(Boolean notification) {
        this.notification = notification;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }

}
