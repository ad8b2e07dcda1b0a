/*
 * Holds the raw bytes of three magnetic-stripe tracks, given once to the constructor; only tracks
 * two and three can be read back.
 */
package com.dralalin.bean;

/**
 * 磁条卡三个磁道的数据
 */
public class BankCardMagneticInfo {
	private byte[] one;
	private byte[] two;
	private byte[] three;

	public BankCardMagneticInfo(byte[] one, byte[] two, byte[] three) {
		this.one = one;
		this.two = two;
		this.three = three;
	}

	public byte[] getTwo() {
		return two;
	}

	public byte[] getThree() {
		return three;
	}
}
