package cn.com.melrevik.util;

import org.bouncycastle.crypto.engines.SM4Engine;

import java.nio.charset.StandardCharsets;

/**
 * SM4 on hex text with PKCS#7 padding both ways. The key and iv are hex while hexString is true,
 * else the text's own bytes.
 */
public class SM4Utils {
    /**
     * Set secretKey before any call: SM4 takes a 16-byte key, and CBC also a 16-byte iv. With
     * hexString true each is 32 hex chars.
     */
    public String secretKey = "";
    public String iv = "";
    public boolean hexString = true;

    public String encryptData_ECB(String plainText) {
        return EncryUtils.crypt(new SM4Engine(), false, true, true, keyBytes(secretKey), null, plainText);
    }

    public String decryptData_ECB(String cipherText) {
        return EncryUtils.crypt(new SM4Engine(), false, true, false, keyBytes(secretKey), null, cipherText);
    }

    public String encryptData_CBC(String plainText) {
        return EncryUtils.crypt(new SM4Engine(), true, true, true, keyBytes(secretKey), keyBytes(iv), plainText);
    }

    public String decryptData_CBC(String cipherText) {
        return EncryUtils.crypt(new SM4Engine(), true, true, false, keyBytes(secretKey), keyBytes(iv), cipherText);
    }

    private byte[] keyBytes(String text) {
        // Only the key and iv follow hexString; data and results are always hex.
        return hexString ? FM_Bytes.hexStringToBytes(text) : text.getBytes(StandardCharsets.UTF_8);
    }
}
