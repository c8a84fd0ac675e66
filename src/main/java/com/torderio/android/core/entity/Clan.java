/*
 * Holds one clan's fields as mutable bean properties. Callers fill them through setters and read
 * back the id, name, image, member status, level and member count through getters. No setter
 * checks its input, so null strings and negative counts are kept as given, and the int fields hold
 * 0 until set.
 */
package com.torderio.android.core.entity;

/**
 * A clan of the game, as the game-clan and clan-search replies give it.
 */
public class Clan {
	private String clanId;
	private String name;
	private String image;
	private String cover;
	private String status;
	private String memberStatus;
	private String role;
	private String creatorId;
	/**
	 * Kept as the text it was given; nothing here parses it into a date.
	 */
	private String timeCreate;
	/**
	 * Like the counters below, this is an int that starts at 0, so a clan whose value was never
	 * set looks the same as one whose value is zero.
	 */
	private int level;
	private int totalMember;
	private int totalPost;
	private int totalComment;
	private int totalTip;

	public String getClanId() {
		return clanId;
	}

	public void setClanId(String clanId) {
		this.clanId = clanId;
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

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * "joined" when the user is a member.
	 */
	public String getMemberStatus() {
		return memberStatus;
	}

	public void setMemberStatus(String memberStatus) {
		this.memberStatus = memberStatus;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public void setTimeCreate(String timeCreate) {
		this.timeCreate = timeCreate;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getTotalMember() {
		return totalMember;
	}

	public void setTotalMember(int totalMember) {
		this.totalMember = totalMember;
	}

	public void setTotalPost(int totalPost) {
		this.totalPost = totalPost;
	}

	public void setTotalComment(int totalComment) {
		this.totalComment = totalComment;
	}

	public void setTotalTip(int totalTip) {
		this.totalTip = totalTip;
	}
}
