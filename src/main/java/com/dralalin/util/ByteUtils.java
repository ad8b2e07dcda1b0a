/*
 * Static helpers that move between bytes, hex text and big-endian integers, read a file whole and
 * compute a CRC-16; yihuo builds on the hex parser and printer, and both integer encoders share
 * toBytes.
 */
package com.dralalin.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 字节与16进制字符串转换工具
 */
public class ByteUtils {

	/**
	 * 字节数组转为小写16进制字符串，每个字节后跟一个空格
	 */
	public static String getHexStr(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking keeps each byte in 0 to 255, so {0x0A, 0xFF} becomes "0a ff " with the
			// trailing space included.
			sb.append(String.format("%02x ", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 以空格分隔的16进制字符串转为字节数组
	 */
	public static byte[] getByte(String hex) {
		// Runs of spaces count as one separator; an empty or blank string still yields one empty
		// token, which parseInt rejects with NumberFormatException.
		String[] sp = hex.trim().split(" +");
		byte[] result = new byte[sp.length];
		for (int i = 0; i < sp.length; i++) {
			result[i] = (byte) Integer.parseInt(sp[i], 16);
		}
		return result;
	}

	/**
	 * 不带空格的16进制字符串转为字节数组
	 */
	public static byte[] getByteByNoSplit(String hex) {
		// An odd-length string loses its last digit: "abc" gives the single byte 0xab.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * int 转为指定长度的字节数组，高位在前
	 */
	public static byte[] intToByte(int value, int length) {
		return toBytes(value, length);
	}

	/**
	 * 两个字节转为 int，高位在前
	 */
	public static int bytesToInt2B(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/**
	 * 两个16进制字符串异或
	 */
	public static String yihuo(String a, String b) {
		byte[] x = getByteByNoSplit(a);
		byte[] y = getByteByNoSplit(b);
		// The loop walks the length of a, so a shorter b throws ArrayIndexOutOfBoundsException and
		// extra bytes of b are ignored; "0f" with "ff" gives "f0", lowercase and without spaces.
		for (int i = 0; i < x.length; i++) {
			x[i] ^= y[i];
		}
		return getHexStr(x).replace(" ", "");
	}

	/**
	 * 读取文件内容
	 */
	public static byte[] getStreamByFile(String folder, String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(new File(folder, name))) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * long 转为8个字节，高位在前
	 */
	public static byte[] convertLongToBytes(long value) {
		return toBytes(value, 8);
	}

	private static byte[] toBytes(long value, int length) {
		byte[] result = new byte[length];
		// Fills from the last byte back, so 0x1234 with length 3 gives 00 12 34; high bytes are
		// dropped when length is too small, and the arithmetic shift fills a negative value's
		// extra bytes with ff.
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) value;
			value >>= 8;
		}
		return result;
	}

	/**
	 * CRC-16/XMODEM 校验
	 */
	public static int getCRC(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		// Only bit 15 is tested, so bits pushed above it never change the result and the final
		// mask alone trims them; "123456789" gives 0x31C3.
		return crc & 0xFFFF;
	}
}
