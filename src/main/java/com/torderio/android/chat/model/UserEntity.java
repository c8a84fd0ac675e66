/*
 * Plain bean for one USER_ENTITY row, filled and read by UserEntityDao. Every field is a boxed
 * type, so a missing value stays null and is stored as SQL NULL.
 */
package com.torderio.android.chat.model;

/**
 * Entity mapped to table USER_ENTITY: member of a topic; topicId is the TOPIC_ENTITY row id.
 */
public class UserEntity {

    /**
     * Null until the row is inserted; UserEntityDao.updateKeyAfterInsert then writes the new row
     * id here, and a non-null id is bound as the _id column on insert.
     */
    private Long id;
    private String userId;
    private String aliasId;
    private String displayName;
    private String avatar;
    private String role;
    /**
     * Boxed so that an unset level reads back as null rather than 0.
     */
    private Integer level;
    private Long topicId;

    public UserEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Long getTopicId() {
        return topicId;
    }

    public void setTopicId(Long topicId) {
        this.topicId = topicId;
    }

}
