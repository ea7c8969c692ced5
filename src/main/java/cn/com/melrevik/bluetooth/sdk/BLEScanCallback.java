/*
 * Forwards each LE scan hit's device and signal strength to the scan listener held by
 * BLEServiceOperate and drops the advertisement record. That listener must be set through
 * setDeviceScanListener before a scan, or the call fails.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

class BLEScanCallback implements BluetoothAdapter.LeScanCallback{
    private final String TAG = BLEScanCallback.class.getName();
    private BLEServiceOperate mOperate = null;
    BLEScanCallback(BLEServiceOperate operate)
    {
        mOperate = operate;
    }

    @Override
    public void onLeScan(final BluetoothDevice device , final int rssi, byte[] scanRecords) {
        Log.d(TAG,"onLeScan");
        mOperate.getDeviceScanInterfacer().LeScanCallback(device,rssi);
    }
}
