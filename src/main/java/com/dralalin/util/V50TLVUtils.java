/*
 * Parses a device reply given as space-separated hex bytes into a map keyed by field name. infoMap
 * turns each two-character tag into a name, and parseReturnMessage walks the tag, length and value
 * groups after a two-byte header. substringByIndex maps byte positions to character positions in
 * the spaced string. Values stay as spaced hex, and getStringFromHex turns one into text.
 */
package com.dralalin.util;

import java.util.HashMap;
import java.util.Map;

public class V50TLVUtils {
	/**
	 * Public and mutable; a tag missing here becomes a null key in the result, which HashMap
	 * accepts.
	 */
	public static Map<String, String> infoMap = new HashMap<String, String>();
	static{
		infoMap.put("01", "transresult");//交易结果
		infoMap.put("02", "caerdnum");//卡号
		infoMap.put("03", "amount");//金额
		infoMap.put("04", "batchnum");//批次号
		infoMap.put("05", "serialnum");//流水号
		infoMap.put("06", "pinkey");//pinkey
		infoMap.put("07", "mackey");//mackey
		infoMap.put("08", "tdbkey");//tdbkey
		infoMap.put("09", "authdata");//授权数据
		infoMap.put("10", "authcode");//授权码
		infoMap.put("11", "respcode");//响应码
		infoMap.put("12", "issuerscript");//发卡行脚本
		infoMap.put("13", "errmsg");//错误信息
		infoMap.put("14", "time");//时间
		infoMap.put("15", "date");//日期
		infoMap.put("16", "refercode");//参考号
		infoMap.put("17", "merchantid");//商户号
		infoMap.put("18", "termid");//终端号
		infoMap.put("19", "merchantname");//商户名
		infoMap.put("20", "transexitflag");//是否超出交易
		infoMap.put("21", "encodekey");//传递过来的密钥
		infoMap.put("22", "emvresult");//emv交易结果
		infoMap.put("23", "reverflag");//是否需要进行冲正
		infoMap.put("24", "settledata");//结算数据
		infoMap.put("25", "unionpaymercid");//银联商户号
		infoMap.put("26", "unionpaymercname");//银联商户名称
	}
	
	
	/**
	 * 解析获取的信息   返回一个将tag作为key，value作为结果的map对象
	 * @param message
	 * @return
	 */
	public static Map<String, String> parseReturnMessage(String message){
		System.out.println("总长度--->>"+substringByIndex(message,0,1));
		Map<String, String> map = new HashMap<String, String>();
		String[] array = message.trim().split(" ");
		String key = null;
		String value = null;
		int valueLength = 0;
		// Starts at token 2 to skip the two header bytes, and each step skips tag, length and
		// value. In main's example, tag 02 sits at i=2 with length 09 and tag 11 at i=13 with
		// length 02. Tag 04 follows at i=17 with length 06, and the loop ends at i=25, the token
		// count.
		for(int i=2;i<array.length;i+=valueLength+2){
			key = infoMap.get(array[i]);
			// The length token is read as hex; a zero length stores null and advances by only 2
			// tokens.
			valueLength = Integer.parseInt(array[i+1], 16);
			if(valueLength != 0){
				value = substringByIndex(message, i+2, i+2+valueLength-1);
			}else{
				value = null;
			}
			map.put(key, value);
		}
		return map;
	}
	
	
	
	/**
	 * 按字节下标截取空格分隔的16进制字符串，每个字节占3个字符
	 * @param message
	 * @param begin
	 * @param end
	 * @return
	 */
	public static String substringByIndex(String message,int begin,int end){
		// Each byte takes 3 characters and end is inclusive: begin 4, end 12 yields characters 12
		// to 38.
		return message.substring(begin*3,end*3+2);
	}
	
	/**
	 * 将字符串16进制String转换成字符串
	 * @param hex
	 * @return
	 */
	public static String getStringFromHex(String hex){
		return new String(ByteUtils.getByte(hex));
	}
	
	
	public static void main(String[] args) {
		String message = "00 17 02 09 31 32 33 34 35 36 37 38 39 11 02 30 30 04 06 30 30 30 30 30 35";
		Map<String, String> map = parseReturnMessage(message);
		System.out.println("--------------------------");
		for(Map.Entry<String, String> entry:map.entrySet()){
			System.out.println(entry.getKey()+" = "+entry.getValue());
		}
	}
	
	
	
}
