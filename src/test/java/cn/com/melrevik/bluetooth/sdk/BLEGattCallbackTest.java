/*
 * Runs a BLEConnectionImpl against Robolectric's shadow Bluetooth device and records each result
 * the BLEService reports through its callback as "success code". connect builds the service, runs
 * the connection, may offer a discoverable service, and then simulates the link coming up. The
 * main looper is advanced afterwards so the delayed report can arrive.
 */
package cn.com.melrevik.bluetooth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A GATT link as BLEConnectionImpl opens it, and the result the service reports four seconds on. */
@RunWith(RobolectricTestRunner.class)
public class BLEGattCallbackTest {
    /**
     * Filled by the callback connect installs, with one entry per report, in order.
     */
    private final List<String> results = new ArrayList<>();

    private BluetoothGatt connect(String mac, boolean withService) {
        BLEService service = Robolectric.buildService(BLEService.class).create().get();
        service.setICallbackImpl((success, code, info) -> results.add(success + " " + code));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        new BLEConnectionImpl(service, device).run();
        // The first GATT recorded on the shadow device is the one run() opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        if (withService) {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        // The link comes up only after the service is added, so discovery can find it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /**
     * Reports are posted to the main looper with a delay, so idling it for that long lets them
     * run.
     */
    private static void fourSecondsOn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void aLinkWhoseServicesAreFoundIsReportedConnected() {
        connect("00:11:22:33:44:01", true);
        fourSecondsOn();
        assertEquals(Arrays.asList("true 20"), results);
    }

    @Test
    public void aLinkThatDropsIsClosedAndOneWithoutServicesIsReportedFailed() {
        BluetoothGatt gatt = connect("00:11:22:33:44:02", true);
        // A dropped link closes its GATT at once, before any report is due.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        fourSecondsOn();
        connect("00:11:22:33:44:03", false);
        fourSecondsOn();
        // The dropped link and the link that offers no services both report false with the same
        // code, whereas the link with services found reports true 20.
        assertEquals(Arrays.asList("false 19", "false 19"), results);
    }
}
