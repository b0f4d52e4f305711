/*
 * Encrypts or decrypts a whole byte array with one doFinal call, on a fresh Cipher each time, so
 * no cipher state is shared between calls or threads. With PKCS#5 padding the output is the input
 * length rounded up to the next 16-byte block, plus a full block when it is already a multiple.
 * For example, 20 bytes become 32 and 16 bytes become 32.
 */
package com.drametix.api.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

/**
 * The symmetric encoding of the software-update service's config file (usus_config.stxt): AES-128 in
 * CBC mode with PKCS#5 padding, under this project's own fixed key and IV below. It is a file
 * format's encoding, not a secret: both sides of the file share the key.
 */
public class Encryption {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /** 16-byte key, ASCII "DrametixUsusConf". */
    private static final byte[] KEY = "DrametixUsusConf".getBytes(StandardCharsets.US_ASCII);
    /** 16-byte IV, ASCII "usus_config.stxt". */
    private static final byte[] IV = "usus_config.stxt".getBytes(StandardCharsets.US_ASCII);

    public static byte[] Encrypt(byte[] plain) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
    }

    /**
     * Throws when the input is not a whole number of 16-byte blocks or its padding is invalid, for
     * example for data encrypted under another key.
     */
    public static byte[] Decrypt(byte[] cipher) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(cipher);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
