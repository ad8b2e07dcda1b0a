/*
 * Helpers that format data for the device, check network state and run a device update. The update
 * is a blocking sequence: beginDownloadPos saves the file from a URL to external storage and
 * records its name in CBApplication. beginUpgrade then sends an A2 command, waits for the device
 * to open download mode, splits the file into numbered blocks with CRCs and sends them one at a
 * time. It reports the outcome through the handler, and getCpuID and the small string helpers
 * build or issue single commands over the same connection.
 */
package com.dralalin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.dralalin.app.CBApplication;
import com.dralalin.connection.BluetoothConnection;
import com.example.JniClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class V50Tools {
	
	/**
	 * 将发送的数据转换为特定格式
	 * 长度 + " "  + 数据    
	 * @param s
	 * @return
	 */
	public static String formatSendData(String s){
		s = s.replace(".","");
		// Dots are removed first, so "12.50" becomes "1250". The character count is written in
		// decimal and zero-padded to two characters ("04"), followed by a space and the hex of the
		// bytes in the platform charset; 100 or more characters give three digits.
		return String.format("%2s", s.length()).replace(" ", "0")+" "+ ByteUtils.getHexStr(s.getBytes());
	}
	
	/**
	 * 不计算长度的数据格式化
	 * @param s
	 * @return
	 */
	public static String formatSendDataNotLength(String s){
		s = s.replace(".","");
		return ByteUtils.getHexStr(s.getBytes());
	}
	
	/**
	 * 检查网络状态
	 * 
	 * @return true is good
	 */
	public static boolean goodNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself available.
		if ((networkinfo == null) || (!networkinfo.isAvailable()))
			return false;
		return true;
	}
	
	/**
	 * 开始进行pos升级
	 * @param posUrl
	 */
	public static void beginDownloadPos(final Handler mHandler, String posUrl, String pass) {
		// Performs blocking network and file I/O, so it must run off the main thread; any
		// exception ends in an INIT_FAIL message.
		try {
			File tempFile = null;
			URL url = new URL(posUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(5000);
			httpConn.setDoInput(true);
			
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) { 
				InputStream is = httpConn.getInputStream();
				if(is != null){
					// The file is named after the URL's last path segment; beginUpgrade reads that
					// name back from CBApplication, so both steps use the same file.
					tempFile = new File(Environment.getExternalStorageDirectory(), posUrl.substring(posUrl.lastIndexOf("/")+1));
					CBApplication.getInstance().setFileNameForUpdate(posUrl.substring(posUrl.lastIndexOf("/")+1));
					if(tempFile.exists()){
						tempFile.delete();
					}
					tempFile.createNewFile();
					
					BufferedInputStream bis = new BufferedInputStream(is);
					FileOutputStream fos = new FileOutputStream(tempFile);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					
					byte[] buffer = new byte[1024];
					int read;
					while((read = bis.read(buffer))!=-1){
						bos.write(buffer, 0, read);
					}
					
					bos.flush();
					bos.close();
					fos.flush();
					fos.close();
					is.close();
					bis.close();
					//下载完成后开始执行升级操作
					beginUpgrade(mHandler, pass);
				}else{
					Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
				}
			}else{
				Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
		}
	}
	
	/**
	 * 开始更新操作
	 */
    private static void beginUpgrade(Handler mHandler, String pass) {
		String hex = "A2";//远程下载
		byte[] sendData = OperationUtils.generate(hex, pass);
    	byte[] resultA2 = new NetRequestUtil().sendData(sendData, CBApplication.getInstance().getConnection());
    	// A null or empty reply to the A2 command aborts with INIT_FAIL before download mode is
    	// requested.
    	if(resultA2 == null || TextUtils.isEmpty(ByteUtils.getHexStr(resultA2))){
    		Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
    		return;
    	}
    	byte[] resultOpen = new NetRequestUtil().receiveDataAndOpenDownload(CBApplication.getInstance().getConnection());
    	String resultStr = ByteUtils.getHexStr(resultOpen).replace(" ", "");
    	// The device must answer the open request with a final byte of 43 hex before any block is
    	// sent.
    	if(!TextUtils.equals(resultStr.substring(resultStr.length()-2), "43")){
    		Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
    		return;
    	}
    	String fileName = CBApplication.getInstance().getFileNameForUpdate();
    	byte[] streamData = ByteUtils.getStreamByFile(Environment.getExternalStorageDirectory().getPath(), fileName);
    	//处理数据包 将文件转换为128 对应的数据格式
    	Map<Integer, byte[]> map = new HashMap<Integer, byte[]>();
    	
    	// Block 0 is 128 bytes: file name bytes, one zero byte, then the file length from
    	// convertLongToBytes; a name too long to fit with the length throws
    	// ArrayIndexOutOfBoundsException.
    	byte[] data = new byte[128];
    	byte[] data_name = fileName.getBytes();
		byte[] data_len = ByteUtils.convertLongToBytes(new File(Environment.getExternalStorageDirectory().getPath()+File.separator+fileName).length());
		System.arraycopy(data_name, 0, data, 0, data_name.length);
		System.arraycopy(data_len, 0, data, data_name.length+1, data_len.length);
		map.put(0, data);
		
		// Splits the file into 248-byte blocks numbered from 1. For example, a 600-byte file gives
		// times 2, blocks 1 and 2 full, and a block 3 holding the remaining 104 bytes padded with
		// zeros.
		int times = streamData.length/248;//循环次数
		for(int i=0;i<times;i++){
			//每次截取248个字节
			byte[] data_cutting = new byte[248];
			System.arraycopy(streamData, i*248, data_cutting, 0, 248);
			map.put(i+1, data_cutting);
		}
		//如果除不尽，则剩余的也应该要进行发送
		if(streamData.length > times*248){
			byte[] data_cutting = new byte[248];
			System.arraycopy(streamData, times*248, data_cutting, 0, streamData.length-times*248);
			map.put(times+1, data_cutting);
		}
		
		//开始循环发送数据
		boolean isSuccess = true;
		// Keys run contiguously from 0, so iterating up to map.size() visits every block in order.
		for(int i=0;i<map.size();i++){
			byte[] data_send;
			if(i == 0){
				// Frame size is one marker byte, number and complement, the payload and 2 CRC
				// bytes: 1+2+128+2 = 133 for block 0, 1+2+248+2 = 253 otherwise.
				data_send = new byte[133];
			}else{
				data_send = new byte[253];
			}
			// Block numbers wrap at 256, and the second byte is the bitwise complement, e.g. block
			// 1 sends 01 FE.
			byte blockNumber = (byte) getBlockNumber(i);
			byte blockNumberComplement = (byte) (~blockNumber);
			byte[] data_first = new byte[]{blockNumber,blockNumberComplement};
			// The CRC covers the whole padded payload, including any trailing zeros of the last
			// block.
			byte[] data_last = ByteUtils.intToByte(ByteUtils.getCRC(map.get(i)), 2);
			if(i == 0){
				data_send[0] = 0x01;
				System.arraycopy(data_first, 0, data_send, 1, data_first.length);
				System.arraycopy(map.get(i), 0, data_send, 3, map.get(i).length);
				System.arraycopy(data_last, 0, data_send, 131, data_last.length);
			}else{
				data_send[0] = 0x02;
				System.arraycopy(data_first, 0, data_send, 1, data_first.length);
				System.arraycopy(map.get(i), 0, data_send, 3, map.get(i).length);
				System.arraycopy(data_last, 0, data_send, 251, data_last.length);
			}
			byte[] result = new NetRequestUtil().sendDataForDownload(data_send, CBApplication.getInstance().getConnection());
			String result_str = ByteUtils.getHexStr(result).replace(" ", "");
			String data_lastOne = result_str.substring(result_str.length()-2);
			// Each reply must end in 06 hex; the first other value stops the loop and the update
			// fails.
			if(!TextUtils.equals(data_lastOne, "06")){
				isSuccess = false;
	    		break;
			}
		}
		if(isSuccess){
			// After all blocks, a single 04 byte is sent and must also be answered with 06.
			byte[] data_sendEOT = new byte[1];
			data_sendEOT[0] = 0x04;
			byte[] result = new NetRequestUtil().sendDataForDownload(data_sendEOT, CBApplication.getInstance().getConnection());
			String result_str = ByteUtils.getHexStr(result).replace(" ", "");
			String data_lastOne = result_str.substring(result_str.length()-2);
			if(!TextUtils.equals(data_lastOne, "06")){
				isSuccess = false;
			}else{
				// Next an all-zero 133-byte frame numbered 0 goes out, with no name, length or
				// CRC, and it needs one more 06 reply.
				byte[] data_send = new byte[133];
				data_send[0] = 0x01;
				byte blockNumber = 0;
				byte blockNumberComplement = (byte) (~blockNumber);
				data_send[1] = blockNumber;
				data_send[2] = blockNumberComplement;
				result = new NetRequestUtil().sendDataForDownload(data_send, CBApplication.getInstance().getConnection());
				result_str = ByteUtils.getHexStr(result).replace(" ", "");
				data_lastOne = result_str.substring(result_str.length()-2);
				if(!TextUtils.equals(data_lastOne, "06")){
					isSuccess = false;
				}
			}
		}
		if(isSuccess){
			Utils.sendMessage(mHandler, Utils.UPDATE_COMPLETE);
		}else{
			Utils.sendMessage(mHandler, Utils.INIT_FAIL, "POS更新失败");
		}
	}
    /**
     * 数据包序号，取低8位
     * @param data
     * @return
     */
    private static int getBlockNumber(int data){
    	// Equals data % 256 for non-negative input, e.g. 300 gives 44.
    	return data - data/256*256;
    }
	
	/**
	 * 获取CPUID
	 * @return
	 */
	public static String getCpuID(String code){
		//获取CPUID
    	String hexRes = "B5";
    	// Round-trips the command through bytes so generate receives it in the spaced hex form it
    	// splits on.
    	hexRes = ByteUtils.getHexStr(ByteUtils.getByteByNoSplit(hexRes));
		// The caller's code is the DES key both for building the request and for decoding the
		// reply.
		String pass = code;
		byte[] ba = OperationUtils.generate(hexRes, pass);
		BluetoothConnection connection = CBApplication.getInstance().getConnection();
		byte[] result = new NetRequestUtil().sendData(ba,connection);
		// A null reply returns null; otherwise MessageDataUtil.getPosCpuID extracts the value
		// using the same key.
		if(result!=null){
			return MessageDataUtil.getPosCpuID(result, pass);
		}
		return null;
	}
	public static String encode(String data, String key) {
	    // Null or empty data returns an empty string without calling JniClient.
	    if (TextUtils.isEmpty(data)) {
	        return "";
        }
		byte[] encodeData = JniClient.EncodeData(data, key, "1", "0");
		return ByteUtils.getHexStr(encodeData).replace(" ", "").trim();
    }
	public static String getHexLengthByString(String data) {
	    if (TextUtils.isEmpty(data)) {
	        return "00";
        }
        // Counts space-separated tokens and writes the count in lowercase hex padded to two
        // digits: "31 32 33" gives "03", while 300 tokens give "12c".
        String result = Integer.toHexString(data.split(" ").length);
	    if (result.length() == 1) {
            return "0" + result;
        }
        return result;
    }
    public static String getHexByStringNotEmpty(String data) {
        if (TextUtils.isEmpty(data)) {
            // Empty input yields a "00" token; otherwise data gets a trailing space so pieces can
            // be concatenated into one spaced hex string.
            return "00 ";
        }
        return data + " ";
    }
    public static String getHexByString(String data) {
        // Unlike getHexByStringNotEmpty, empty input contributes nothing at all.
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        return data + " ";
    }
}
