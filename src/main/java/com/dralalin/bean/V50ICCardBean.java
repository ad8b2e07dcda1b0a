/*
 * Carries six String values for a card read, each stored and returned as given through its own
 * getter and setter pair. No value is checked, converted or defaulted, so any field not set stays
 * null.
 */
package com.dralalin.bean;

import java.io.Serializable;

/**
 * Serializable, so all six fields are part of the serialized form, and renaming or retyping one
 * changes that form.
 */
public class V50ICCardBean implements Serializable {
	private String data55;
	private String trackTwo;
	private String pin;
	private String expireDate;
	private String data23;
	private String cardNo;
	
	public String getData55() {
		return data55;
	}
	public void setData55(String data55) {
		this.data55 = data55;
	}
	public String getTrackTwo() {
		return trackTwo;
	}
	public void setTrackTwo(String trackTwo) {
		this.trackTwo = trackTwo;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public String getData23() {
		return data23;
	}
	public void setData23(String data23) {
		this.data23 = data23;
	}
	public String getCardNo() {
		return cardNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	
}
