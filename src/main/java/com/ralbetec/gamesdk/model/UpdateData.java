package com.ralbetec.gamesdk.model;

/**
 * A newer version of the game: updateType is "force_update", "normal_update" or anything else
 * (no update to show); installUrl is a market/Play link or a direct APK link.
 */
public class UpdateData {
	private String updateType;
	private String version;
	private String changelog;
	private String installUrl;

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getChangelog() {
		return changelog;
	}

	public void setChangelog(String changelog) {
		this.changelog = changelog;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}
}
