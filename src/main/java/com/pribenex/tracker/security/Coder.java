package com.pribenex.tracker.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encoding helpers. desEncrypt/desDecrypt protect the values the app stores in its preferences
 * and database: DES in ECB mode, so the same text always gives the same Base64 cipher text and
 * stored values can be matched in queries.
 */
public final class Coder {

	private static final byte[] DES_KEY = "PbxTrk#1".getBytes(StandardCharsets.US_ASCII);
	private static final String DES_TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final String PREF_VERIFY_KEY = "preVerifyKey";

	private Coder() {
	}

	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY)));
		return cipher;
	}

	/**
	 * null and "" are returned as they are; a failure gives null.
	 */
	public static String desEncrypt(String data) {
		if (data == null || data.length() == 0) {
			return data;
		}
		try {
			return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(StandardCharsets.UTF_8)),
					Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Encrypts the decimal text of the number, so desDecrypt gives text that parseInt/parseLong
	 * accept.
	 */
	public static String desEncrypt(long data) {
		return desEncrypt(String.valueOf(data));
	}

	/**
	 * null and "" are returned as they are; text that is not a cipher text of desEncrypt gives
	 * null.
	 */
	public static String desDecrypt(String data) {
		if (data == null || data.length() == 0) {
			return data;
		}
		try {
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Base64 of the SHA-1 digest of the UTF-8 text; null gives null.
	 */
	public static String encryptSHA1Base64(String data) {
		if (data == null) {
			return null;
		}
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8)),
					Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The verification code: four random digits, made on the first call and kept in the
	 * preferences, so every later call returns the same code.
	 */
	public static synchronized String getRandomNumberKey(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = pref.getString(PREF_VERIFY_KEY, "");
		if (key.length() == 0) {
			key = String.format("%04d", new SecureRandom().nextInt(10000));
			pref.edit().putString(PREF_VERIFY_KEY, key).commit();
		}
		return key;
	}
}
