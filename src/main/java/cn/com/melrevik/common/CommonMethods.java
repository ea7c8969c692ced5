package cn.com.melrevik.common;

import cn.com.melrevik.util.FM_Bytes;

/**
 * Hex helpers and the status-word converters DxUProtect reads card replies with.
 */
public class CommonMethods {

    /**
     * Accepts either case. Throws NumberFormatException on an empty or non-hex string, and on
     * values above 7FFFFFFF such as "FFFFFFFF".
     */
    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static String bytesToHex(byte[] bytes) {
        return FM_Bytes.bytesToHexString(bytes);
    }

    public static String byteToHex(Byte b) {
        return FM_Bytes.bytesToHexString(new byte[]{b});
    }

    /**
     * A field of exactly len hex chars, upper case and zero-filled: Int2HexStr(255, 4) is "00FF".
     * A value wider than the field keeps its low-order digits, so an APDU stays whole bytes.
     */
    public static String Int2HexStr(int value, int len) {
        // Masking to an unsigned long keeps negatives in the field: Int2HexStr(-1, 4) is "FFFF".
        return Long2HexStr(value & 0xFFFFFFFFL, len);
    }

    public static String Long2HexStr(long value, int len) {
        // %X pads to len digits but never cuts, so the substring keeps the last len:
        // Long2HexStr(0x12345, 4) is "2345".
        String hex = String.format("%0" + len + "X", value);
        return hex.substring(hex.length() - len);
    }

    public static byte[] str2bytes(String hex) {
        return FM_Bytes.hexStringToBytes(hex);
    }

    public static byte[] stringToBytes(String hex) {
        return FM_Bytes.hexStringToBytes(hex);
    }

    public static String convertHexToString(String hex) {
        return Converts.hexToAscii(hex);
    }

    /**
     * The SDK's own codes for the common status words; 0xff for one not covered here.
     */
    public static int commonResConvert(String sw) {
        // Upper-cased so that a lower-case reply such as "6a80" matches the cases below.
        String word = sw.toUpperCase();
        switch (word) {
            case "9000": return 0;
            case "6F00": return 1;
            case "6700": return 2;
            case "6982": return 3;
            case "6983": return 4;
            case "6985": return 5;
            case "6A80": return 6;
            case "6A82":
            case "6A83": return 7;
            case "6A84": return 8;
            // In ISO 7816-4, 63Cx carries the remaining retry count in x. Every such word maps to
            // 9, so the count does not reach the caller.
            default: return word.startsWith("63C") ? 9 : 0xff;
        }
    }

    public static int guomiResConvert(String sw) {
        return statusWordValue(sw);
    }

    public static int tokenResConvert(String sw) {
        return statusWordValue(sw);
    }

    public static int otpResConvert(String sw) {
        return statusWordValue(sw);
    }

    public static int sigleResConvert(String sw) {
        return statusWordValue(sw);
    }

    /**
     * 9000 gives 0, any other status word its own value, so Int2HexStr(value, 4) hands it back.
     */
    private static int statusWordValue(String sw) {
        return "9000".equals(sw) ? 0 : hexToInt(sw);
    }
}
