/*
 * Plain mutable holder for one player's display data, filled field by field through setters and
 * read back through getters; nothing is checked, so string fields stay null until set.
 */
package com.torderio.android.chat.model;

/**
 * A player as listed by JSONUtil.parseGamePlayers.
 */
public class People {

	private String avatar;
	private String name;
	private String aliasId;
	private String userId;
	/**
	 * level and vip are primitives, so an unset value reads as 0 rather than null.
	 */
	private int level;
	private int vip;

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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
}
