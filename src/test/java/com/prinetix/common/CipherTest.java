package com.prinetix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CipherTest {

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
        assertEquals(TEXT, Cipher.decryptText(Cipher.encryptText(TEXT, 256, 1000), 256, 1000));
    }

    @Test
    void blankTextGivesEmptyString() {
        assertEquals("", Cipher.encryptText(" ", EncodeType.HEX));
        assertEquals("", ChachaCipher.encryptText("", EncodeType.URL));
        assertEquals("", Blowfish.encryptText(null, EncodeType.BASE64));
        assertEquals("", Cipher.decryptText(""));
    }
}
