/*
 * Holds a version string and a URL string in two fields with plain getters and setters, and no
 * checks.
 */
package com.dralalin.bean;

public class V50EUpdate {
	private String v50PosVer_E;
	private String v50PosUrl_E;
	
	public String getV50PosVer_E() {
		return v50PosVer_E;
	}
	public void setV50PosVer_E(String v50PosVer_E) {
		this.v50PosVer_E = v50PosVer_E;
	}
	public String getV50PosUrl_E() {
		return v50PosUrl_E;
	}
	public void setV50PosUrl_E(String v50PosUrl_E) {
		this.v50PosUrl_E = v50PosUrl_E;
	}
	
	
}
