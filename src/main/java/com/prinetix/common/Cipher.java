package com.prinetix.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <b>This class implements encrypt and decrypt operations.</b>
 *
 * <p>
 * It has the following functions -<br>
 * <ol>
 * <li>encrypt(byte[] byteArrayData)
 * <li>decrypt(byte[] byteArrayData)
 * <li>encryptText(String clearText)
 * <li>decryptText(String encryptedText)
 * </ol>
 * </p>
 *
 */
public final class Cipher {

    /**
     * Length of the derived key in bits, as passed to PBEKeySpec. The default is 128.
     */
    private final int keysize;

    /**
     * PBKDF2 iteration count. Encrypt and decrypt must use the same value and keysize, or
     * decryption fails and returns an empty array.
     */
    private final int iterations;

    /**
     * Defaults are a 128-bit key and 10000 iterations. The static text helpers without size
     * arguments use these.
     */
    public Cipher() {
        this.keysize = 128;
        this.iterations = 10000;
    }

    public Cipher(int iterations) {
        this.keysize = 128;
        this.iterations = iterations;
    }

    public Cipher(int keysize, int iterations) {
        this.keysize = keysize;
        this.iterations = iterations;
    }

    /**
     * Null or empty input returns an empty array without encrypting. Every call draws a fresh
     * 12-byte IV, so equal inputs give different outputs.
     */
    public byte[] encrypt(byte[] bytes) {
        try {
            if (ArrayUtils.isNotEmpty(bytes)) {
                final byte[] iv = CipherUtils.randomSecureBytes(12);

                final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(String.valueOf(CipherObf.TRANSFORM()));
                // With a 128-bit tag, the ciphertext is 16 bytes longer than the input.
                final GCMParameterSpec ivSpec = new GCMParameterSpec(128, iv);

                SecretKeyFactory factory = SecretKeyFactory.getInstance(String.valueOf(CipherObf.KEY_PROVIDER_SHA256()));
                // The IV doubles as the PBKDF2 salt, so each message gets its own derived key.
                // decrypt rebuilds the key from the IV stored at the front of the output.
                KeySpec key = new PBEKeySpec(CipherObf.getKey(), iv, iterations, keysize);
                SecretKey tempKey = factory.generateSecret(key);
                SecretKeySpec secretKey = new SecretKeySpec(tempKey.getEncoded(), String.valueOf(CipherObf.AES()));

                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                byte[] encrypted = cipher.doFinal(bytes);

                // Output layout: iv followed by ciphertext
                byte[] result = new byte[iv.length + encrypted.length];
                // Worked example: 5 input bytes give 12 IV bytes + 5 + 16 tag bytes = 33 bytes.
                System.arraycopy(iv, 0, result, 0, iv.length);
                System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);

                return result;
            }
        } catch (Exception e) {
            ExceptionCause.log(e);
        }
        return new byte[] {};
    }

    /**
     * Reverses encrypt: the first 12 bytes are the IV, and the rest is ciphertext and tag. A wrong
     * key, iteration count or keysize, or altered data, fails the tag check and returns an empty
     * array. Input under 12 bytes also returns an empty array, because the negative length makes
     * doFinal throw.
     */
    public byte[] decrypt(byte[] bytes) {
        try {
            if (ArrayUtils.isNotEmpty(bytes)) {
                // Retrieve iv
                final byte[] iv = Arrays.copyOfRange(bytes, 0, 12);

                // Set cipher
                final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(String.valueOf(CipherObf.TRANSFORM()));
                final GCMParameterSpec spec = new GCMParameterSpec(128, iv);

                SecretKeyFactory factory = SecretKeyFactory.getInstance(String.valueOf(CipherObf.KEY_PROVIDER_SHA256()));
                // Same derivation as encrypt, salted with the recovered IV.
                KeySpec key = new PBEKeySpec(CipherObf.getKey(), iv, iterations, keysize);
                SecretKey tempKey = factory.generateSecret(key);
                SecretKeySpec secretKey = new SecretKeySpec(tempKey.getEncoded(), String.valueOf(CipherObf.AES()));

                // initialize the cipher with iv parameters
                cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, spec);
                // Skip the 12 IV bytes; the tag stays at the end of this range.
                return cipher.doFinal(bytes, 12, bytes.length - 12);
            }
        } catch (Exception e) {
            ExceptionCause.log(e);
        }
        return new byte[] {};
    }

    /**
     * Encryption process converts input text to cipher text which can be used for
     * secure communications. It uses AES with a key derived by the PBKDF2 key
     * derivation function.
     *
     * @param clearText  This is the plain text input to be encrypted
     * @param keysize    This refers to the bit size, e.g. 128 bits
     * @param iterations This refers to the PBKDF2 iteration count
     * @return This is the encoded Base64 string of cipher text
     *
     */
    public static String encryptText(String clearText, int keysize, int iterations) {
        String s = null;

        if (StringUtils.isNotBlank(clearText)) {
            try {
                final byte[] data = clearText.getBytes(StandardCharsets.UTF_8);
                s = CipherUtils.getEncodedString(Objects.requireNonNull(new Cipher(keysize, iterations).encrypt(data)));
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
     * AES with a key derived by the PBKDF2 key derivation function.
     *
     * @param encryptedText This is Base64 encoded string to decrypted to its
     *                      original UTF-8 (plain text)
     * @param keysize       This refers to the bit size, e.g. 128 bits
     * @param iterations    This refers to the PBKDF2 iteration count
     * @return This is the UTF-8 version of the input
     *
     */
    public static String decryptText(String encryptedText, int keysize, int iterations) {
        String s = null;

        if (StringUtils.isNotBlank(encryptedText)) {
            try {
                byte[] encryptedData = CipherUtils.getDecodedString(encryptedText);
                s = new String(Objects.requireNonNull(new Cipher(keysize, iterations).decrypt(encryptedData)), StandardCharsets.UTF_8);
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
     * Encryption process converts input text to cipher text which can be used for
     * secure communications. It uses 128 bits as keysize and 10000 as iterations to
     * complete encryption. AES and PBKDF2 as key derivation function are used.
     *
     * @param clearText  This is the plain text input to be encrypted
     * @param encodeType Encoding of the output (HEX, URL or BASE64)
     * @return This is the encoded string of cipher text
     *
     */
    public static String encryptText(String clearText, EncodeType encodeType) {
        // HEX and URL return from inside the switch. BASE64 stores its result in s and falls
        // through to the final return. A null encodeType throws inside the try and ends as an
        // empty string.
        String s = null;

        if (StringUtils.isNotBlank(clearText)) {
            try {
                byte[] data;
                byte[] bytes;
                String encoded;
                switch (encodeType) {
                    case HEX -> {
                        data = clearText.getBytes(StandardCharsets.UTF_8);
                        encoded = new String(Hex.encodeHex((new Cipher()).encrypt(data)));
                        return encoded;
                    }
                    case URL -> {
                        data = clearText.getBytes(StandardCharsets.UTF_8);
                        bytes = (new Cipher()).encrypt(data);
                        encoded = Base64.getUrlEncoder().encodeToString(bytes);
                        // URL-safe Base64 may still carry '=' padding, which URLEncoder escapes.
                        // decryptText undoes the URL step first, then Base64.
                        return URLEncoder.encode(encoded, StandardCharsets.UTF_8.toString());
                    }
                    case BASE64 -> {
                        // Same as calling encryptText(String) directly, with the default key size
                        // and iteration count.
                        s = encryptText(clearText);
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
     * Decryption process converts cipher text to equivalent plain text. It uses 128
     * bits as keysize and 10000 as iterations. AES and PBKDF2 as key derivation
     * function are used.
     *
     * @param encryptedText This is string to be decrypted to its original UTF-8
     *                      (plain text)
     * @param encodeType Encoding of the input (HEX, URL or BASE64)
     * @return This is the UTF-8 version of the input
     *
     */
    public static String decryptText(String encryptedText, EncodeType encodeType) {
        // encodeType must match the one used to encrypt. Decoding errors such as invalid hex are
        // caught and give an empty string.
        String s = null;

        if (StringUtils.isNotBlank(encryptedText)) {
            try {
                byte[] byteArray;
                byte[] bytes;
                String decoded;
                switch (encodeType) {
                    case HEX -> {
                        byteArray = Hex.decodeHex(encryptedText);
                        decoded = new String(Objects.requireNonNull((new Cipher()).decrypt(byteArray)), StandardCharsets.UTF_8);
                        return decoded;
                    }
                    case URL -> {
                        // Undo the URL encoding before the Base64 step.
                        decoded = URLDecoder.decode(encryptedText, StandardCharsets.UTF_8.toString());
                        bytes = Base64.getUrlDecoder().decode(decoded.getBytes(StandardCharsets.UTF_8));
                        decoded = new String((new Cipher()).decrypt(bytes), StandardCharsets.UTF_8);
                        return decoded;
                    }
                    case BASE64 -> {
                        s = decryptText(encryptedText);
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
     * Encryption process converts input text to cipher text which can be used for
     * secure communications. It uses 128 bits as keysize and 10000 as iterations to
     * complete encryption. AES and PBKDF2 as key derivation function are used.
     *
     * @param clearText This is the plain text input to be encrypted
     * @return This is the encoded Base64 string of cipher text
     *
     */
    public static String encryptText(String clearText) {
        String s = null;

        if (StringUtils.isNotBlank(clearText)) {
            try {
                final byte[] data = clearText.getBytes(StandardCharsets.UTF_8);
                s = CipherUtils.getEncodedString((new Cipher()).encrypt(data));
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
     * Decryption process converts cipher text to equivalent plain text. It uses 128
     * bits as keysize and 10000 as iterations. AES and PBKDF2 as key derivation
     * function are used.
     *
     * @param encryptedText This is Base64 encoded string to decrypted to its
     *                      original UTF-8 (plain text)
     * @return This is the UTF-8 version of the input
     *
     */
    public static String decryptText(String encryptedText) {
        String s = null;

        if (StringUtils.isNotBlank(encryptedText)) {
            try {
                byte[] encryptedData = CipherUtils.getDecodedString(encryptedText);
                s = new String(Objects.requireNonNull((new Cipher()).decrypt(encryptedData)), StandardCharsets.UTF_8);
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
