/*
 * Carries the String values and one flag for a card transaction, each set and read through its own
 * accessor pair with no validation. The String fields stay null until set, and toString renders
 * them all but the expiry date in one line.
 */
package com.dralalin.bean;

import java.io.Serializable;

public class V50S_EConsumeBean implements Serializable {
	private String ic_data55;
	private String ic_data23;
	private String ciphertextPass;
	private String cardTwoData;
	/**
	 * A primitive boolean, so it is false until setICCard(true) is called, and the accessors are
	 * isICCard and setICCard rather than get and set.
	 */
	private boolean isICCard;
	private String cardno;
	private String cardThreeData;
	private String expireDate;

	public String getIc_data55() {
		return ic_data55;
	}
	public void setIc_data55(String ic_data55) {
		this.ic_data55 = ic_data55;
	}
	public String getIc_data23() {
		return ic_data23;
	}
	public void setIc_data23(String ic_data23) {
		this.ic_data23 = ic_data23;
	}
	public String getCiphertextPass() {
		return ciphertextPass;
	}
	public void setCiphertextPass(String ciphertextPass) {
		this.ciphertextPass = ciphertextPass;
	}
	public String getCardTwoData() {
		return cardTwoData;
	}
	public void setCardTwoData(String cardTwoData) {
		this.cardTwoData = cardTwoData;
	}
	public boolean isICCard() {
		return isICCard;
	}
	public void setICCard(boolean isICCard) {
		this.isICCard = isICCard;
	}
	public String getCardno() {
		return cardno;
	}
	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
	public String getCardThreeData() {
		return cardThreeData;
	}
	public void setCardThreeData(String cardThreeData) {
		this.cardThreeData = cardThreeData;
	}
	public String getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	/**
	 * Lists the fields in declaration order and leaves out expireDate. A new instance prints null
	 * for each String and false for isICCard, as in "...cardTwoData=null, isICCard=false,
	 * cardno=null...".
	 */
	@Override
	public String toString() {
		return "V50S_EConsumeBean [ic_data55=" + ic_data55 + ", ic_data23=" + ic_data23 + ", ciphertextPass=" + ciphertextPass + ", cardTwoData=" + cardTwoData + ", isICCard=" + isICCard +
					", cardno=" + cardno + ", cardThreeData=" + cardThreeData + "]";
	}
	
}
