/*
 * Computes a 16-bit CRC over the first len bytes of an array from a 256-entry table built once at
 * class load; get_crc16 shifts the running value one byte at a time and folds in the table entry
 * that byte selects.
 */
package cn.com.melrevik.util;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF, no reflection, no final xor), by table.
 */
public class CRC16 {
    private static final short[] TABLE = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            TABLE[i] = (short) crc;
        }
    }

    public short get_crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc = ((crc << 8) ^ TABLE[((crc >> 8) ^ data[i]) & 0xFF]) & 0xFFFF;
        }
        return (short) crc;
    }
}
