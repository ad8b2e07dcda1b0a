/*
 * Form-encodes the map as UTF-8 key=value pairs joined by & in the map's iteration order and
 * returns whatever NetRequestUtil.sendPost gives for that body; a null map sends an empty body.
 */
package com.dralalin.util;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 以 POST 方式提交参数，返回响应内容
 */
public class HttpPostRepay {

	public String submitDataByDoPost(String url, Map<String, String> params) throws Exception {
		StringBuilder param = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (param.length() > 0) {
					param.append('&');
				}
				param.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		return NetRequestUtil.sendPost(url, param.toString());
	}
}
