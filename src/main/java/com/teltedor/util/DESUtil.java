/*
 * Encrypts a "longitude,latitude" string with DES in ECB mode with PKCS5 padding under a fixed
 * shared key, and returns the ciphertext as uppercase hex with two characters per byte.
 */
package com.teltedor.util;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 坐标加密：DES/ECB/PKCS5Padding，结果为大写十六进制
 */
public class DESUtil {

	/** 与服务器约定的密钥（8位） **/
	public static final String KEY = "pcb@2015";

	/**
	 * 加密坐标点
	 * 
	 * @param point
	 *            "经度,纬度"（微度）
	 */
	public static String encryptPoint(String point) throws Exception {
		DESKeySpec keySpec = new DESKeySpec(KEY.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
		byte[] bytes = cipher.doFinal(point.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as FF.
			sb.append(String.format(Locale.US, "%02X", b & 0xff));
		}
		return sb.toString();
	}
}
