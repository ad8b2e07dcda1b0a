/*
 * Builds outgoing print frames and unpacks reply frames made of a two-byte signed big-endian
 * length, a body and a trailing XOR check byte. Each reader first checks the outer frame with
 * effectData. It then DES-decrypts the length-minus-one bytes after the prefix with the caller's
 * key and checks the result as a frame of the same shape, whose byte at index 2 is a status. Typed
 * readers (version, CPU id, keyed input, card tracks) slice fields out of that decrypted frame.
 * getStatusWord and getMessageInfo expect a frame that already came out of getReceiveMessage. The
 * XOR and length helpers also serve the stream readers that collect frames.
 */
package com.dralalin.util;

import com.dralalin.bean.BankCardMagneticInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * 消息解析
 */
public class MessageDataUtil {

	/**
	 * Encodes text as GB2312 and frames it as the bytes ByteUtils.getByte("AA") yields, a high and
	 * a low length byte, the text, then CR LF. The length field is the text length plus one: 5
	 * text bytes give 6, written as 0 (6/256) and 6 (6%256). Returns null if encoding or writing
	 * throws.
	 */
	public static byte[] generatePrintMessage(String text) {
		try {
			byte[] strData = text.getBytes("GB2312");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(ByteUtils.getByte("AA"));
			out.write(ByteUtils.intToByte((strData.length + 1) / 256, 1));
			out.write(ByteUtils.intToByte((strData.length + 1) % 256, 1));
			out.write(strData);
			out.write(0x0D);
			out.write(0x0A);
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like getInput up to slicing the field, but returns the field as hex text with spaces
	 * removed instead of decoding it as characters.
	 */
	public static String getInput2(byte[] data, String pass) {
		if (!effectData(data))
			return null;
		byte[] tmp = null;
		try {
			// getMessageLength returns -1 for a frame shorter than two bytes, so the size becomes
			// -2 and the NegativeArraySizeException lands here as a null result; a negative length
			// prefix fails the same way.
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			// If decryption throws, decrypted stays null and the next check returns null.
			decrypted = DESUtil.decrypt(tmp, pass.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (decrypted == null || !effectData(decrypted))
			return null;
		// Status 0x00 goes on; 0xFF is reported as the literal "cancel"; any other status gives
		// null.
		if (decrypted[2] != 0x00) {
			if (decrypted[2] == (byte) 0xFF) {
				return "cancel";
			}
			return null;
		}
		int len = getMessageLength(decrypted);

		// contxt starts at the status byte, so its first two bytes (status and the byte after it)
		// are read below as the field length, and the field itself begins at index 4 of the
		// decrypted frame.
		byte[] contxt = new byte[len - 1];
		System.arraycopy(decrypted, 2, contxt, 0, contxt.length);
		byte[] inputLeng = new byte[2];
		if (contxt.length < 2) {
			return null;
		}
		System.arraycopy(contxt, 0, inputLeng, 0, 2);
		// 2byte 代表长度
		int changdu = ByteUtils.bytesToInt2B(inputLeng);
		byte[] input = new byte[changdu];
		// A field length that runs past the end of contxt makes arraycopy throw
		// IndexOutOfBoundsException to the caller.
		System.arraycopy(contxt, 2, input, 0, changdu);
		String inputStr = ByteUtils.getHexStr(input);
		inputStr = inputStr.replaceAll(" ", "");
		return inputStr;

	}

	/**
	 * Checks no XOR byte on either layer and returns the decrypted bytes as they come. Returns
	 * null if the length prefix is short or if decryption throws.
	 */
	public static byte[] getPsam(byte[] data, String pass) {

		byte[] tmp = null;
		try {
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			decrypted = DESUtil.decrypt(tmp, pass.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;

	}

	/**
	 * Returns the decrypted inner frame only when both the outer and the inner XOR checks pass,
	 * otherwise null. getStatusWord and getMessageInfo take this output.
	 */
	public static byte[] getReceiveMessage(byte[] data, String pass) {
		if (!effectData(data))
			return null;
		byte[] tmp = null;
		try {
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			decrypted = DESUtil.decrypt(tmp, pass.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (decrypted == null || !effectData(decrypted))
			return null;
		return decrypted;
	}

	public static String getPosVersion(byte[] data, String pass) {
		byte[] message = getReceiveMessage(data, pass);
		if (message == null)
			return null;
		if (!"00".equals(getStatusWord(message))) {
			return null;
		}
		// The data bytes between the status and the check byte are decoded with the platform
		// default charset.
		byte[] info = getMessageInfo(message);
		return new String(info);
	}

	/**
	 * Reads the status byte at index 2 as trimmed hex text; callers compare it with "00".
	 */
	public static String getStatusWord(byte[] data) {
		// data is a byte array after getReceiveMessage call
		byte[] flag = new byte[1];
		System.arraycopy(data, 2, flag, 0, 1);
		return ByteUtils.getHexStr(flag).trim();

	}

	/**
	 * Reads the status of a frame decrypted with getDecodeMessage's fixed key. Returns null if the
	 * outer check fails, the prefix is short or decryption throws.
	 */
	public static String getStatusWordBeforeEncode(byte[] data) {
		// data is a byte array before getReceiveMessage call
		byte[] message = getDecodeMessage(data);
		if (message == null)
			return null;
		return getStatusWord(message);

	}

	/**
	 * Does the same outer check and decrypt as getReceiveMessage, but uses a fixed literal key
	 * instead of a caller key and does not check the inner XOR byte.
	 */
	public static byte[] getDecodeMessage(byte[] data) {
		if (!effectData(data))
			return null;
		byte[] tmp = null;
		try {
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			decrypted = DESUtil.decrypt(tmp, "11111111".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decrypted;
	}

	/**
	 * The inner length counts the status, the data and the check byte, so len - 2 bytes from index
	 * 3 are just the data. Prefix 00 05 makes a 7-byte frame whose data sits at indexes 3 to 5.
	 */
	public static byte[] getMessageInfo(byte[] message) {
		int len = getMessageLength(message);
		byte[] info = new byte[len - 2];
		System.arraycopy(message, 3, info, 0, info.length);
		return info;
	}

	/**
	 * After both checks and a zero status, the two bytes at the start of contxt give the field
	 * length and the field follows. The field is returned as a String in the platform default
	 * charset.
	 */
	public static String getInput(byte[] data, String pass) {
		if (!effectData(data))
			return null;
		byte[] tmp = null;
		try {
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			decrypted = DESUtil.decrypt(tmp, pass.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (decrypted == null || !effectData(decrypted))
			return null;
		if (decrypted[2] != 0x00) {
			if (decrypted[2] == (byte) 0xFF) {
				return "cancel";
			}
			return null;
		}
		int len = getMessageLength(decrypted);

		byte[] contxt = new byte[len - 1];
		System.arraycopy(decrypted, 2, contxt, 0, contxt.length);
		byte[] inputLeng = new byte[2];
		if (contxt.length < 2) {
			return null;
		}
		System.arraycopy(contxt, 0, inputLeng, 0, 2);
		// 2byte 代表长度
		int changdu = ByteUtils.bytesToInt2B(inputLeng);
		byte[] input = new byte[changdu];
		System.arraycopy(contxt, 2, input, 0, changdu);
		return new String(input);

	}

	/**
	 * 解析磁道数据
	 * 
	 * @return 磁道信息，无磁道数据或出错时返回 null
	 */
	public static BankCardMagneticInfo getCardMagneticInfo(byte[] data,
			String pass) {
		if (!effectData(data))
			return null;
		byte[] tmp = null;
		try {
			tmp = new byte[getMessageLength(data) - 1];
		} catch (Exception e) {
			return null;
		}
		System.arraycopy(data, 2, tmp, 0, tmp.length);
		byte[] decrypted = null;
		try {
			decrypted = DESUtil.decrypt(tmp, pass.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (decrypted == null || !effectData(decrypted))
			return null;
		int len = getMessageLength(decrypted);
		byte[] card = new byte[len - 1];
		System.arraycopy(decrypted, 2, card, 0, card.length);
		ByteArrayInputStream input = new ByteArrayInputStream(card);
		ByteArrayOutputStream one, two, three;
		one = new ByteArrayOutputStream();
		two = new ByteArrayOutputStream();
		three = new ByteArrayOutputStream();
		// The first card byte must be status 0. The second is a bit mask: 0x10 for track one, 0x20
		// for track two, 0x40 for track three, read in that order.
		if (input.read() != 0) {
			return null;
		}
		byte trackFlags = (byte) input.read();
		int da = 0;
		int trackCount = 0;
		if ((trackFlags & 0x10) > 0) {
			// 一磁道有数据
			trackCount++;
			// 過濾頭數據
			for (;;) {
				da = input.read();
				if (da == -1)
					return null;
				// A 0x25 byte is dropped wherever it appears in this track and 0x3F ends the
				// track. If the bytes run out before 0x3F, the whole result is null.
				if (da == 0x25) {
					continue;
				} else if (da == 0x3F) {
					break;
				}
				one.write(da);
			}
		}
		if ((trackFlags & 0x20) > 0) {
			// 二磁道有数据
			trackCount++;
			// 過濾頭數據
			for (;;) {
				da = input.read();
				if (da == -1)
					return null;
				// Tracks two and three drop 0x3B bytes instead and use the same 0x3F terminator.
				if (da == 0x3B) {
					continue;
				} else if (da == 0x3F) {
					break;
				}
				two.write(da);
			}
		}
		if ((trackFlags & 0x40) > 0) {
			// 三磁道有数据
			trackCount++;
			// 過濾頭數據
			for (;;) {
				da = input.read();
				if (da == -1)
					return null;
				if (da == 0x3B) {
					continue;
				} else if (da == 0x3F) {
					break;
				}
				three.write(da);
			}
		}
		// A zero flag mask yields null; any track whose bit is clear is passed on as an empty
		// array.
		if (trackCount == 0)
			return null;
		return new BankCardMagneticInfo(one.toByteArray(), two.toByteArray(),
				three.toByteArray());
	}

	/**
	 * XOR of every byte, the check byte that effectData expects: {0x01,0x02,0x04} gives 0x07, and
	 * an empty array gives 0.
	 */
	public static byte getByteEffect(byte[] data) {
		int i = 0;
		for (byte b : data) {
			i ^= b;
		}
		return (byte) i;
	}

	/**
	 * Returns data followed by its XOR check byte, so effectData accepts the result.
	 */
	public static byte[] addEffect(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(data);
			int i = 0;
			for (byte b : data) {
				i ^= b;
			}
			out.write(i);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Pads with zero bytes to a multiple of 8. i is 8 minus the remainder, so 13 bytes get 3 zeros
	 * and 16 bytes get 8.
	 */
	public static byte[] append(byte[] b) {
		int i = 8 - b.length % 8;
		if (i != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				out.write(b);
				for (int j = 0; j < i; j++) {
					out.write(0);
				}
				byte[] result = out.toByteArray();
				out.close();
				return result;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return b;
		}
		return b;
	}

	/**
	 * True when the signed big-endian prefix equals the number of bytes after it, as in
	 * {0x00,0x03,a,b,c}. Null input or fewer than two bytes gives false.
	 */
	public static Boolean isEnd(byte[] hex) {
		if (hex == null || hex.length < 2) {
			return false;
		}
		byte[] b = new byte[2];
		System.arraycopy(hex, 0, b, 0, 2);
		int i = new BigInteger(b).intValue();
		if (i == hex.length - 2) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the first two bytes as a signed big-endian value: 0x01 0x02 gives 258 and 0xFF 0xFF
	 * gives -1. Fewer than two bytes gives 0.
	 */
	public static int getInt(byte[] hex) {
		if (hex == null || hex.length < 2) {
			return 0;
		}
		byte[] b = new byte[2];
		System.arraycopy(hex, 0, b, 0, 2);
		int i = new BigInteger(b).intValue();
		return i;
	}

	/**
	 * Gives the same value as getInt, but -1 for short input, which drives the callers' array
	 * sizes negative.
	 */
	public static int getMessageLength(byte[] hex) {
		if (hex == null || hex.length < 2) {
			return -1;
		}
		byte[] b = new byte[2];
		System.arraycopy(hex, 0, b, 0, 2);
		int i = new BigInteger(b).intValue();
		return i;
	}

	/**
	 * Compares the XOR of all bytes but the last with the last byte. Both sides are sign-extended
	 * bytes, so a check byte of 0x80 still matches. Null input throws NullPointerException and an
	 * empty array throws NegativeArraySizeException.
	 */
	public static Boolean effectData(byte[] data) {
		byte[] body = new byte[data.length - 1];
		System.arraycopy(data, 0, body, 0, (data.length - 1));
		int i = 0;
		for (byte b : body) {
			i ^= b;
		}
		if (i == data[data.length - 1]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes space-separated hex tokens whose last token is the check value: "01 02 03" passes
	 * because 01^02 = 03. A token that is not hex throws NumberFormatException.
	 */
	public static Boolean effectData(String hex) {
		String[] sp = hex.split(" ");
		int result = 0;
		for (int i = 0; i < sp.length - 1; i++) {
			result ^= Integer.parseInt(sp[i], 16);
		}
		if (result == Integer.parseInt(sp[sp.length - 1], 16)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * XOR of every token, rendered as at least two lowercase hex digits: "01 02" gives "03".
	 */
	public static String generateMessageEffect(String hex) {
		String[] sp = hex.split(" ");
		int result = 0;
		for (String part : sp) {
			result ^= Integer.parseInt(part, 16);
		}
		return String.format("%2s", Integer.toHexString(result))
				.replace(" ", "0");
	}

	/**
	 * Takes the byte at index 3 (hex characters 6 to 8 once spaces are removed) as a length and
	 * decodes that many bytes from index 4 with the default charset.
	 */
	public static String getPosCpuID(byte[] data, String pass) {
		byte[] message = getReceiveMessage(data, pass);
		if (message == null)
			return null;
		if (!"00".equals(getStatusWord(message))) {
			return null;
		}
		String messageHex = ByteUtils.getHexStr(message);
		int length = Integer.parseInt(
				messageHex.replaceAll(" ", "").substring(6, 8), 16);
		byte[] tmp = new byte[length];
		System.arraycopy(message, 4, tmp, 0, tmp.length);
		return new String(tmp);
	}
	
}
