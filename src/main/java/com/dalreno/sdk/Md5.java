/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as lowercase hex.
 */
package com.dalreno.sdk;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * 计算字符串(UTF-8)的MD5，返回32位小写十六进制
     */
    public static String getMD5(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes BigInteger read the digest as unsigned, and %032x pads with leading
        // zeros, so a digest that starts with 0x00 still gives 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
