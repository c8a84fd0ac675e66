/*
 * Plain holder for one leaderboard's fields, set one by one through setters. Only id, name, image
 * and point unit have getters; point type, submit type and the player count can only be set.
 */
package com.torderio.android.leaderboard.entity;

/**
 * One leaderboard of the game, as the board-list reply gives it.
 */
public class BoardItem {
	private String id;
	private String name;
	private String image;
	private String pointType;
	private String pointUnit;
	private String submitType;
	/**
	 * Number of players on this board.
	 */
	private int totalPlayer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setPointType(String pointType) {
		this.pointType = pointType;
	}

	/**
	 * The unit shown after the points, e.g. "pts".
	 */
	public String getPointUnit() {
		return pointUnit;
	}

	public void setPointUnit(String pointUnit) {
		this.pointUnit = pointUnit;
	}

	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}

	public void setTotalPlayer(int totalPlayer) {
		this.totalPlayer = totalPlayer;
	}
}
