/*
 * Runs each DxUProtect card job over the connection SdkTestBase sets up. device.reply binds one
 * exact APDU to its reply, and device.received records every APDU in the order sent. Each test
 * checks the command bytes a job builds, what it returns on success and on a refused status word,
 * and, for jobs of several commands, which command it stopped at. The integer codes match
 * CommonMethods.commonResConvert (6982 gives 3, 6A84 gives 8), while some jobs return the status
 * word itself as text.
 */
package cn.com.melrevik.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.melrevik.stubs.SimKeyDevice;
import cn.com.melrevik.util.FM_Bytes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Each DxUProtect card job against the stand-in device: the APDU it sends and what it returns. */
public class DxUProtectJobsTest extends SdkTestBase {
    /**
     * Read as Result 00, Version 0102, SycFlag 0001, then AlgFlag 03, Manufacturer 05, Issuer 07
     * and HWVersion 0B; the Info 0102000103 in dataOnTheKey is Version, SycFlag and AlgFlag
     * joined.
     */
    private static final String APP_INFO = "00010200010305070B9000";

    @Before
    public void connectDevice() throws Exception {
        connect(SimKeyDevice.SM4);
    }

    private void ok(String... apdus) {
        for (String apdu : apdus) {
            device.reply(apdu, "9000");
        }
    }

    /**
     * The APDU sent most recently, which shows the step a multi-command job stopped at.
     */
    private String last() {
        return device.received.get(device.received.size() - 1);
    }

    private static byte[] bytes(String hex) {
        return FM_Bytes.hexStringToBytes(hex);
    }

    @Test
    public void deviceInfoAndLabel() throws Exception {
        device.reply("00DA000000", APP_INFO);
        device.reply("00BB000000", "898600123456789012349000");
        // The serial number is the 00BB reply without its status word, and the 00BA reply splits
        // into TotalSpace 1000 and FreeSpace 0800.
        device.reply("00BA000000", "100008009000");
        JSONObject info = new JSONObject(protect.GetDevInfo());
        assertEquals(0x0102, info.getInt("Version"));
        assertEquals("03", info.getString("AlgFlag"));
        assertEquals("05", info.getString("Manufacturer"));
        assertEquals("07", info.getString("Issuer"));
        assertEquals(0x0B, info.getInt("HWVersion"));
        assertEquals("89860012345678901234", info.getString("SerialNumber"));
        assertEquals("1000", info.getString("TotalSpace"));
        assertEquals("0800", info.getString("FreeSpace"));

        // GetCTPassInfo draws on the same scripted replies; SpaceInfo is the 0800 free space from
        // 00BA.
        JSONObject pass = new JSONObject(protect.GetCTPassInfo());
        assertEquals("00", pass.getString("Result"));
        assertEquals("0001", pass.getString("SycFlag"));
        assertEquals("0800", pass.getString("SpaceInfo"));

        String label = "41".repeat(32);
        device.reply("8004000000", label + "9000");
        assertEquals(label.toLowerCase() + "9000", protect.GetDevLabel());
        protect.SetDevLabel(label);
        assertEquals("8002000020" + label, last());
    }

    @Test
    public void pins() throws Exception {
        device.reply("002000000431323334", "9000");
        assertEquals(0, protect.VerifyPIN(0, "31323334"));
        device.reply("002000000431323334", "63C2");
        // 63C2 gives 9, the code commonResConvert returns for any 63Cx word.
        assertEquals(9, protect.VerifyPIN(0, "31323334"));

        device.reply("8014000000", "0A05019000");
        JSONObject info = new JSONObject(protect.GetPINInfo(0));
        assertEquals(10, info.getInt("MaxRetryCount"));
        assertEquals(5, info.getInt("RemainRetryCount"));
        assertTrue(info.getBoolean("isDefaultPin"));
        device.reply("8014000000", "6982");
        // A refused GetPINInfo returns its code as four hex digits: 6982 gives 3, written 0003.
        assertEquals("0003", protect.GetPINInfo(0));

        // The old and new PINs sit on either side of an FF byte, so Lc 05 is 2 + 1 + 2 bytes; P1
        // carries the first argument.
        device.reply("805C0000053132FF3334", "6983");
        assertEquals(4, protect.ChangePIN(0, "3132", "3334"));
        device.reply("805C0100053132FF3334", "63C1");
        // With a first argument of 1, the status word comes back as its own number, 0x63C1, rather
        // than a commonResConvert code.
        assertEquals(0x63C1, protect.ChangePIN(1, "3132", "3334"));

        // The 10 retries appear as 0A among six leading data bytes, and Lc 0A counts those six
        // plus the four PIN bytes.
        ok("80D400000A040000000A0031323334");
        assertEquals(0, protect.WritePIN("31323334", 10));
        String unblockKey = "0123456789ABCDEF1122334455667788";
        // Lc 16 is 22 bytes: six leading bytes and the 16-byte key.
        ok("80D4000016050000000000" + unblockKey);
        assertEquals(0, protect.WritePINUnblockKey(unblockKey));
        // An altered key builds an APDU that has no scripted reply, and the job returns 1.
        assertEquals(1, protect.WritePINUnblockKey("00" + unblockKey.substring(2)));
    }

