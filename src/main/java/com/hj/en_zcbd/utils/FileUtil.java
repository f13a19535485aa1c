/*
 * Reads a whole text file in the given encoding into one string and ends every line with the
 * platform line separator. Any exception is printed and the text read so far is returned, so a
 * missing file yields an empty string.
 */
package com.hj.en_zcbd.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FileUtil {
	
	public static String readFile(File file, String encoding) {
		StringBuffer sb = new StringBuffer();
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream,
					encoding); // 处理中文资料
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String l = "";
			while ((l = reader.readLine()) != null) {
				sb.append(l).append(System.getProperty("line.separator"));
			}
			reader.close();
			inputStreamReader.close();
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 文本中存在一些无法看见的特殊字符，替换后自动去除
		return sb.toString().replace("\uFEFF", "");
	}
}
