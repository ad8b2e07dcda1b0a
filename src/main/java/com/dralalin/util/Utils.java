/*
 * Shared helpers for talking to the card device over the app's Bluetooth connection and for
 * reporting results to UI handlers. getReturnValue and getStatusValue frame a hex command with
 * OperationUtils.generate under a fixed key. They send it through NetRequestUtil on the connection
 * held by CBApplication and decode the reply with MessageDataUtil using the same key. The integer
 * constants are the what codes passed to sendMessage, and getEncodePin builds a PIN block from the
 * card number and hands it to JniClient for encoding.
 */
package com.dralalin.util;

import android.os.Handler;
import android.os.Message;

import com.dralalin.app.CBApplication;
import com.dralalin.connection.BluetoothConnection;
import com.example.JniClient;

public class Utils {
	public   static final int  INIT_SUCCESS = 1000;
	public   static final int  SETKEY_SUCCESS = 1111;
	public   static final int  INIT_FAIL = 1001;
	public   static final int  UPDATING = 1002;
	public   static final int  UPDATE_COMPLETE = 1003;
	public   static final int  START_MAGNETIC_SUCCESS = 1004;
	public   static final int  START_IC_SUCCESS = 1005;
	public   static final int  START_POS_FAIL = 1006;
	public   static final int  WAITING_FOR_CARD = 1007;
	public   static final int  WAITING_FOR_PASSWORD = 1008;
	public   static final int  CANCEL_POS_SUCCESS =1009;
	public   static final int  CANCEL_POS_FAIL =1010;
	public   static final int  GET_SN_SUCCESS =1011;
	public   static final int  GET_SN_FAIL =1012;
	public   static final int  GET_CARDNUM_SUCCESS =1013;
	public   static final int  GET_CARDNUM_FAIL =1014;
	public   static final int  GET_CARDNUM_WAIT =1015;
	public   static final int  WRITE_IC_FAIL =1016;
	public   static final int  IC_PAY_SUCCESS =1017;
	public   static final int  IC_PAY_FAIL =1018;
	public   static final int  IC_PAY_FLUSHES =1019;
	public   static final int  GET_FLUSHES_SUCCESS =1020;
	public   static final int  GET_FLUSHES_FAIL =1021;

	public static byte[] getReturnValue(String hexRequest){
		// The same key string must be used to build the request and to decode the reply, or
		// getReceiveMessage cannot read it.
		String pass = "11111111";
		byte[] ba = OperationUtils.generate(hexRequest, pass);
		BluetoothConnection connection = CBApplication.getInstance().getConnection();
		byte[] result = new NetRequestUtil().sendData(ba,connection);
		if(result!=null){
			byte[] message = MessageDataUtil.getReceiveMessage(result,pass);
			if(message == null)
				return null;
			// Only status word "00" yields data; a null reply, any other status or an empty
			// payload all return null.
			if("00".equals(MessageDataUtil.getStatusWord(message))){
				byte[] info = MessageDataUtil.getMessageInfo(message);
				if(info.length == 0)
					return null;
				return info;
			}
		}
		return null;
	}
	
	public static boolean getStatusValue(String hexRequest){
		String pass = "11111111";
		byte[] ba = OperationUtils.generate(hexRequest, pass);
		BluetoothConnection connection = CBApplication.getInstance().getConnection();
		byte[] result = new NetRequestUtil().sendData(ba,connection);
		if(result!=null){
			byte[] message = MessageDataUtil.getReceiveMessage(result,pass);
			if(message == null)
				return false;
			// True only for status "00"; the "ff" branch and every other status word both return
			// false.
			if("00".equals(MessageDataUtil.getStatusWord(message))){
				return true;
			}else if("ff".equals(MessageDataUtil.getStatusWord(message).toLowerCase())){
				return false;
			}else{
				return false;
			}
		}
		return false;
	}
	
	public static byte[] getInfoByte(byte[] result){
		int len = result.length;
		// Drops the first byte; an empty array makes len-1 negative and the allocation throws
		// NegativeArraySizeException.
		byte[] b = new byte[len-1];
		System.arraycopy(result, 1, b, 0, len-1);
		return b;
	}
	
	public static String formatReturnInfo(String info){
		// Strips spaces, then the first two hex characters (one byte), e.g. "00 41 42" becomes
		// "4142".
		return info.replace(" ", "").substring(2);
	}
	
	public static void sendMessage(Handler mHandler, int what, Object obj){
        // Message.obtain takes a message from the system pool instead of allocating one; the
        // handler delivers it on its own looper's thread.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
	
	public static void sendMessage(Handler mHandler, int what){
        Message msg = Message.obtain();
        msg.what = what;
        mHandler.sendMessage(msg);
    }
	
	public static String getEncodePin(String pin, String cardNum, String pinkey) {
		// Takes the 12 digits before the last digit of the card number: for a 16-digit number
		// startIndex is 3 and substring(3, 15) is used, giving a 16-character PAN after the "0000"
		// prefix; numbers shorter than 13 digits throw.
		int startIndex = cardNum.length()-12-1;
		String PAN = "0000"+cardNum.substring(startIndex, cardNum.length()-1);
		// With a 6-digit pin this is 16 characters, matching the PAN's length before
		// ByteUtils.yihuo combines the two.
		String PIN_BLOCK = "06"+pin+"FFFFFFFF";
		String mYihuoResult = ByteUtils.yihuo(PAN,PIN_BLOCK);
		byte[] encodeData = JniClient.EncodeData(mYihuoResult, pinkey, "1", "0");
		return ByteUtils.getHexStr(encodeData).replace(" ", "").trim();
	}
}