    @Test
    public void unblockPinCarriesTheRetailMac() throws Exception {
        String key = "0123456789ABCDEFFEDCBA9876543210";
        device.reply("0084000004", "A1B2C3D49000");
        String mac = protect.getMAC(key, "31323334");
        // The MAC covers header 845E0002, Lc 08 and the PIN bytes. Its ICV is the four challenge
        // bytes from 0084000004 followed by four zero bytes.
        assertEquals(retailMac(key, "845E00020831323334", "A17B2F0603107374"), mac.toUpperCase());

        // Lc 08 is the four PIN bytes plus the four MAC bytes after them, and P2 is UnblockPIN's
        // first argument, 2.
        ok("845E000208" + "31323334" + mac.toUpperCase());
        assertEquals(0, protect.UnblockPIN(2, "31323334", 3, mac));
    }

    /** ISO/IEC 9797-1 MAC algorithm 3, written out with plain DES. */
    private static String retailMac(String key, String data, String icv) throws Exception {
        // Appends 80 and zero-fills to the next multiple of eight: nine data bytes give (9 + 8) /
        // 8 * 8 = 16, so 80 and six zeros follow them.
        byte[] padded = Arrays.copyOf(bytes(data + "80"), (data.length() / 2 + 8) / 8 * 8);
        SecretKeySpec left = new SecretKeySpec(bytes(key.substring(0, 16)), "DES");
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, left, new IvParameterSpec(bytes(icv)));
        byte[] chained = des.doFinal(padded);
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        // The final CBC block is decrypted with the right key half and encrypted again with the
        // left, the step that sets algorithm 3 apart from a plain CBC-MAC.
        ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(key.substring(16)), "DES"));
        byte[] last = ecb.doFinal(Arrays.copyOfRange(chained, chained.length - 8, chained.length));
        ecb.init(Cipher.ENCRYPT_MODE, left);
        return FM_Bytes.bytesToHexString(ecb.doFinal(last)).substring(0, 8).toUpperCase();
    }

    @Test
    public void applications() throws Exception {
        device.reply("80B8000000", "034142430244459000");
        assertEquals(Arrays.asList("414243", "4445"), protect.EnumApplication());
        device.reply("80B8000000", "6A83");
        // 6A83 yields a list that holds one empty string, while 6982 below yields null.
        assertEquals(Collections.singletonList(""), protect.EnumApplication());
        device.reply("80B8000000", "6982");
        assertNull(protect.EnumApplication());

        String create = "80E0000110" + "3F01000F000A01004F023F015001030F";
        // Creating 3F01AB sends four commands in order: a create that carries FID 3F01, a select
        // of 3F01, a second E0 command, and the same PIN write that WritePIN sends.
        ok(create, "00A40000023F01", "80E0000603EF0012", "80D400000A040000000A0031323334");
        assertEquals(0, protect.CreateApplication("3F01AB", "31323334", 10));
        assertEquals(Arrays.asList(create, "00A40000023F01", "80E0000603EF0012", "80D400000A040000000A0031323334"),
                device.received.subList(device.received.size() - 4, device.received.size()));
        device.reply("80E0000603EF0012", "6A84");
        // When the third command gets 6A84, the job returns 8 and stops, so the PIN write is never
        // sent.
        assertEquals(8, protect.CreateApplication("3F01", "31323334", 10));
        assertEquals("80E0000603EF0012", last());

        device.reply("00A40000023F02", "6A82");
        assertEquals(7, protect.OpenApplication("3F02"));
        // Mode 0 deletes by FID with Lc 02, and mode 1 sends the four-byte header alone.
        ok("800E0000023F01", "800E0100");
        assertEquals(0, protect.DeleteApplication(0, "3F01"));
        assertEquals(0, protect.DeleteApplication(1, "3F01"));
        assertEquals("800E0100", last());

        device.reply("80B8010000", "3F013F029000");
        assertEquals(Arrays.asList("3F01", "3F02"), protect.EnumAdfFID());
        // With 3F01 and 3F02 enumerated, getAdfFID proposes 3F03.
        assertEquals("3F03", protect.getAdfFID());

        protect.CloseApplication();
        assertEquals(0, protect.ConnectDev(MAC, KEY, 0));
        device.reply("0084000008", "11223344556677889000");
        assertEquals("11223344556677889000", protect.APDUCommandTest("0084000008"));
    }

    @Test
    public void containers() throws Exception {
        ok("80E000870C001004000F0F010100020010");
        assertEquals(0, protect.CreateContainer("0010", "0400", 0));
        // A three-digit FID, a third argument of 2 and an empty FID are each rejected with 6.
        assertEquals(6, protect.CreateContainer("001", "0400", 0));
        assertEquals(6, protect.CreateContainer("0010", "0400", 2));
        ok("00A40300020010", "800E0001020010");
        assertEquals(0, protect.OpenContainer("0010"));
        assertEquals(0, protect.DeleteContainer("0010", 1));
        assertEquals(6, protect.DeleteContainer("", 1));

        // Entries are three bytes each, 001001 and 000100; from these, GetConFID offers 0002.
        device.reply("80B8010200", "0010010001009000");
        assertEquals(Arrays.asList("001001", "000100"), protect.EnumConFID());
        assertEquals("0002", protect.GetConFID());
    }

    @Test
    public void certificatesGoInChunksAndComeBack() throws Exception {
        byte[] cert = new byte[600];
        for (int i = 0; i < cert.length; i++) {
            cert[i] = (byte) (i * 7);
        }
        String hex = FM_Bytes.bytesToHexString(cert).toUpperCase();
        // The 600 bytes go as chunks of 255, 255 and 90 (Lc FF, FF, 5A), with P1P2 holding each
        // chunk's offset: 0000, 00FF, 01FE. 510 hex chars make 255 bytes.
        ok("80F60000FF" + hex.substring(0, 510), "80F600FFFF" + hex.substring(510, 1020), "80F601FE5A" + hex.substring(1020));
        assertEquals(0, protect.ImportCertificate(true, cert, 0));
        assertEquals("80F601FE5A" + hex.substring(1020), last());
        device.reply("80F600FFFF" + hex.substring(510, 1020), "6982");
        // 6982 on the second chunk ends the import with 3, and the third chunk is never sent.
        assertEquals(3, protect.ImportCertificate(true, cert, 0));
        assertEquals("80F600FFFF" + hex.substring(510, 1020), last());

        // Export first reads the length 0258, which is 600, then fetches the same three chunks by
        // offset and joins them.
        device.reply("80F80000", "02589000");
        device.reply("80F80000FF", hex.substring(0, 510) + "9000");
        device.reply("80F800FFFF", hex.substring(510, 1020) + "9000");
        device.reply("80F801FE5A", hex.substring(1020) + "9000");
        assertArrayEquals(cert, protect.ExcportCertificate(true, 0));
        device.reply("80F800FFFF", "6982");
        // When a chunk is refused, the result is the two code bytes 0003 in place of a
        // certificate.
        assertArrayEquals(bytes("0003"), protect.ExcportCertificate(true, 0));
    }

    @Test
    public void keyPairs() throws Exception {
        String key = "AB".repeat(64);
        device.reply("80408000020010", key + "9000");
        assertEquals(key.toLowerCase(), protect.GenSignKeyPair("0010", 0, 0));
        // The reply is TLV, C9 with three bytes then C3 with four, and only C3's value is
        // returned.
        device.reply("80420000020010", "C9B8633F14ED444E9249F2F625");
        assertEquals("a1b2c3d4", protect.GenSignKeyPair("0010", 1, 1));
        device.reply("80420000020010", "6A80");
        // 6A80 comes back as 0006, but 9401, which commonResConvert does not list, comes back as
        // the status word itself.
        assertEquals("0006", protect.GenSignKeyPair("0010", 1, 1));
        device.reply("80420000020010", "9401");
        assertEquals("9401", protect.GenSignKeyPair("0010", 1, 1));
        assertEquals("0006", protect.GenSignKeyPair("0010", 1, 5));

        device.reply("8040000102001040", key + "9000");
        assertEquals(key.toLowerCase() + "9000", protect.GenEncryptKeyPair("0010", 0));
        ok("80420101020010");
        // Type 2 sends the generate command and then reads the key with two 00CA reads at offsets
        // 0000 and 00FF; their bodies are joined, and a single 9000 ends the result.
        device.reply("00CA0000FF", "C1C29000");
        device.reply("00CA00FF0A", "C39000");
        assertEquals("c1c2c39000", protect.GenEncryptKeyPair("0010", 2));
        assertEquals("", protect.GenEncryptKeyPair("0010", 3));

        device.reply("80C90100020010", key + "9000");
        // true selects P1P2 0100 and false selects 0080; the result is 00 followed by the key
        // bytes.
        assertArrayEquals(bytes("00" + key), protect.ExportPublicKey("0010", true, 0));
        device.reply("80C90080020010", "6A82");
        assertArrayEquals(bytes("0007"), protect.ExportPublicKey("0010", false, 1));
        assertArrayEquals(bytes("0006"), protect.ExportPublicKey("001", true, 0));

        device.reply("00DA02000101", "4B50319000");
        assertEquals("4b5031", protect.GetKeyPairName(1));
    }

    @Test
    public void importEncryptKeyPairStopsAtTheStepTheCardRefuses() throws Exception {
        String wrapped = "AB".repeat(128);
        String pair = "11".repeat(128) + "22".repeat(128);
        String privateKey = "8059F2515A1BA46D6E66C45D" + "22".repeat(128);
        // Lc 88 is 136 bytes: four for C0020010, four for C1820080, then the 128-byte wrapped key.
        String sessionKey = "804A019088C0020010C1820080" + wrapped;
        device.reply(sessionKey, "6982");
        // Each run scripts one more step. A refused session-key command returns 3, and a later
        // step with no scripted reply ends the job with 0x6D00, so last() shows how far it got:
        // the C3 part, the CA part, then C9 with 00010001.
        assertEquals(3, protect.ImportEncryptKeyPair("0010", 1, 1, wrapped, pair, 1));
        assertEquals(sessionKey, last());
        ok(sessionKey, "80C6018287C0020010C38180" + "11".repeat(128));
        assertEquals(0x6D00, protect.ImportEncryptKeyPair("0010", 1, 1, wrapped, pair, 1));
        assertEquals(privateKey, last());
        ok(privateKey);
        assertEquals(0x6D00, protect.ImportEncryptKeyPair("0010", 1, 1, wrapped, pair, 1));
        assertEquals("80C601020AC0020010C90400010001", last());
        ok("80C601020AC0020010C90400010001");
        assertEquals(0, protect.ImportEncryptKeyPair("0010", 1, 1, wrapped, pair, 1));

        String wrapped2 = "CD".repeat(256);
        // Here the 256-byte wrapped key goes as two 128-byte commands, P1P2 82F0 then 82F8. The
        // 384-byte pair goes as C3 and C2 parts of 128 bytes, then CA and CB parts of 64, and Lc
        // 47 is 4 + 3 + 64.
        String pair2 = "11".repeat(128) + "12".repeat(128) + "21".repeat(64) + "22".repeat(64);
        ok("804A82F088C0020010C1820080" + wrapped2.substring(0, 256), "804A82F888C0020010C1820080" + wrapped2.substring(256),
                "80C6818387C0020010C38180" + "11".repeat(128), "80C6818387C0020010C28180" + "12".repeat(128));
        assertEquals(0x6D00, protect.ImportEncryptKeyPair("0010", 2, 2, wrapped2, pair2, 0));
        assertEquals("80C6818347C0020010CA8180" + "21".repeat(64), last());
        ok("80C6818347C0020010CA8180" + "21".repeat(64), "80C681030AC0020010C90400010001");
        assertEquals(0x6D00, protect.ImportEncryptKeyPair("0010", 2, 2, wrapped2, pair2, 0));
        // Scripting CA moves the stop to CB, so CB follows CA, and the scripted C9 step has not
        // yet been reached.
        assertEquals("80C6818347C0020010CB8180" + "22".repeat(64), last());
    }

    @Test
    public void cardCrypto() throws Exception {
        String hash = "5A".repeat(32);
        // Lc 28 is 40 bytes: C0020010, C1820020 and the 32-byte hash. The 64 reply bytes are
        // returned as the signature.
        device.reply("804E000028C0020010C1820020" + hash, "51".repeat(64) + "9000");
        assertArrayEquals(bytes("51".repeat(64)), protect.SignHash("0010", 0, bytes(hash), 1));
        assertArrayEquals(bytes("0006"), protect.SignHash("0010", 0, bytes(hash), 3));

        String cipher = "C1".repeat(16);
        device.reply("804E800118C0020010C1820010" + cipher, "31329000");
        assertArrayEquals(bytes("3132"), protect.PrivatekeyDecrypt("0010", 0, bytes(cipher), true, 0));
        assertEquals(0, protect.PrivatekeyDecrypt("0010", 1, bytes(cipher), true, 0).length);

        device.reply("80C4010304" + "03616263", "66C79000");
        assertEquals("66c7", protect.GetSM3Cal("616263"));
        ok("80FA01400100");
        device.reply("80FA000010" + "00".repeat(16), "E1E29000");
        assertEquals("e1e2", protect.GetEncryptSM4("0010", "00".repeat(16)));

        String wrapped = "AB".repeat(128);
        device.reply("8046000187C0020010C18180" + wrapped, "0102039000");
        assertEquals("010203", protect.GetRSAPublicKeyCal("0010", 1, wrapped));
        device.reply("8046000187C0020010C18180" + wrapped, "6A80");
        assertEquals("6A80", protect.GetRSAPublicKeyCal("0010", 1, wrapped));
        device.reply("804C000118C0020010C1820010" + cipher, "04A1A29000");
        assertEquals("a1a2", protect.GetSM2PublicKeyCal("0010", cipher));

        // The key pair's name goes under C003 as 4B5031, the name GetKeyPairName returned. The
        // hash and the 64-byte signature follow under C1820060, so Lc 69 is 105 bytes.
        device.reply("804C000069C0034B5031C1820060" + hash + "77".repeat(64), "9000");
        assertEquals(0, protect.GetSM2PublicKeyCalSignCheck("KP1", bytes(hash), bytes("77".repeat(64))));
        assertEquals(1, protect.GetSM2PublicKeyCalSignCheck("KP2", bytes(hash), bytes("77".repeat(64))));

        ok("0082010010" + cipher);
        assertEquals(0, protect.DevAuth(bytes(cipher), 1));
    }

    @Test
    public void wrappedKeysForInternalGoInTwoHalvesSecondFirst() throws Exception {
        String key = "C1".repeat(16);
        protect.GetSM2PublicKeyCalForInternal("0010", 2, key);
        String sent = last();
        String prefix = sent.substring(0, 10) + "C0020010C18180";
        assertTrue(sent.startsWith("80460001") && sent.startsWith(prefix));
        String low = sent.substring(prefix.length(), prefix.length() + 256);
        String high = sent.substring(prefix.length() + 262);
        // The padded block arrives in two halves: first the one that ends in 00 and the key, under
        // C18180, then the one that starts 0002, under 418180.
        assertEquals("418180", sent.substring(prefix.length() + 256, prefix.length() + 262));
        assertTrue(high.startsWith("0002"));
        assertTrue(low.endsWith("00" + key));
        // PS is the head after its 0002, followed by the tail without its last 17 bytes (00 and
        // the 16-byte key); each byte of PS must be non-zero.
        String ps = high.substring(4) + low.substring(0, low.length() - 34);
        for (int i = 0; i < ps.length(); i += 2) {
            assertTrue(!ps.startsWith("00", i));
        }

        String big = "AA".repeat(128) + "BB".repeat(128) + "CC".repeat(4);
        protect.GetSM2PublicKeyCalForInternal("0010", 2, big);
        // A 260-byte input is sent without padding: bytes 128 to 255 go under C18180, then bytes 0
        // to 127 under 418180, and the four CC bytes do not appear.
        assertEquals(prefix + "BB".repeat(128) + "418180" + "AA".repeat(128), last());
    }

    /** T as the SDK makes it, in any zone: seconds since 1970 plus eight hours, over 30; the call may land in the next step. */
    private void replyTimed(String head, String before, String after, String reply) {
        // E.g. 1 000 000 000 seconds gives (1 000 000 000 + 28 800) / 30 = 33 334 293, written as
        // 16 hex digits.
        long step = (System.currentTimeMillis() / 1000 + 8 * 3600) / 30;
        // Scripting both this step and the next keeps a call that crosses a 30-second boundary
        // matched.
        for (long t = step; t <= step + 1; t++) {
            String data = before + String.format("%016X", t) + after;
            device.reply(head + String.format("%02X", data.length() / 2) + data, reply);
        }
    }

    @Test
    public void tokensAndOtp() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set eight hours ahead of UTC and restored in finally; the expected T
        // never reads it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            String app = "0102030405060708";
            String seq = "1112131415161718";
            replyTimed("801D0000", app + seq + "A1A2A3A4", "", "3132333435369000");
            assertEquals("0000123456", protect.GenToken(app, seq, "A1A2A3A4"));
            replyTimed("801D0000", app + seq + "A1A2A3A4", "", "9401");
            assertEquals("9401", protect.GenToken(app, seq, "A1A2A3A4"));
            assertEquals("", protect.GenToken(app, seq, "A1A2"));

            replyTimed("801D0100", app + seq + "A1A2A3A4", "03123456", "39399000");
            // 03 and the PC as three bytes follow T, and the two-digit reply 99 is zero-filled to
            // six digits.
            assertEquals("000099", protect.GenTokenByPC(app, seq, "A1A2A3A4", "123456"));
            assertEquals("", protect.GenTokenByPC(app, seq, "A1A2A3A4", "12"));

            replyTimed("801E0000", "06" + app, "", "3837363534339000");
            assertEquals("0000876543", protect.GenOTP("06", app));
            replyTimed("801E0000", "06" + app, "", "9402");
            assertEquals("9402", protect.GenOTP("06", app));
            assertEquals("", protect.GenOTP("6", app));

            replyTimed("801E0100", "06" + app, "021234", "6982");
            // 02 and 1234 follow T, and 6982 comes back as the status word, not as 0003.
            assertEquals("6982", protect.GenOTPByPC("06", app, "1234"));
            assertEquals("", protect.GenOTPByPC("06", app, "123456789A"));
        } finally {
            TimeZone.setDefault(zone);
        }

        device.reply("00DA030000", "019000");
        assertEquals("01", protect.QueryPCStatus());
        device.reply("805C0100053132FF3334", "63C2");
        // UpdatePC sends the same APDU as ChangePIN with a first argument of 1 and returns the
        // status word as text.
        assertEquals("63C2", protect.UpdatePC("3132", "3334"));
    }

    @Test
    public void dataOnTheKey() throws Exception {
        device.reply("00DA000000", APP_INFO);
        // Each field is length-prefixed, 02 0102 and 02 AABB, so Lc is 06; the 0800 in the reply
        // is the free space.
        device.reply("80D200000602010202AABB", "08009000");
        JSONObject written = new JSONObject(new String(protect.WriteData("0102", "AABB")));
        assertEquals("0800", written.getString("FreeSpace"));
        assertEquals("0102000103", written.getString("Info"));
        device.reply("80D200000602010202AABB", "6A84");
        assertEquals("0008", new String(protect.WriteData("0102", "AABB")));
        assertEquals(0, protect.WriteData("010", "AABB").length);

        device.reply("80D201000602010202AABB", "07009000");
        assertEquals("0102000103", new JSONObject(new String(protect.CompareData("0102", "AABB"))).getString("SycFlag"));
        device.reply("80D202000602010202AABB", "9401");
        assertEquals("9401", new String(protect.DeleteData("0102", "AABB")));

        // Four length-prefixed fields, 01 01, 01 AA, 02 3132 and 01 01, make nine bytes.
        device.reply("80D2030009010101AA0231320101", "07009000");
        assertEquals("0700", new JSONObject(new String(protect.WriteDuplexData("01", "AA", "3132", "01"))).getString("FreeSpace"));
        // The reply 02 AABB 0700 is read as the two data bytes, then the free space.
        device.reply("80D20400050101023132", "02AABB07009000");
        JSONObject read = new JSONObject(new String(protect.ReadDuplexData("01", "3132")));
        assertEquals("aabb", read.getString("Data"));
        assertEquals("0700", read.getString("FreeSpace"));
        device.reply("80D20500050101023132", "06009000");
        assertEquals("0600", new JSONObject(new String(protect.DeleteDuplexData("01", "3132"))).getString("FreeSpace"));

        device.reply("00DA010000", "0307009000");
        JSONObject count = new JSONObject(new String(protect.GetDuplexDataCount()));
        assertEquals(3, count.getInt("Datacount"));
        assertEquals("0700", count.getString("FreeSpace"));
    }

    @Test
    public void random() throws Exception {
        device.reply("0084000004", "A1B2C3D49000");
        // The argument counts hex characters, so 8 asks for four bytes (Le 04) and 16 for eight; a
        // 6985 reply gives "".
        assertEquals("a1b2c3d4", protect.GetRand(8));
        device.reply("0084000008", "6985");
        assertEquals("", protect.GetRandom(16));
    }
}
