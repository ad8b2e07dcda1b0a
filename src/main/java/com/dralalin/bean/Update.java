/*
 * Mutable holder for a version string and a URL string, read and written through plain getters and
 * setters.
 */
package com.dralalin.bean;

public class Update {
	private String sdkPosVersion;
	private String sdkPosUrl;
	
	public String getSdkPosVersion() {
		return sdkPosVersion;
	}
	public void setSdkPosVersion(String sdkPosVersion) {
		this.sdkPosVersion = sdkPosVersion;
	}
	public String getSdkPosUrl() {
		return sdkPosUrl;
	}
	public void setSdkPosUrl(String sdkPosUrl) {
		this.sdkPosUrl = sdkPosUrl;
	}
	
	
}
