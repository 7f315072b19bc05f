package com.prinetix.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * <b>This class contains utility functions.</b>
 *
 */
public final class CipherUtils {

	/**
	 * Map keys shared with ChachaCipher, whose JSON output stores the nonce and ciphertext under
	 * these names.
	 */
	public static final String KEY_IV = "iv";

	public static final String KEY_DATA = "data";

	private CipherUtils() {
		throw new IllegalStateException(getClass().getName());
	}

	public static boolean isCryptoUnlimited() {
		try {
			// Under an unlimited policy getMaxAllowedKeyLength returns Integer.MAX_VALUE; a
			// limited policy caps RC5 below 256. An unknown algorithm is logged and reported as
			// false.
			if (javax.crypto.Cipher.getMaxAllowedKeyLength("RC5") >= 256) {
				return true;
			}
		} catch (NoSuchAlgorithmException e) {
			ExceptionCause.log(e);
		}
		return false;
	}

	public static String getEncodedString(byte[] byteArray) {
		return Base64.encodeBase64String(byteArray);
	}

	public static byte[] getDecodedString(String string) {
		return Base64.decodeBase64(string);
	}

	public static String getUTF8String(byte[] byteArray) {
		return new String(byteArray, StandardCharsets.UTF_8);
	}

	public static byte[] getUTF8Bytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Random bytes (i.e., random number) are more secure which helps to generate
	 * secure keys
	 *
	 * @param byteLength Key length
	 * @return byte[] object, which holds the secure random key
	 */
	public static byte[] randomSecureBytes(int byteLength) {
		byte[] randomSecure = new byte[byteLength];
		// A new SecureRandom is created per call. A negative byteLength already throws at the
		// array allocation.
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomSecure);
		return randomSecure;
	}

	/**
	 * Returns null only when the stream reports an IOException. A null argument throws
	 * NullPointerException, which is not caught.
	 */
	public static byte[] concatBytes(byte[] arrayOne, byte[] arrayTwo) {
		byte[] byteArray = null;
		try (ByteArrayOutputStream byteArrays = new ByteArrayOutputStream()) {
			byteArrays.write(arrayOne); // Write first byte[]
			byteArrays.write(arrayTwo); // Append the second byte[]
			byteArray = byteArrays.toByteArray();
		} catch (IOException e) {
			ExceptionCause.log(e);
		}
		return byteArray;
	}

	/*
	 * Encodes a parameter for use in a URL: + to -, / to _, % to %25 and newline
	 * to %0A.
	 */
	public static String paramEncode(String param) {
		// Example: "a+b/c\n" becomes "a-b_c%0A". % is escaped before the newline, so the %0A added
		// here is not escaped again.
		param = param.replace('+', '-');
		param = param.replace('/', '_');
		param = param.replace("%", "%25");
		param = param.replace("\n", "%0A");

		return param;
	}

	// Reverse of paramEncode
	public static String paramDecode(String param) {
		// Reversed order: %0A is restored before %25, so an encoded "%250A" yields "%0A" and not a
		// newline.
		param = param.replace("%0A", "\n");
		param = param.replace("%25", "%");
		param = param.replace('_', '/');
		param = param.replace('-', '+');

		return param;
	}

	/**
	 * Returns null when the algorithm is unknown or the key size is rejected.
	 */
	public static SecretKey generateKey(int keysize, String algorithm) {
		try {
			// Create key
			KeyGenerator keyGenerator;
			keyGenerator = KeyGenerator.getInstance(algorithm);
			keyGenerator.init(keysize);

			return keyGenerator.generateKey();
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		return null;
	}

	// Get base64 encoded version of the signature
	public static String base64Hmac512(String message) {
		try {
			Mac hmacSha512 = Mac.getInstance(String.valueOf(BlowfishObf.hmacSHA512()));
			SecretKeySpec secretKey = new SecretKeySpec(new String(Constants.BLOWFISH_KEY).getBytes(StandardCharsets.UTF_8),
					String.valueOf(BlowfishObf.hmacSHA512()));
			hmacSha512.init(secretKey);

			return Base64.encodeBase64String(hmacSha512.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		return "";
	}

}
