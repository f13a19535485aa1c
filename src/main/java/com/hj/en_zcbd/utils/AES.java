package com.hj.en_zcbd.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) keyed by the 16 bytes of the given key. The lesson and list files are
 * raw cipher bytes; the remembered password is kept as their hex string.
 */
public class AES {

	private static byte[] crypt(int mode, byte[] data, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// 解密文件内容
	public static String decode(byte[] data, String key) throws IOException {
		return new String(crypt(Cipher.DECRYPT_MODE, data, key), "UTF-8");
	}

	public static String encryptHexStr(String text, String key) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : crypt(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"), key))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String decryptHexStr(String hex, String key) {
		try {
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			return decode(data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
