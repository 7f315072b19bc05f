/*
 * Encrypts and decrypts byte arrays with libsodium's secretbox (XSalsa20-Poly1305) through
 * lazysodium-java. It uses one static library handle shared by all instances and a fixed 32-byte
 * key built from Constants.CSALT. load() must succeed before encrypt or decrypt is called, since
 * both use the handle that load sets.
 */
package com.prinetix.common.crypto;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.interfaces.SecretBox;
import com.prinetix.common.CipherUtils;
import com.prinetix.common.Constants;
import com.prinetix.common.ExceptionCause;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

//
// Libsodium's secretbox through lazysodium-java; the nonce is kept in front of the cipher text.
//
public final class LoadSodium {
    private static LazySodiumJava sodium;

    public boolean load() {
        // Locks on the class because the handle is static and shared. A failed load leaves the
        // handle null, so a later call tries again.
        synchronized (LoadSodium.class) {
            if (sodium == null) {
                try {
                    sodium = new LazySodiumJava(new SodiumJava(), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    ExceptionCause.log(e);
                }
            }
            return sodium != null;
        }
    }

    public byte[] encrypt(byte[] bytes) {
        byte[] nonce = sodium.randomBytesBuf(SecretBox.NONCEBYTES);
        // The output is MACBYTES (16) longer than the input, to hold the tag. With the 24-byte
        // nonce in front, a 10-byte message becomes 50 bytes.
        byte[] cipher = new byte[SecretBox.MACBYTES + bytes.length];
        if (!sodium.cryptoSecretBoxEasy(cipher, bytes, bytes.length, nonce, getKey())) {
            return new byte[0];
        }
        return CipherUtils.concatBytes(nonce, cipher);
    }

    public byte[] decrypt(byte[] bytes) {
        // Input shorter than nonce plus tag (40 bytes) cannot hold a message. An empty array is
        // returned here, before the array size below could turn negative.
        if (bytes.length < SecretBox.NONCEBYTES + SecretBox.MACBYTES) {
            return new byte[0];
        }
        byte[] nonce = Arrays.copyOfRange(bytes, 0, SecretBox.NONCEBYTES);
        byte[] cipher = Arrays.copyOfRange(bytes, SecretBox.NONCEBYTES, bytes.length);
        byte[] message = new byte[cipher.length - SecretBox.MACBYTES];
        // A false result means the tag did not verify, from a wrong key or altered bytes, and an
        // empty array is returned. An empty message also decrypts to an empty array, so the two
        // cases look the same.
        if (!sodium.cryptoSecretBoxOpenEasy(message, cipher, cipher.length, nonce, getKey())) {
            return new byte[0];
        }
        return message;
    }

    private static byte[] getKey() {
        // The 32 ASCII characters encode to 32 UTF-8 bytes, which is the key length secretbox
        // requires.
        return new String(Constants.CSALT).getBytes(StandardCharsets.UTF_8);
    }
}
