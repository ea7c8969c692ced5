/*
 * Runs triple DES or another block cipher over hex strings through one routine, crypt, which
 * SM4Utils also calls with its own engine. The CBC pair uses an IV of eight zero bytes and no
 * padding, while the ECB pair pads with PKCS#7 only when padding is "08".
 */
package cn.com.melrevik.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Triple DES on hex text. A 16-byte key is taken as K1K2K1; the results are lower-case hex.
 */
public class EncryUtils {

    public enum Encryption { DES3 }

    public enum EncryptMode { ECB }

    /** padding "08" is PKCS#5: an aligned input gains a whole block of 08 */
    private static final String PADDING_PKCS5 = "08";

    public static String encryptCBC3Des(String key, String data) {
        return crypt(new DESedeEngine(), true, false, true, FM_Bytes.hexStringToBytes(key), new byte[8], data);
    }

    public static String decryptCBC3Des(String key, String data) {
        return crypt(new DESedeEngine(), true, false, false, FM_Bytes.hexStringToBytes(key), new byte[8], data);
    }

    public static String AesDesEncrypt(String data, String key, String padding, Encryption encryption, EncryptMode mode) {
        return crypt(new DESedeEngine(), false, PADDING_PKCS5.equals(padding), true, FM_Bytes.hexStringToBytes(key), null, data);
    }

    public static String AesDesDecrypt(String data, String key, String padding, Encryption encryption, EncryptMode mode) {
        return crypt(new DESedeEngine(), false, PADDING_PKCS5.equals(padding), false, FM_Bytes.hexStringToBytes(key), null, data);
    }

    /**
     * One block cipher pass over hex data, ECB or CBC, with PKCS#7 padding or none.
     */
    static String crypt(BlockCipher engine, boolean cbc, boolean pad, boolean encrypt, byte[] key, byte[] iv, String data) {
        // CBC wraps the engine, and ECB uses the bare engine, so each block is handled on its own.
        BlockCipher mode = cbc ? CBCBlockCipher.newInstance(engine) : engine;
        // Without padding, DefaultBufferedBlockCipher takes whole blocks only, so doFinal throws a
        // DataLengthException for a part block, e.g. 20 bytes of 3DES data.
        BufferedBlockCipher cipher = pad ? new PaddedBufferedBlockCipher(mode, new PKCS7Padding()) : new DefaultBufferedBlockCipher(mode);
        CipherParameters params = new KeyParameter(key);
        // CBC needs the IV paired with the key, and ECB takes the key alone, which is why the ECB
        // callers can pass a null iv.
        cipher.init(encrypt, cbc ? new ParametersWithIV(params, iv) : params);
        byte[] input = FM_Bytes.hexStringToBytes(data);
        // getOutputSize is an upper bound: decrypting 16 padded bytes allocates 16 but may yield
        // 8, so the output is trimmed to len; encrypting 8 bytes with PKCS#7 gives 16.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        try {
            int len = cipher.processBytes(input, 0, input.length, output, 0);
            len += cipher.doFinal(output, len);
            return FM_Bytes.bytesToHexString(FM_Bytes.copyOfRange(output, 0, len));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }
}
