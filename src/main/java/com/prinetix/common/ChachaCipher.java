package com.prinetix.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <b>This class implements ChaCha20-Poly1305 encrypt and decrypt operations.</b>
 *
 * <p>
 * <b>The following functions are available in this class -</b><br>
 * <ol>
 * <li>encrypt(byte[] byteArrayData)
 * <li>decrypt(byte[] byteArrayData)
 * <li>encrypt(byte[] byteArrayData, final SecretKey key)
 * <li>decrypt(byte[] byteArrayData, final SecretKey key)
 * <li>encryptText(String encodedText, EncodeType encodeType)
 * <li>decryptText(String clearText, EncodeType encodeType)
 * </ol>
 * </p>
 *
 */
public final class ChachaCipher {

	/**
	 * ChaCha20-Poly1305 takes a 96-bit nonce. Each encrypt call draws a fresh random one and
	 * stores it next to the ciphertext.
	 */
	private static final int NONCE_BYTES = 12; // 96 bits

	private static final Double minJavaVersion = Double.valueOf("11");

	/**
	 * An IV (initialization vector) is an arbitrary number that is used along with
	 * a secret key for data encryption.
	 */

	@SuppressWarnings("squid:S3010")
	private static final byte[] nonceBytes = new byte[NONCE_BYTES];

	/**
	 * Both names are built from char arrays when the class loads. CHACHA20_PADDING is the full
	 * transformation passed to Cipher.getInstance.
	 */
	private static final String CHACHA20 = String.valueOf(ChachaCipherObf.ChachaAlgorithm());

	private static final String CHACHA20_PADDING = String.valueOf(ChachaCipherObf.ChachaPadding());

	private ChachaCipher() {
		// Static-only class; throwing here also blocks creation through reflection.
		throw new IllegalStateException(this.getClass().getName());
	}

	public static byte[] encrypt(byte[] byteArrayData) {
		// The key is the UTF-8 form of Constants.CSALT. ChaCha20 needs exactly 32 key bytes,
		// otherwise init fails and an empty array comes back.
		byte[] salt = new String(Constants.CSALT).getBytes(StandardCharsets.UTF_8);
		SecretKeySpec secretKey = new SecretKeySpec(salt, CHACHA20);
		return encrypt(byteArrayData, secretKey);
	}

	public static byte[] decrypt(byte[] byteArrayData) {
		// Must build the same key as encrypt(byte[]), or the Poly1305 tag check fails and an empty
		// array is returned.
		byte[] salt = new String(Constants.CSALT).getBytes(StandardCharsets.UTF_8);
		SecretKeySpec secretKey = new SecretKeySpec(salt, CHACHA20);
		return decrypt(byteArrayData, secretKey);
	}

