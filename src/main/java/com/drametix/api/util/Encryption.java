package com.drametix.api.util;

// PLACEHOLDER: to be written
public class Encryption {
    public static byte[] Encrypt(byte[] plain) throws Exception { throw new UnsupportedOperationException(); }
    public static byte[] Decrypt(byte[] cipher) throws Exception { throw new UnsupportedOperationException(); }
}
