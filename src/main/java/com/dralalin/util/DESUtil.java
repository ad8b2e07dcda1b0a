/*
 * Encrypts or decrypts with single DES in ECB mode and no padding, so data must already be a
 * multiple of 8 bytes; any cipher failure, such as a wrong block length or key, comes back wrapped
 * in IllegalArgumentException.
 */
package com.dralalin.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES/ECB 加解密，数据已补齐为8的倍数，不再填充
 */
public class DESUtil {

	public static byte[] encrypt(byte[] data, byte[] key) {
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] des(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
