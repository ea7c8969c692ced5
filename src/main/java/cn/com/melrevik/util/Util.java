package cn.com.melrevik.util;

/**
 * Hex conversions used by the link code; they share FM_Bytes so all hex has one case.
 */
public class Util {

    public static byte[] hexStringToBytes(String hexString) {
        return FM_Bytes.hexStringToBytes(hexString);
    }

    /**
     * Lower case, as FM_Bytes writes it.
     */
    public static String byteToHex(byte[] bytes) {
        return FM_Bytes.bytesToHexString(bytes);
    }
}
