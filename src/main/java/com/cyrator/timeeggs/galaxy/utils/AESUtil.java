package com.cyrator.timeeggs.galaxy.utils;

import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	private static final String CipherMode = "AES/ECB/PKCS5Padding";
	private static final String TAG = "AESUtil";

	/**
	 * 加密. 明文前先加上密钥作为前缀
	 * @param password 用户输入的密钥
	 * @param clearText 需要加密的字符串
	 * @return 明文加密 所得的 URLEncoder
	 */
	public static String encrypt2(String password, String clearText) {
		if (password == null) {
			return null;
		}
		// 加密时, 给明文增加密钥前缀
		String passwordReal = password + clearText;
		return encrypt(password, passwordReal);
	}

	/**
	 * 加密.
	 * @param password 用户输入的密钥
	 * @param clearText 需要加密的字符串
	 * @return 明文加密 所得的 URLEncoder
	 */
	private static String encrypt(String password, String clearText) {
		try {
			Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"));
			byte[] result = cipher.doFinal(clearText.getBytes());
			return URLEncoder.encode(Base64.encodeToString(result, Base64.NO_WRAP), "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 解密. 解密后先检查明文是否以密钥为前缀
	 * @param password 用户输入的密钥
	 * @param encrypted 加密所得的Base64字符串
	 * @return 解密后的明文数据
	 */
	public static String decrypt2(String password, String encrypted) {
		if (password == null) {
			return encrypted;
		}
		String decrypted = decrypt(password, encrypted);
		// 解密失败
		if (decrypted == null) {
			return encrypted;
		}
		// 解密时先校验密钥
		int pwdLen = password.length();
		if (decrypted.length() < pwdLen) {
			return encrypted;
		}
		String preString = decrypted.substring(0, pwdLen);
		if (!preString.equals(password)) {
			return encrypted;
		}
		String realDecrypted = decrypted.substring(pwdLen);
		return realDecrypted;
	}

	/**
	 * 解密.
	 * @param password 用户输入的密钥
	 * @param encrypted 加密所得的Base64字符串
	 * @return 解密后的明文数据
	 */
	private static String decrypt(String password, String encrypted) {
		String result = null;
		try {
			byte[] enc = Base64.decode(encrypted.getBytes(), Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CipherMode);
			SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(),"AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(enc);
			result = new String(decrypted, "UTF-8");
		} catch(Exception e) {
			Log.d(TAG, "decrypt: error:" + e.toString());
		}

		return result;
	}
}
