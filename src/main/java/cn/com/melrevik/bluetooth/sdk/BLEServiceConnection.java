/*
 * Binding callback for the bluetooth service. When the bound service connects, its binder is cast
 * to IBLEService, initialised with the adapter BLEServiceOperate holds, and stored back into
 * BLEServiceOperate. A start-OK status then goes to the status callback, which must already be
 * set. Disconnection does nothing, so the stored reference stays.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class BLEServiceConnection implements ServiceConnection{

    private final String TAG = BLEServiceConnection.class.getName();
    private IBLEService mAgent = null;
    private BLEServiceOperate mBLEServiceOperate = null;
    BLEServiceConnection(BLEServiceOperate operate)
    {
        mBLEServiceOperate = operate;
    }
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG,"onServiceConnected ");
        // The cast holds only when the bound service's binder object implements IBLEService.
        mAgent = (IBLEService)iBinder;
        mAgent.callInitial(mBLEServiceOperate.getBluetoothAdapter());
        mBLEServiceOperate.setBLEService(mAgent);
        Log.d(TAG,"Before getServiceStatusCallback.OnServiceStatuslt");
        mBLEServiceOperate.getServiceStatusCallback().OnServiceStatus(ICallbackStatus.BLE_SERVICE_START_OK);
    }
}
