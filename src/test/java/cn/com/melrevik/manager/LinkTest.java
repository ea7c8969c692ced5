package cn.com.melrevik.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import cn.com.melrevik.bluetooth.sdk.BLEServiceSocketOperate3;
import cn.com.melrevik.bluetooth.sdk.BLEServiceOperate;
import cn.com.melrevik.bluetooth.sdk.OnAddDevListener;
import cn.com.melrevik.stubs.AndroidHost;
import cn.com.melrevik.stubs.SimKeyDevice;
import cn.com.melrevik.util.FM_Bytes;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scan, connect, authenticate, APDUs and disconnect, against the stand-in device. */
public class LinkTest extends SdkTestBase {

    @Test
    public void initCardBindsTheServiceAndListsNamedDevices() throws Exception {
        List<String> heard = new ArrayList<>();
        initCard(new OnAddDevListener() {
            public void addDevListener(BluetoothDevice device) {
                heard.add(device.getAddress());
            }

            public void onFinsh() {
                heard.add("finished");
            }
        });
        assertEquals(Arrays.asList(1), serviceEvents);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        AndroidHost.found(app, "00:00:00:00:00:01", "FMSim_BT");
        AndroidHost.found(app, "00:00:00:00:00:02", null);
        AndroidHost.found(app, "00:00:00:00:00:03", "Other");
        idle();
        assertEquals(3, heard.size());
        assertEquals("{\"DevList\":[{ \"DevName\":\"FMSim_BT\", \"MAC\":\"00:00:00:00:00:01\"},"
                + "{ \"DevName\":\"Other\", \"MAC\":\"00:00:00:00:00:03\"}]}", protect.EnumDev());

        AndroidHost.discoveryFinished(app);
        idle();
        assertEquals("finished", heard.get(3));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BLEServiceOperate.getInstance(app).stopLeScan();
    }

    @Test
    public void sm4DeviceConnectsAndCarriesPlainAndEncryptedApdus() throws Exception {
        connectsAndCarriesApdus(SimKeyDevice.SM4);
    }

    @Test
    public void tripleDesDeviceConnectsAndCarriesPlainAndEncryptedApdus() throws Exception {
        connectsAndCarriesApdus(SimKeyDevice.DES3);
    }

    private void connectsAndCarriesApdus(int algorithm) throws Exception {
        connect(algorithm);
        assertEquals(device.sessionKey(), protect.GetProcessKey().toUpperCase());
        assertNotEquals(KEY, device.sessionKey());

        device.reply("0084000008", "11223344556677889000");
        assertEquals("11223344556677889000", protect.APDUCommandTest("0084000008"));
        device.reply("80CA000000", "0A0D23C0329000");
        assertEquals("0a0d23c0329000", protect.APDUCommandSecretTest("80CA000000", 2));
        assertEquals("80CA000000", device.received.get(device.received.size() - 1));
    }

    @Test
    public void wrongInitKeyWhileConnectedFailsAndTheRightKeyThenReallyConnects() throws Exception {
        connect(SimKeyDevice.SM4);
        BluetoothSocket first = ReflectionHelpers.getStaticField(BLEServiceSocketOperate3.class, "mClientSocket");
        assertEquals(-1, protect.ConnectDev(MAC, "00000000000000000000000000000000", 0));
        assertFalse(first.isConnected());
        assertEquals(0, protect.ConnectDev(MAC, KEY, 0));
        device.reply("0084000008", "11223344556677889000");
        assertEquals("11223344556677889000", protect.APDUCommandTest("0084000008"));
    }

    @Test
    public void aidTheDeviceDoesNotHoldGivesMinusFiveAndTheHeldAidThenConnects() throws Exception {
        device = new SimKeyDevice(MAC, SimKeyDevice.DES3, KEY, AID);
        protect = newProtect("A0000006472F0002A0000006472F0002");
        initCard(null);
        assertEquals(-5, protect.ConnectDev(MAC, KEY, 0));
        BluetoothSocket used = ReflectionHelpers.getStaticField(BLEServiceSocketOperate3.class, "mClientSocket");
        assertFalse(used.isConnected());
        protect = newProtect(AID);
        initCard(null);
        assertEquals(0, protect.ConnectDev(MAC, KEY, 0));
    }

    @Test
    public void updatedInitKeyIsTheOneTheNextConnectNeeds() throws Exception {
        connect(SimKeyDevice.DES3);
        String newKey = "00112233445566778899AABBCCDDEEFF";
        assertEquals(0, protect.UpdateInitKey(newKey));
        protect.DisConnectDev();
        assertEquals(0, protect.ConnectDev(MAC, newKey, 0));
    }

    @Test
    public void framesAnsweredWithCrcOrFrameNumberErrorsAreSentAgain() throws Exception {
        connect(SimKeyDevice.SM4);
        device.reply("00B0000010", "CAFE9000");
        device.failNextFrame(0x10);
        assertEquals("cafe9000", protect.APDUCommandTest("00B0000010"));
        device.failNextFrame(0x20);
        assertEquals("cafe9000", protect.APDUCommandTest("00B0000010"));
        assertEquals(Arrays.asList("00B0000010", "00B0000010"), device.received.subList(1, 3));
    }

    @Test
    public void disConnectDevReportsAndUnbinds() throws Exception {
        connect(SimKeyDevice.SM4);
        protect.DisConnectDev();
        assertEquals(Arrays.asList(1, 3), serviceEvents);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void byteApdusGoThroughTheTransmitAndCloseSEServiceUnbinds() throws Exception {
        connect(SimKeyDevice.SM4);
        device.reply("00B0000002", "BEEF9000");
        byte[] apdu = FM_Bytes.hexStringToBytes("00B0000002");
        byte[] aid = FM_Bytes.hexStringToBytes(AID);
        byte[] res = new byte[64];
        short[] resLen = new short[1];

        assertEquals((short) 0x9000, protect.getCardManager().getSimOperation().sendApdu(aid, apdu, (short) 5, res, resLen, false));
        assertArrayEquals(FM_Bytes.hexStringToBytes("BEEF9000"), Arrays.copyOf(res, resLen[0]));
        assertEquals((short) 0x9000, protect.getCardManager().getSimOperation().sendApdu(aid, apdu, (short) 5, res, resLen, true));
        assertEquals("00A4040010" + AID, device.received.get(device.received.size() - 2));
        assertEquals((short) 0x6A82, protect.getCardManager().getSimOperation().sendApdu(new byte[]{1, 2}, apdu, (short) 5, res, resLen, true));

        protect.CloseSEService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
