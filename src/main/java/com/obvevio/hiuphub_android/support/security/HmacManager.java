/*
 * Signs data by computing an HMAC-SHA256 over the path followed by the body with a fixed key, then
 * encodes the 32-byte digest as 64 lowercase hex characters. getHmac calls bytesToHex, which
 * callers can also use on its own.
 */
package com.obvevio.hiuphub_android.support.security;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacManager {

    private static String keyPartA = "KEY_PART_A_PLACEHOLDER";
    private static String keyPartB = "KEY_PART_B_PLACEHOLDER";
    private static String keyPartC = "KEY_PART_C_PLACEHOLDER";
    private static String keyPartD = "KEY_PART_D_PLACEHOLDER";
    private static String keyPartE = "KEY_PART_E_PLACEHOLDER";
    private static String keyPartF = "KEY_PART_F_PLACEHOLDER";
    private static String keyPartG = "KEY_PART_G_PLACEHOLDER";
    private static String keyPartH = "KEY_PART_H_PLACEHOLDER";

    // HMAC-SHA256 of the concatenated inputs, returned as lowercase hex ("" on failure)
    public static String getHmac(String path, String body) {
        // Path comes before body, and swapping them gives a different MAC.
        String hmacRAW = path+body;
        try {
            final String keyString = "HMAC_SECRET_KEY_PLACEHOLDER";
            final Mac hmacSha = Mac.getInstance("HmacSHA256");
            // getBytes() uses the platform default charset, for both the key here and the input
            // below.
            final Key hmacKey = new SecretKeySpec(keyString.getBytes(), "HmacSHA256");
            hmacSha.init(hmacKey);
            return bytesToHex(hmacSha.doFinal(hmacRAW.getBytes()));
        } catch (Exception e) {
            return "";
        }
    }


    final protected static char[] hexArray = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytesIN) {
        char[] hexChars = new char[bytesIN.length * 2];
        for (int j = 0; j < bytesIN.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so both nibbles are 15
            // and the output is "ff".
            int v = bytesIN[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }




}
