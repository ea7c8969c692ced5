package cn.com.melrevik.util;

import java.util.Arrays;

/**
 * Byte and hex conversions; every hex string the SDK prints is lower case.
 */
public class FM_Bytes {

    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            // Masking after the shift stops sign extension: (byte)0xAB >> 4 is -6, and & 0x0F
            // makes it 0xA. forDigit gives lower case.
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    /**
     * Reads hex of either case, two characters a byte.
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Odd length drops the last character, so "abc" gives the single byte 0xAB. Empty input
        // gives an empty array.
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A non-hex pair throws NumberFormatException. "ff" parses to 255 and the cast makes
            // it -1.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return Arrays.copyOfRange(original, from, to);
    }
}
