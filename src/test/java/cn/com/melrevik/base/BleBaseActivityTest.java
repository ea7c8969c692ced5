/*
 * Robolectric tests for a BleBaseActivity subclass that adds nothing. When BLE is missing, the
 * screen toasts and finishes. When Bluetooth is off, it asks for it to be enabled and toasts each
 * answer. Its loading dialog opens and closes on request. Each test begins with a fresh
 * BLEServiceOperate instance on a prepared host application.
 */
package cn.com.melrevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import cn.com.melrevik.bluetooth.sdk.BLEServiceOperate;
import cn.com.melrevik.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The base screen as an app subclasses it. */
@RunWith(RobolectricTestRunner.class)
public class BleBaseActivityTest {
    /**
     * An empty subclass, so only the base class's own behaviour runs.
     */
    public static class Screen extends BleBaseActivity {
    }

    private Application app;

    @Before
    public void setUp() {
        // Resets the static mServiceOperate field so getInstance below does not hand back an
        // object left by an earlier test on another Application.
        ReflectionHelpers.setStaticField(BLEServiceOperate.class, "mServiceOperate", null);
        app = RuntimeEnvironment.getApplication();
        AndroidHost.setUp(app);
        // the bound service reports to a status callback, which the SDK's card operation sets
        BLEServiceOperate.getInstance(app).setServiceStatusCallback(status -> { });
    }

    @Test
    public void withoutBleTheScreenSaysSoAndFinishes() {
        // Only the BLE feature flag is turned off and the adapter is left as is, so the feature
        // check alone must bring the toast and the finish.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("该设备不支持蓝牙,应用不可用", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndToastsTheAnswer() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // receiveResult delivers the answer to the screen's result handling; the same request is
        // answered twice, first OK and then cancelled, to see both toasts.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("蓝牙开启成功", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("蓝牙未开启,请手工开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingShowsThenCloses() {
        // With Bluetooth on, setup neither finishes nor asks to enable it, so the dialog is shown
        // on a live screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(screen.isFinishing());
        screen.showLoading("连接中", false);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        screen.closeLoading();
        assertFalse(loading.isShowing());
    }
}