	/**
	 * The output is not raw ciphertext. It is the UTF-8 bytes of a JSON map holding the nonce
	 * under CipherUtils.KEY_IV and the ciphertext with its tag under CipherUtils.KEY_DATA. Any
	 * failure is logged and yields an empty array, never null.
	 */
	public static byte[] encrypt(byte[] byteArrayData, final SecretKey key) {
		try {
			byte[] iv = CipherUtils.randomSecureBytes(NONCE_BYTES);

			final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CHACHA20_PADDING);
			AlgorithmParameterSpec params = new IvParameterSpec(iv);
			// The key is re-wrapped, so any SecretKey works as long as its encoded form is 32
			// bytes.
			SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(), CHACHA20);
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, params);

			// Encrypt the data
			byte[] result = cipher.doFinal(byteArrayData);
			if (ArrayUtils.isNotEmpty(result)) {
				// Create a HashMap
				final Map<String, Object> store = new HashMap<>();
				store.put(CipherUtils.KEY_IV, iv);
				store.put(CipherUtils.KEY_DATA, result);

				// Convert map to json string
				String mapJsonAsString = Json.convertMapStringObject(store, false);

				// Return json string as byte[]
				return mapJsonAsString.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		return new byte[] {};
	}

	/**
	 * Expects the JSON produced by encrypt(byte[], SecretKey). Malformed JSON, a missing iv entry,
	 * a wrong key or altered data all end in the catch and return an empty array.
	 */
	public static byte[] decrypt(byte[] byteArrayData, SecretKey key) {
		try {
			// Read the hashmap string from json string and populate the hashmap
			Map<String, byte[]> encryptedMapObject = Json
					.revertToMap(new String(byteArrayData, StandardCharsets.UTF_8));
			// A null or empty map skips decryption and falls through to the empty result.
			if (MapUtils.isNotEmpty(encryptedMapObject)) {

				// Create cipher and initialize it with the stored iv
				final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CHACHA20_PADDING);
				AlgorithmParameterSpec params = new IvParameterSpec(encryptedMapObject.get(CipherUtils.KEY_IV));
				SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(), CHACHA20);
				cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, params);

				return cipher.doFinal(encryptedMapObject.get(CipherUtils.KEY_DATA));
			}
		} catch (Exception e) {
			ExceptionCause.log(e);
		}
		return new byte[] {};
	}


	/**
	 * Encryption process converts input text to cipher text which can be used for
	 * secure communications. It uses combination of ChaCha20 stream cipher and
	 * Poly1305 message authentication code algorithms.
	 *
	 * @param clearText   This is the plain text input to be encrypted
	 * @param encodeType  Encoding of the output (HEX or URL)
	 * @return This is the encoded string of cipher text
	 *
	 */
	public static String encryptText(String clearText, EncodeType encodeType) {
		// Blank input, a null encodeType and any failure give an empty string, never null. BASE64
		// is not handled here and also yields an empty string.
		String s = null;

		if (StringUtils.isNotBlank(clearText)) {
			try {
				byte[] byteArrayData;
				String encoded;
				switch (encodeType) {
					case HEX -> {
						byteArrayData = clearText.getBytes(StandardCharsets.UTF_8);
						encoded = new String(Hex.encodeHex(encrypt(byteArrayData)));
						return encoded;
					}
					case URL -> {
						byteArrayData = clearText.getBytes(StandardCharsets.UTF_8);
						encoded = Base64.getUrlEncoder().encodeToString(encrypt(byteArrayData));
						// URL-safe Base64 may end in '=' padding, which URLEncoder escapes.
						// decryptText undoes the two steps in reverse order.
						return URLEncoder.encode(encoded, StandardCharsets.UTF_8.toString());
					}
					default -> s = "";
				}
			} catch (Exception e) {
				ExceptionCause.log(e);
				s = "";
			}
		} else {
			s = "";
		}
		return s;
	}

	/**
	 * Decryption process converts cipher text to equivalent plain text. It uses
	 * combination of ChaCha20 stream cipher and Poly1305 message authentication
	 * code algorithms.
	 *
	 * @param encryptedText This is the encoded string to be decrypted to its original
	 *                      UTF-8 (plain text)
	 * @param encodeType Encoding of the input (HEX or URL)
	 * @return This is the UTF-8 version of the input
	 *
	 */
	public static String decryptText(String encryptedText, EncodeType encodeType) {
		String s = null;

		if (StringUtils.isNotBlank(encryptedText)) {
			try {
				byte[] byteArray;
				byte[] bytes;
				String decoded;
				switch (encodeType) {
					case HEX -> {
						byteArray = Hex.decodeHex(encryptedText);
						// A failed decryption returns an empty array, so the result is an empty
						// string rather than an exception.
						decoded = new String(Objects.requireNonNull(decrypt(byteArray)), StandardCharsets.UTF_8);
						return decoded;
					}
					case URL -> {
						// URL-decode first, then Base64-decode, the reverse of encryptText's
						// order.
						decoded = URLDecoder.decode(encryptedText, StandardCharsets.UTF_8.toString());
						bytes = Base64.getUrlDecoder().decode(decoded.getBytes(StandardCharsets.UTF_8));
						decoded = new String(ChachaCipher.decrypt(bytes), StandardCharsets.UTF_8);
						return decoded;
					}
					default -> s = "";
				}
			} catch (Exception e) {
				ExceptionCause.log(e);
				s = "";
			}
		} else {
			s = "";
		}
		return s;
	}

}
