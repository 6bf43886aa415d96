/*
 * Static helpers for unsigned byte values, two-byte big-endian lengths, AES/CTR encryption keyed
 * by a string, UUIDs, sleeping, lenient number parsing, null-like string checks and random
 * alphanumeric strings. The only shared state is one Random instance.
 */
package util.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 工具类
 */
public class Util {

	/**
	 * 62 characters: digits, then lower case, then upper case.
	 */
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final Random random = new Random();

	/**
	 * byte 转为无符号值 0-255
	 */
	public static int byte2charA(byte b) {
		return b & 0xFF;
	}

	/**
	 * 长度值转为2字节 高位在前
	 */
	public static byte[] short2byte(int n) {
		// Keeps only the low 16 bits: 300 becomes {0x01, 0x2C}, and 65536 becomes {0x00, 0x00}.
		return new byte[] { (byte) (n >> 8), (byte) n };
	}

	/**
	 * 2字节转为长度值 0-65535 高位在前
	 */
	public static int byte2short(byte[] b) {
		// Masks each byte first so that a high byte such as 0xFF is not sign-extended. {0x01,
		// 0x2C} gives 256 + 44 = 300.
		return (byte2charA(b[0]) << 8) | byte2charA(b[1]);
	}

	/**
	 * 加密 (AES/CTR, 密钥与向量由key的SHA-256得出)
	 */
	public static byte[] Encoded(byte[] data, String key) {
		return crypt(data, key, Cipher.ENCRYPT_MODE);
	}

	/**
	 * 解密 {@link #Encoded(byte[], String)}
	 */
	public static byte[] Decode(byte[] data, String key) {
		return crypt(data, key, Cipher.DECRYPT_MODE);
	}

	private static byte[] crypt(byte[] data, String key, int mode) {
		try {
			// The 32-byte SHA-256 digest of the UTF-8 key is split in two: the first 16 bytes are
			// the AES-128 key and the last 16 bytes are the IV.
			byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("utf-8"));
			// CTR with no padding gives output of the same length as the input, and one routine
			// serves both encryption and decryption.
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			// Checked crypto and charset failures are rethrown unchecked, so callers never see a
			// null result.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 新的唯一ID
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static void SLEEP(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interrupt after this
			// returns early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 不是数字时返回0
	 */
	public static int StrtoInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 不是数字时返回0
	 */
	public static long StrtoLong(String str) {
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * null, 空串和"null"都视为空
	 */
	public static boolean CheckNull(String str) {
		// The literal text "null" counts as empty as well, which covers values that were turned
		// into a string from a null.
		return str == null || str.isEmpty() || "null".equals(str);
	}

	/**
	 * n个随机字符
	 */
	public static char[] RandomChars(int n) {
		char[] chars = new char[n];
		for (int i = 0; i < n; i++) {
			chars[i] = CHARS.charAt(random.nextInt(CHARS.length()));
		}
		return chars;
	}

	public static int strHash(String str) {
		return str.hashCode();
	}
}
