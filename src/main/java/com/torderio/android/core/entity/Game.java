/*
 * Carries the current game's fields and, when the user has one, their alias id, name and avatar,
 * all filled through setters; only the game id and name can be read back here. Nothing is
 * validated, so unset strings stay null and the player and clan totals stay 0.
 */
package com.torderio.android.core.entity;

/**
 * The current game, as the game-info reply gives it, with the user's alias in it if any.
 */
public class Game {
	private String gameId;
	private String name;
	private String icon;
	private String aliasId;
	private String aliasName;
	private String aliasAvatar;
	private int totalPlayers;
	private int totalClans;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public void setAliasAvatar(String aliasAvatar) {
		this.aliasAvatar = aliasAvatar;
	}

	public void setTotalPlayers(int totalPlayers) {
		this.totalPlayers = totalPlayers;
	}

	public void setTotalClans(int totalClans) {
		this.totalClans = totalClans;
	}
}
