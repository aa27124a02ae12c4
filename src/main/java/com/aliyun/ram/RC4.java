package com.aliyun.ram;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 stream cipher that version 2 tokens use for their detail bytes; decrypting and
 * encrypting are the same operation.
 */
public class RC4 {
    private final byte[] key;

    public RC4(byte[] key) {
        this.key = key;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data);
    }
}
