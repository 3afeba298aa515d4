/*
 * Holds one app update's description as plain fields: version name and code, release notes,
 * download location and whether the update is forced. Nothing is checked or derived; each getter
 * returns what its setter last stored, or null or false before that.
 */
package com.pgyersdk.update.javabean;

public class AppBean{
	private String versionName;
	private String releaseNote;
	private String downloadURL;
	/**
	 * Kept as text rather than a number, so it is stored exactly as set, with no parsing or range
	 * check.
	 */
	private String versionCode;
	private boolean shouldForceToUpdate;

	public String getDownloadURL() {
		return this.downloadURL;
	}
	public void setDownloadURL(final String val) {
		this.downloadURL=val;
	}
	public void setShouldForceToUpdate(final boolean val) {
		this.shouldForceToUpdate=val;
	}
	public String getReleaseNote() {
		return this.releaseNote;
	}
	public void setReleaseNote(final String val) {
		this.releaseNote=val;
	}
	public String getVersionCode() {
		return this.versionCode;
	}
	public void setVersionCode(final String val) {
		this.versionCode=val;
	}
	public String getVersionName() {
		return this.versionName;
	}
	public void setVersionName(final String val) {
		this.versionName=val;
	}
	public boolean isShouldForceToUpdate() {
		return this.shouldForceToUpdate;
	}

}
