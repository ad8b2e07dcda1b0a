/*
 * Serializable result of a swiped-card sale: card number, expiry, PIN and tracks two and three as
 * strings, each filled through its setter and null until then.
 */
package com.dralalin.bean;

import java.io.Serializable;

/**
 * 磁条卡交易结果
 */
public class V50MagneticCardBean implements Serializable {
	private String cardNo;
	private String expireDate;
	/**
	 * In V50SDKTest this holds the hex of the encrypted PIN block, just as trackTwo and trackThree
	 * hold hex ciphertext rather than clear track text.
	 */
	private String pin;
	private String trackTwo;
	private String trackThree;
	
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getTrackTwo() {
		return trackTwo;
	}
	public void setTrackTwo(String trackTwo) {
		this.trackTwo = trackTwo;
	}
	public String getTrackThree() {
		return trackThree;
	}
	public void setTrackThree(String trackThree) {
		this.trackThree = trackThree;
	}
	
}
