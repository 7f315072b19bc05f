/*
 * Encrypts and decrypts with Blowfish in ECB mode with PKCS5 padding through the JCE Cipher API.
 * encrypt and decrypt take an explicit key. The other methods derive their key from the first 56
 * characters of the base64 HMAC-SHA512 of the built-in key, and the text variants add base64 or
 * hex encoding. Failures are logged and produce an empty array or an empty string instead of an
 * exception.
 */
package com.prinetix.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public final class Blowfish {

	/**
	 * The padding constant is the full Cipher transformation, while the plain algorithm name is
	 * used only for the key spec.
	 */
	private static final String BLOWFISH = String.valueOf(BlowfishObf.BlowFishAlgorithm());
	private static final String BLOWFISH_PADDING_SCHEME = String.valueOf(BlowfishObf.BlowFishPadding());

	private Blowfish() {
		throw new IllegalStateException(this.getClass().getName());
	}

	/**
	 * Encrypt text with the given key, empty array on failure
	 */
	public static byte[] encrypt(String clearText, String key) {
		// Get secret key
		byte[] keyBytes = key.getBytes();
		// getBytes uses the platform default charset, so non-ASCII keys can give different bytes
		// on different hosts.
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, BLOWFISH);

		try {
			// Encrypt your data
			Cipher cipher = Cipher.getInstance(BLOWFISH_PADDING_SCHEME);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);

			// Convert the data to bytes
			return cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			ExceptionCause.log(e);
		}

		// An empty array signals failure, because a successful PKCS5 result is always at least one
		// 8-byte block.
		return new byte[0];
	}

	public static byte[] decrypt(byte[] encryptedBytes, String key) {
		byte[] keyBytes = key.getBytes();
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, BLOWFISH);

		try {
			//Decrypt your data
			Cipher cipher = Cipher.getInstance(BLOWFISH_PADDING_SCHEME);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			// Convert the data to bytes
			return cipher.doFinal(encryptedBytes);
		} catch (Exception e) {
			ExceptionCause.log(e);
		}

		// A wrong key or corrupted input usually fails the padding check and ends up here.
		return new byte[0];
	}

	/**
	 * Encrypt with the key derived from the built-in Blowfish key
	 */
	public static byte[] encryptBytes(String clearText) {
		// A 64-byte HMAC gives 88 base64 characters, and the first 56 become 56 ASCII bytes, or
		// 448 bits, which is Blowfish's maximum key length.
		return encrypt(clearText, StringUtils.left(
				CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56));
	}

	public static byte[] decryptBytes(byte[] bytes) {
		return decrypt(bytes, StringUtils.left(
				CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56));
	}

	/**
	 * Encrypt text and encode it as hex or base64, "" on failure
	 */
	public static String encryptText(String clearText, EncodeType encodeType) {
		// Blank input, including null, returns "" without encrypting.
		if (StringUtils.isNotBlank(clearText)) {
			try {
				switch (encodeType) {
				case BASE64:
					byte[] encrypted = encrypt(clearText, StringUtils.left(
							CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56));
					return Base64.getEncoder().encodeToString(encrypted);
				case HEX:
					encrypted = encrypt(clearText, StringUtils.left(CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56));
					char[] encodeHexBytes = Hex.encodeHex(encrypted);
					return new String(encodeHexBytes);
				default:
					return "";
				}
			} catch (Exception e) {
				ExceptionCause.log(e);
			}
		}
		return "";
	}

	public static String decryptText(String encryptedText, EncodeType encodeType) {
		if (StringUtils.isNotBlank(encryptedText)) {
			try {
				switch (encodeType) {
				case BASE64:
					// Invalid base64, or odd-length hex in the HEX case, throws and is caught
					// below, giving "".
					byte[] decodeBytes = Base64.getDecoder().decode(encryptedText.getBytes());
					// When decrypt fails, its empty array turns into "" as well.
					return new String(decrypt(decodeBytes, StringUtils.left(
							CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56)),
							StandardCharsets.UTF_8);
				case HEX:
					decodeBytes = Hex.decodeHex(encryptedText);
					return new String(decrypt(decodeBytes, StringUtils.left(
							CipherUtils.base64Hmac512(String.valueOf(Constants.BLOWFISH_KEY)), 56)),
							StandardCharsets.UTF_8);
				default:
					return "";
				}
			} catch (Exception e) {
				ExceptionCause.log(e);
			}
		}
		return "";
	}
}
