/*
 * Holds a version string and a URL string in two fields with plain getters and setters, and no
 * checks.
 */
package com.dralalin.bean;

public class V50SUpdate {
	private String v50PosVer_S;
	private String v50PosUrl_S;
	
	public String getV50PosVer_S() {
		return v50PosVer_S;
	}
	public void setV50PosVer_S(String v50PosVer_S) {
		this.v50PosVer_S = v50PosVer_S;
	}
	public String getV50PosUrl_S() {
		return v50PosUrl_S;
	}
	public void setV50PosUrl_S(String v50PosUrl_S) {
		this.v50PosUrl_S = v50PosUrl_S;
	}
	
	
}
