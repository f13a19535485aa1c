/*
 * Holds app-wide settings and shared mutable state as statics: resource paths under external
 * storage, download and account addresses, book counts, screen size and layout ratios, and the
 * current position and part. getTitle loads one part's title list into the shared titleList. Code
 * reading titleList therefore sees the part loaded last and must call getTitle first.
 */
package com.hj.en_zcbd.utils;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class Const {
	//应用类型
	public static final String APP_TYPE = "30";
	// 应用名称
	public static final String SOURCE_NAME = "android_en_zcbd";
	// 书名
	public static final String NAME = "ZCBD";
	// 本地资源根目录
	public static String sdRoot = Environment.getExternalStorageDirectory()
			.getPath();
	/**
	 * Part resources live at resourcePath + part, so part 3 sits under sdRoot +
	 * "/HJApp/ZCBD/res/part3"; UnZip extracts into resourceRoot + "/res/".
	 */
	public static final String resourceRoot = sdRoot + "/HJApp/ZCBD";
	public static final String resourcePath = resourceRoot + "/res/part";
	// 下载设置名称
	public static final String DOWNLOAD_SETTING = "DownloadSettings";
	// 密匙密码
	public static String PASSWORD = "YOUR_AES_KEY_16B";
	// 解析list的json数组
	public static JSONArray titleList;
	// 书本数量
	public static final int BOOK_NUM = 10;
	// 书本目录总数量
	public static final int BOOK_LIST_NUM = 10;
	// 书本页数总数量
	public static final int BOOK_LIST_TOTAL_NUM = 101;
	// 是否需要导入按钮
	public static boolean NEED_IMPORT_BUTTON = false;
	// 当导入完成之后是否删除临时压缩文件
	public static boolean DEL_TEMP_AFTER_IMPORT = true;
	// 当前位置、显示的开始和结束编号以及当前part
	public static int position, from, to, part;
	// 屏幕的宽度和高度
	public static int width, height;
	// 宽高比例
	public static float WRATE, HRATE;
	// 书本宽高比例
	public static final float BOOKWRATE = 0.2125f;
	public static final float BOOKHRATE = 0.30f;
	// 保存用户是否登录的标志
	public static boolean hasLogin = false;
	// 下载文件地址
	public static final String DOWNLOAD_ADDRESS = "http://files.example/resource/enzcbd/android/";
	// 账户登录地址
	public static final String VERIFY_ACCOUNT_URL = "https://account.example/api/UserHandler.ashx?action=user.id";

	/**
	 * Decrypts resourcePath + part + "/list" with AES under PASSWORD and parses the result into
	 * titleList. If the file is absent or does not decrypt, titleList is left null.
	 */
	public static void getTitle(int part) throws FileNotFoundException,
			JSONException, IOException {
		// Cleared first, so a missing file leaves titleList null rather than holding the previous
		// part's list.
		titleList = null;
		File txt = new File(resourcePath + part + "/" + "list");
		if (txt == null || !txt.exists()) {
			return;
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				txt), 8192);
		// Collects the whole file in memory in 1024-byte chunks, then decodes it in one call.
		byte[] temp = new byte[1024];
		int size = 0;
		while ((size = in.read(temp)) != -1) {
			outStream.write(temp, 0, size);
		}
		in.close();
		// titleList is assigned only after the JSON parses, so a JSONException reaches the caller
		// with titleList still null.
		titleList = new JSONArray(AES.decode(outStream.toByteArray(), PASSWORD));
		// The text is decoded a second time just for this log line, which prints only when
		// LogUtil.logFlag is set.
		LogUtil.i("Const.java",
				"获取的JSON：" + AES.decode(outStream.toByteArray(), PASSWORD));
		outStream.close();
	}
}
