/*
 * Checks that RC4 keyed with the bytes of "Secret" decrypts a fixed hex cipher text back to the
 * expected plaintext.
 */
package com.aliyun.ram;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RC4Test {
    @Test
    public void decryptsTheStandardTestVector() throws Exception {
        byte[] cipherText = Hex.decodeHex("45A01F645FC35B383552544B9BF5".toCharArray());
        assertEquals("Attack at dawn", new String(new RC4("Secret".getBytes()).decrypt(cipherText), "UTF-8"));
    }
}
