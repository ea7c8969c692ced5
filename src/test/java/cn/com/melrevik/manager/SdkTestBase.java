package cn.com.melrevik.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import cn.com.melrevik.bluetooth.sdk.BLEServiceOperate;
import cn.com.melrevik.bluetooth.sdk.OnAddDevListener;
import cn.com.melrevik.card.SimCardOperation;
import cn.com.melrevik.stubs.AndroidHost;
import cn.com.melrevik.stubs.SimKeyDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's side: the SDK's singletons cleared, the host set up, DxUProtect made as an app makes it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String MAC = "00:11:22:33:44:55";
    static final String AID = "A0000006472F0001A0000006472F0001";
    static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    Application app;
    Activity activity;
    DxUProtect protect;
    SimKeyDevice device;
    final List<Integer> serviceEvents = new ArrayList<>();

    @Before
    public void setUpHost() {
        ReflectionHelpers.setStaticField(BLEServiceOperate.class, "mServiceOperate", null);
        ReflectionHelpers.setStaticField(SimCardOperation.class, "simCardOperation", null);
        ReflectionHelpers.setStaticField(SwpSimCardManager.class, "swpSimCardManager", null);
        ReflectionHelpers.setStaticField(DxUProtect.class, "bConnectFlag", false);
        app = RuntimeEnvironment.getApplication();
        AndroidHost.setUp(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        protect = newProtect(AID);
    }

    @After
    public void stopDevice() {
        if (device != null) {
            device.stop();
        }
    }

    DxUProtect newProtect(String aid) {
        return new DxUProtect(app, aid) {
            @Override
            public void bleServiceCallBack(int nFlag, String strKey) {
                super.bleServiceCallBack(nFlag, strKey);
                serviceEvents.add(nFlag);
            }
        };
    }

    void initCard(OnAddDevListener listener) {
        assertTrue(protect.initCard(activity, listener));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device of this algorithm holding KEY and AID, and the SDK connected to it. */
    void connect(int algorithm) throws Exception {
        device = new SimKeyDevice(MAC, algorithm, KEY, AID);
        initCard(null);
        assertEquals(0, protect.ConnectDev(MAC, KEY, 0));
    }
}
