/*
 * Moves bytes over a BluetoothConnection and also offers one HTTP POST helper. Each connection
 * method first discards input already waiting, and all but receiveDataAndOpenDownload then write
 * the request. They then read one byte at a time until a stop rule holds. The length readers stop
 * once the bytes after the two-byte prefix match MessageDataUtil.getInt of that prefix, while the
 * download readers stop on marker bytes. Replies come back whole, prefix included, for
 * MessageDataUtil to unpack.
 */
package com.dralalin.util;

import android.text.TextUtils;

import com.dralalin.connection.BluetoothConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * @Description:网络请求封装
 * 
 */
public class NetRequestUtil {

	/**
	 * Sends param as the raw request body and returns the UTF-8 response with "\n" placed before
	 * each line, so a non-empty result starts with a newline and an empty body gives "". Any
	 * failure while sending, reading or closing returns null.
	 */
	public static String sendPost(String url, String param) {
		PrintWriter out = null;
		BufferedReader in = null;
		String result = "";
		try {
			URL realUrl = new URL(url);
			// 打开和URL之间的连接
			URLConnection conn = realUrl.openConnection();
			// 设置通用的请求属性
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
			// 发送POST请求必须设置如下两行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// 获取URLConnection对象对应的输出流
			out = new PrintWriter(conn.getOutputStream());
			// 发送请求参数
			out.print(param);
			// flush输出流的缓冲
			out.flush();
			// 定义BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(),
					"utf-8"));
			String line;
			while ((line = in.readLine()) != null) {
				result += "\n" + line;
			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		}

		finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
		}

		return result;
	}

	/**
	 * Returns the reply once the prefix says how many bytes follow and that many have arrived:
	 * prefix 00 05 stops after 7 bytes in all, and 00 00 returns only the prefix. An IOException
	 * gives null.
	 */
	public byte[] sendData(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		Integer len = null;
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			InputStream input = connection.getInputStream();
			int i = 0, time = 0;
			for (;;) {
				i = input.read();
				// read() returns -1 at end of stream; that value is stored as byte 0xFF and
				// counted like data.
				memory.write(i);
				if (++time == 2) {
					len = MessageDataUtil.getInt(memory.toByteArray());
				}
				if (len != null && len.intValue() == (time - 2)) {
					break;
				}
			}
			return memory.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Works like sendData but discards leading chunks. A chunk starting 0d 0a is dropped along
	 * with the 10 bytes after it, and one starting 69 74 along with the 8 after it. Counting then
	 * restarts on a fresh buffer. A failed read of any kind gives null.
	 */
	public byte[] sendB5Data(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		Integer len = null;
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			InputStream input = connection.getInputStream();
			int i = 0, time = 0;
			for (;;) {
				try {
					i = input.read();
					memory.write(i);
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
				if (++time == 2) {
					String head = ByteUtils.getHexStr(memory.toByteArray()).trim().replace(" ", "");
					if (head.equals("0d0a")) {
						for (int j = 0; j < 10; j++) {
							input.read();
						}
						time = 0;
						memory = new ByteArrayOutputStream();
						continue;
					}else if (head.equals("6974")) {
						for (int j = 0; j < 8; j++) {
							input.read();
						}
						time = 0;
						memory = new ByteArrayOutputStream();
						continue;
					}else {
						len = MessageDataUtil.getInt(memory.toByteArray());
					}
				}
				if (len != null && len.intValue() == (time - 2)) {
					break;
				}
			}
			return memory.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 连接后主动接收数据
	public byte[] receiveDataAndOpenDownload(BluetoothConnection connection) {
		// 清理之前的接收信息
		clearData(connection);
		ByteArrayOutputStream memory = new ByteArrayOutputStream();
		InputStream input = connection.getInputStream();
		// 得到的字节内容放到memory,输入流流中读入的字节数
		int i = 0;
		// times_43 counts every 0x43 byte in the whole reply. The loop ends once more than three
		// have been seen and the last three bytes are all 0x43. For example, 43 43 43 alone keeps
		// reading and a fourth 43 ends it, while one earlier stray 43 lets a later run of three
		// end it.
		int times_43 = 0;
		for (;;) {
			try {
				// 返回输入流中的下一个字节
				i = input.read();
				// 字节放到字节数组输出流中
				memory.write(i);
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}
			// 把收到的返回报文数据转换为16进制字符串
			String data_str = ByteUtils.getHexStr(memory.toByteArray()).replace(" ", "");

			if (TextUtils.isEmpty(data_str)) {
				return null;
			}

			// data_one holds the hex digits of the last byte; data_three holds the last three
			// bytes once at least three have arrived.
			String data_one = data_str.substring(data_str.length() - 2);
			String data_three = "";
			if (data_str.length() > 5) {
				data_three = data_str.substring(data_str.length() - 6);
			}

			if (TextUtils.equals(data_one, "43")) {
				times_43++;
			}

			if (times_43 > 3 && TextUtils.equals(data_three, "434343")) {
				break;
			}

		}
		return memory.toByteArray();
	}
	
	// 发送数据，收到 1818 或 06 结尾时结束
	public byte[] sendDataForDownload(byte[] data, BluetoothConnection connection) {
		// Stops when the reply ends with 18 18 or when its newest byte is 06, so a 06 anywhere
		// ends the read at that byte. Failures give an empty array, not null.
		clearData(connection);
		try {
			BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
			out.write(data);
			out.flush();
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			InputStream input = connection.getInputStream();
			int i = 0;
			String data_str;
			String data_one;
			for (;;) {
				try {
					i = input.read();
					memory.write(i);
				} catch (Throwable e) {
					e.printStackTrace();
					return new byte[0];
				}
				// 把收到的返回报文数据转换为16进制字符串
				data_str = ByteUtils.getHexStr(memory.toByteArray()).replace(" ", "");
				data_one = data_str.substring(data_str.length() - 2);
				if ((data_str.length()>3 && TextUtils.equals(data_str.substring(data_str.length()-4), "1818"))||TextUtils.equals(data_one, "06")) {
					break;
				}
			}
			return memory.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Uses the same length rule as sendData; mo collects the same bytes as memory and only feeds
	 * getInt.
	 */
	public byte[] sendDataByPassMoney(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		Integer len = null;
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			ByteArrayOutputStream mo = new ByteArrayOutputStream();
			InputStream input = connection.getInputStream();
			int i = 0, time = 0;
			for (;;) {
				i = input.read();

				mo.write(i);
				memory.write(i);

				if (++time == 2) {
					len = MessageDataUtil.getInt(mo.toByteArray());
				}

				if (len != null && len.intValue() == (time - 2)) {
					break;
				}
			}
			return memory.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes without waiting for a reply: true once the flush succeeds, false on IOException.
	 */
	public Boolean sendDataNoResult(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Behaves exactly like sendDataNoResult.
	 */
	public Boolean sendDataNoResult2(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses the same framing as sendData, but any read failure or IOException yields an empty
	 * array, so callers test its length rather than null.
	 */
	public byte[] sendData2(byte[] data, BluetoothConnection connection) {
		clearData(connection);
		Integer len = null;
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					connection.getOutputStream());
			out.write(data);
			out.flush();
			ByteArrayOutputStream memory = new ByteArrayOutputStream();
			ByteArrayOutputStream mo = new ByteArrayOutputStream();
			InputStream input = connection.getInputStream();
			int i = 0, time = 0;
			for (;;) {
				try {
					i = input.read();

					mo.write(i);
					memory.write(i);
				} catch (Throwable e) {
					
					e.printStackTrace();
					return new byte[] {};
				}

				if (++time == 2) {
					len = MessageDataUtil.getInt(mo.toByteArray());
				}

				if (len != null && len.intValue() == (time - 2)) {
					break;
				}
			}
			return memory.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[] {};
		}
	}

	/**
	 * Skips the bytes available() reports so that a leftover reply is not read as the answer to
	 * this exchange. Bytes that arrive later, or any the skip leaves behind, stay in the stream.
	 */
	public void clearData(BluetoothConnection connection) {
		try {
			InputStream input = connection.getInputStream();
			input.skip(input.available());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
