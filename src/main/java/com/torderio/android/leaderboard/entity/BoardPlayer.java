package com.torderio.android.leaderboard.entity;

/**
 * One row of a leaderboard: the player (or alias), the points and the rank.
 */
public class BoardPlayer {
	private String userId;
	private String aliasId;
	private String aliasNum;
	private String fullName;
	private String avatar;
	private int point;
	private int rank;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Empty when the row is a user rather than an alias.
	 */
	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public void setAliasNum(String aliasNum) {
		this.aliasNum = aliasNum;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
