package cn.com.melrevik.common;

import cn.com.melrevik.util.FM_Bytes;

import java.nio.charset.StandardCharsets;

/**
 * Text to hex and back; the project's one hex-to-text conversion.
 */
public class Converts {

    public static String asciiToHex(String text) {
        return FM_Bytes.bytesToHexString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bytes that are not valid UTF-8 become replacement characters, so hexToAscii followed by
     * asciiToHex need not give back the input.
     */
    public static String hexToAscii(String hex) {
        return new String(FM_Bytes.hexStringToBytes(hex), StandardCharsets.UTF_8);
    }
}
