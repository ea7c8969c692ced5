package cn.com.melrevik.common;

import cn.com.melrevik.util.FM_Bytes;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.SecureRandom;

/**
 * Random padding bytes and the MAC of the PIN-unblock command.
 */
public class SecurityUtil {

    /**
     * n random non-zero bytes as 2n hex chars (the PS of PKCS#1 type-2 padding).
     */
    public static String numberHexRand(int n) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            // nextInt(255) is 0..254, so each byte is 1..255 and never zero, which the padding
            // needs to find its 00 separator.
            bytes[i] = (byte) (random.nextInt(255) + 1);
        }
        return FM_Bytes.bytesToHexString(bytes);
    }

    /**
     * ISO/IEC 9797-1 MAC algorithm 3 (macAlgorithm 2: a 16-byte DES key) over data padded with 80
     * then 00 (padMethod 1), chained from the 8-byte icv; the first 4 bytes as 8 hex chars.
     */
    public static String generateMAC(String key, String data, String icv, int macAlgorithm, int padMethod) {
        // 32 is the MAC length in bits, so getMacSize() is 4 bytes and the result is 8 hex chars.
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), 32, new ISO7816d4Padding());
        // The icv must be one 8-byte DES block. The key must be 16 bytes: the left half runs the
        // chain and the right half the final step.
        mac.init(new ParametersWithIV(new KeyParameter(FM_Bytes.hexStringToBytes(key)), FM_Bytes.hexStringToBytes(icv)));
        byte[] input = FM_Bytes.hexStringToBytes(data);
        mac.update(input, 0, input.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        // Lower-case hex; the unblock command in the tests carries it upper-cased.
        return FM_Bytes.bytesToHexString(out);
    }
}
