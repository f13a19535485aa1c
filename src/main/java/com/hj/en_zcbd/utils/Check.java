/*
 * Static helpers that read device state from platform services and post form data over HTTP.
 * postToApps puts the action and Const.SOURCE_NAME first in every request, and sendErrorLog builds
 * on it, logging any failure instead of throwing.
 */
package com.hj.en_zcbd.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 检查设备状态（SD卡、网络）以及发送错误日志
 */
public class Check {

	// SD卡是否可用
	public static boolean checkSDcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give null, which checkNet and getNetType
		// treat as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	// 网络是否可用
	public static boolean checkNet(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// An empty string stands for no Wi-Fi service or no connection info.
		return info == null ? "" : info.getMacAddress();
	}

	// 手机型号
	public static String getSystemInfo() {
		return Build.MODEL;
	}

	// 网络类型：wifi 或 mobile
	public static String getNetType(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null)
			return "";
		// Any connected type other than TYPE_WIFI is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * Posts an action of this app, with any further fields, to the apps host's utility page.
	 */
	public static HttpResponse postToApps(String action, NameValuePair... fields)
			throws IOException {
		HttpClient client = new DefaultHttpClient();
		// Connect and read both time out after 10 seconds, so a stalled host ends in an
		// IOException instead of blocking the caller.
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		HttpPost post = new HttpPost("http://apps.example/app/api/mobile_AppUtility.ashx?");
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("action", action));
		values.add(new BasicNameValuePair("alias", Const.SOURCE_NAME));
		// Extra fields follow action and alias in the order given, and the form is URL-encoded as
		// UTF-8.
		values.addAll(Arrays.asList(fields));
		post.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
		return client.execute(post);
	}

	/**
	 * Posts the stack trace to the apps host; a blank text (no stored log) sends nothing.
	 */
	public static void sendErrorLog(String error) {
		if (error == null || error.trim().length() == 0)
			return;
		try {
			// The body is consumed so the connection is released; the response content itself is
			// not checked.
			EntityUtils.consume(postToApps("error_log",
					new BasicNameValuePair("error", error)).getEntity());
		} catch (Exception e) {
			LogUtil.e("error", e.toString());
		}
	}
}
