/*
 * Builds the encrypted request frame sent to the device, from either a space-separated hex command
 * string or raw command bytes. Both overloads take the same steps. They form an inner frame of a
 * two-byte length, the command bytes and one value from MessageDataUtil.getByteEffect, pass it
 * through MessageDataUtil.append and DES-encrypt it with the bytes of mima. They then wrap the
 * ciphertext in an outer two-byte length and a second getByteEffect byte.
 */
package com.dralalin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OperationUtils {
	public static byte[] generate(String hex,String mima){
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Counts space-separated tokens, so hex must hold one byte per token; the +1 covers the
		// trailing getByteEffect byte, e.g. "A2 01" gives 3.
		int changdu = hex.split(" ").length+1;//Cmd命令长度+命令
		try {
			out.write(ByteUtils.intToByte(changdu, 2));
			out.write(ByteUtils.getByte(hex));
			out.write(MessageDataUtil.getByteEffect(out.toByteArray()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		//加密前的数据
		byte[] beforeEncrypt = MessageDataUtil.append(out.toByteArray());
		byte[] encryptData = null;
		try {
			// If encryption throws, encryptData stays null and the length write below throws
			// NullPointerException, which the IOException catch does not handle.
			encryptData = DESUtil.encrypt(beforeEncrypt, mima.getBytes());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			result.write(ByteUtils.intToByte(encryptData.length+1, 2));//加上字节头
			result.write(encryptData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Written as one byte through write(int), computed over the outer length and ciphertext
		// already in result.
		result.write(MessageDataUtil.getByteEffect(result.toByteArray()));
		return result.toByteArray();
	}
	
	public static byte[] generate(byte[] hex,String mima){
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Same count as the string overload, taken here from the raw byte length.
		int changdu = hex.length+1;//Cmd命令长度+命令
		try {
			out.write(ByteUtils.intToByte(changdu, 2));
			out.write(hex);
			out.write(MessageDataUtil.getByteEffect(out.toByteArray()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		//加密前的数据
		byte[] beforeEncrypt = MessageDataUtil.append(out.toByteArray());
		byte[] encryptData = null;
		try {
			encryptData = DESUtil.encrypt(beforeEncrypt, mima.getBytes());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			result.write(ByteUtils.intToByte(encryptData.length+1, 2));//加上字节头
			result.write(encryptData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		result.write(MessageDataUtil.getByteEffect(result.toByteArray()));
		return result.toByteArray();
	}
}
