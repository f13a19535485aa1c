/*
 * Loads one lesson: derives its file path from Const values, records the matching MP3 path, reads
 * the encrypted file fully into memory and decrypts it with AES into the original text.
 */
package com.hj.en_zcbd.structure;

import com.hj.en_zcbd.utils.AES;
import com.hj.en_zcbd.utils.Const;
import com.hj.en_zcbd.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class Article {
	private static final String TAG = "Article";
	private String mp3url;//MP3地址
	private String original;//原文
	/*
	 * 解析Item对象中的文件并装载
	 */
	public void load() throws Exception {
		int i=Const.position+Const.from;
		String num;
		// Pads the number to three digits: 7 gives "007", 42 gives "042", 123 stays "123".
		if(i>99) {
			num=Integer.toString(i);
		} else if(i>9) {
			num="0"+Integer.toString(i);
		} else {
			num="00"+Integer.toString(i);
		}
		LogUtil.i(TAG, "课程文件"+num);
		// For example, part 2 and number "007" give resourcePath+"2/007", and the MP3 path adds
		// ".mp3" to that.
		String path=Const.resourcePath+Const.part+"/"+num;//文件地址//001
		mp3url=path+".mp3";//mp3地址//001.mp3
		BufferedInputStream bis=new BufferedInputStream(new FileInputStream(path), 8*1024);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		byte[]b=new byte[1024];
		int len=0;
		while((len=bis.read(b))!=-1) {
			baos.write(b, 0, len);
		}
		//将加密文件解密
		original=AES.decode(baos.toByteArray(), Const.PASSWORD);
		LogUtil.i(TAG, "解密得到："+original);
		bis.close();
		baos.close();
	}
	public String getMp3url() {
		return mp3url;
	}
	public void setMp3url(String mp3url) {
		this.mp3url = mp3url;
	}
	public String getOriginal() {
		return original;
	}
	public void setOriginal(String original) {
		this.original = original;
	}
	
}
