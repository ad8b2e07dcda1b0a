/*
 * Splits a space-separated hex string of one-byte tag, one-byte length and value records into a
 * map keyed by the field names in infoMap. Values are kept as hex text cut from the input. main
 * runs the parser on a sample reply and prints each entry.
 */
package com.dralalin.util;

import java.util.HashMap;
import java.util.Map;

public class NewTLVUtils {
	/**
	 * Maps tag text, as written in the parsed string, to the key its value is stored under; tags
	 * missing from this map come out under a null key.
	 */
	public static Map<String, String> infoMap = new HashMap<String, String>();

	static {
		infoMap.put("02", "cardNum");
		infoMap.put("14", "expireDate");
		infoMap.put("23", "serialNum");
		infoMap.put("35", "trackDataTwo");
		infoMap.put("36", "trackDataThree");
		infoMap.put("52", "pinblock");
		infoMap.put("55", "data55");

	}

	/**
	 * Token i is the tag, token i+1 the length in hex, and the value is the next length tokens, so
	 * i jumps by 2 + length. "02 13 ..." reads 0x13 = 19 value tokens at indexes 2 to 20 under
	 * "cardNum", and the next tag sits at 21. A zero length stores null. Unknown tags share the
	 * null key, so only the last one remains. A tag with no length token after it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, String> parseReturnMessage(String message) {
		Map<String, String> map = new HashMap<String, String>();
		String[] array = message.trim().split(" ");

		String key = null;
		String value = null;
		int valueLength = 0;
		for (int i = 0; i < array.length; i = i + 2 + valueLength) {
			key = infoMap.get(array[i]);
			valueLength = Integer.parseInt(array[i + 1], 16);
			if (valueLength != 0) {
				// The value is cut from message with its spaces kept, so message must use single
				// spaces and no leading whitespace for the positions to line up with the tokens.
				value = substringByIndex(message, i + 2,
						i + 2 + valueLength - 1);
			} else {
				value = null;
			}

			map.put(key, value);
		}

		return map;
	}

	/**
	 * Token k starts at character 3k (two hex digits and a space), and end*3+2 stops just after
	 * the last token's digits: tokens 2 to 4 give characters 6 to 14.
	 */
	public static String substringByIndex(String message, int begin, int end) {
		return message.substring(begin * 3, end * 3 + 2);
	}

	/**
	 * Turns hex text into bytes with ByteUtils.getByte and decodes them with the default charset.
	 */
	public static String getStringFromHex(String hex) {
		return new String(ByteUtils.getByte(hex));
	}

	public static void main(String[] args) {
		String message = "02 13 36 32 31 37 39 39 35 38 34 30 30 32 34 36 36 31 33 37 33 14 04 32 35 30 36 23 02 30 31 35 26 36 32 31 37 39 39 35 38 34 30 30 32 34 36 36 31 33 37 33 44 32 35 30 36 32 32 30 32 34 35 30 36 30 30 30 30 30 46 52 08 00 00 c0 f7 "
				+ "44 e6 95 15 55 85 9f 26 08 b9 7d 11 45 e7 de 45 65 9f 27 01 80 9f 10 13 07 02 01 03 a0 a8 22 01 0a 01 00 00 00 00 00 9b ae eb 5f 9f 37 04 1c 3f ef 16 9f 36 02 00 17 95 05 00 00 04 00 00 9a 03 15 10 13 9c 01 "
				+ "00 9f 02 06 00 00 00 12 34 56 5f 2a 02 01 56 82 02 7c 00 9f 1a 02 01 56 9f 03 06 00 00 00 00 00 00 9f 33 03 e0 f0 c8 9f 34 03 42 03 00 9f 35 01 22 9f 1e 08 30 30 30 30 30 31 32 33 84 08 a0 00 00 03 33 01 01 01";

		Map<String, String> map = NewTLVUtils.parseReturnMessage(message);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			System.out.println(entry.getKey() + " = " + entry.getValue());
		}
	}
}
