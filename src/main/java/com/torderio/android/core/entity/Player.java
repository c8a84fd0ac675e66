/*
 * A mutable data holder for a player's profile, with no logic beyond getters and setters. It keeps
 * a user identity (id, name, avatar) and a separate alias identity (alias id, name, avatar,
 * number) side by side, along with level, vip, follower count and two follow flags. Nothing links
 * the two identities or checks values, so callers decide which one to show and keep them
 * consistent.
 */
package com.torderio.android.core.entity;

public class Player {
    /**
     * The two flags are independent and both default to false; setting one never changes the
     * other.
     */
    private boolean followed;
    private boolean followedMe;

    /**
     * Plain ints with no range checks, defaulting to 0 until set.
     */
    private int level;
    private int vip;

    /**
     * Stored as given; the class never derives it from the follow flags.
     */
    private int totalFollowers;

    /**
     * All String fields are null until their setter is called, and getters return exactly what was
     * stored.
     */
    private String aliasId;

    /**
     * Held as Strings, not booleans, and never parsed here, so their meaning depends on whoever
     * sets them.
     */
    private String useAlias;
    private String defaultAlias;

    /**
     * A String, not a number; callers that need arithmetic must parse it themselves.
     */
    private String aliasNum;

    private String userId;
    private String name;
    private String avatar;

    private String aliasAvatar;
    private String aliasName;

    /**
     * Leaves every field at its default: false, 0 or null.
     */
    public Player() {
        super();
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public boolean isFollowedMe() {
        return followedMe;
    }

    public void setFollowedMe(boolean followedMe) {
        this.followedMe = followedMe;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getUseAlias() {
        return useAlias;
    }

    public void setUseAlias(String useAlias) {
        this.useAlias = useAlias;
    }

    public String getDefaultAlias() {
        return defaultAlias;
    }

    public void setDefaultAlias(String defaultAlias) {
        this.defaultAlias = defaultAlias;
    }

    public String getAliasNum() {
        return aliasNum;
    }

    public void setAliasNum(String aliasNum) {
        this.aliasNum = aliasNum;
    }
}
