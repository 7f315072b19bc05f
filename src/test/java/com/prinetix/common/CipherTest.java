/*
 * Round-trips a UTF-8 text through Cipher in every EncodeType, through ChachaCipher in HEX and
 * URL, and through Blowfish in HEX and BASE64. It also checks the HMAC and parameter-encoding
 * helpers in CipherUtils and the generated password and key. Blank, tampered or non-hex input must
 * give an empty string and not an exception.
 */
package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CipherTest {

    /**
     * The non-ASCII character and the symbols test that multibyte UTF-8 and special characters
     * survive encryption.
     */
    private static final String TEXT = "peer image sha1=ab12 / ü";

    @Test
    void roundTripsInEachEncoding() {
        for (EncodeType encodeType : EncodeType.values()) {
            String encrypted = Cipher.encryptText(TEXT, encodeType);
            assertNotEquals(TEXT, encrypted);
            assertEquals(TEXT, Cipher.decryptText(encrypted, encodeType), "Cipher " + encodeType);
        }
        for (EncodeType encodeType : new EncodeType[]{EncodeType.HEX, EncodeType.URL}) {
            assertEquals(TEXT, ChachaCipher.decryptText(ChachaCipher.encryptText(TEXT, encodeType), encodeType), "Chacha " + encodeType);
        }
        for (EncodeType encodeType : new EncodeType[]{EncodeType.HEX, EncodeType.BASE64}) {
            assertEquals(TEXT, Blowfish.decryptText(Blowfish.encryptText(TEXT, encodeType), encodeType), "Blowfish " + encodeType);
        }
        // The overload that takes two int values must decrypt with the same two values.
        assertEquals(TEXT, Cipher.decryptText(Cipher.encryptText(TEXT, 256, 1000), 256, 1000));
    }

    @Test
    void hmacParamsAndGeneratedKeys() {
        String hmac = CipherUtils.base64Hmac512("message");
        // A 64-byte HMAC-SHA512 in Base64 is 22 groups of 4 characters, which gives 88.
        assertEquals(88, hmac.length());
        assertEquals(hmac, CipherUtils.base64Hmac512("message"));
        assertNotEquals(hmac, CipherUtils.base64Hmac512("message2"));

        String param = "a+b/c%d\n";
        // "+" becomes "-" and "/" becomes "_", then "%" is percent-encoded as %25 and the newline
        // as %0A.
        assertEquals("a-b_c%25d%0A", CipherUtils.paramEncode("a+b/c%d\n"));
        assertEquals(param, CipherUtils.paramDecode(CipherUtils.paramEncode(param)));

        String password = Utils.getPassword(32);
        assertEquals(32, password.length());
        // Every character of the password must come from Constants.SALTY.
        assertTrue(password.chars().allMatch(c -> new String(Constants.SALTY).indexOf(c) >= 0));
        assertEquals(32, Cipher.decryptText(Utils.getGenEncryptedKey(), EncodeType.HEX).length());
    }

    @Test
    void tamperedCipherTextGivesEmptyString() {
        String encrypted = Cipher.encryptText(TEXT, EncodeType.HEX);
        // One hex digit at index 30 is flipped, so the ciphertext keeps its length but no longer
        // authenticates.
        String tampered = encrypted.substring(0, 30) + (encrypted.charAt(30) == '0' ? '1' : '0') + encrypted.substring(31);
        assertEquals("", Cipher.decryptText(tampered, EncodeType.HEX));
        // "zz" is not hex, so decoding fails before any decryption.
        assertEquals("", ChachaCipher.decryptText("zz", EncodeType.HEX));
    }

    @Test
    void blankTextGivesEmptyString() {
        // A whitespace-only text counts as blank, just like "" and null.
        assertEquals("", Cipher.encryptText(" ", EncodeType.HEX));
        assertEquals("", ChachaCipher.encryptText("", EncodeType.URL));
        assertEquals("", Blowfish.encryptText(null, EncodeType.BASE64));
        assertEquals("", Cipher.decryptText(""));
    }
}
