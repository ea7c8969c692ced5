/*
 * Runnable posted after a GATT connect. When it runs it tells the service's registered ICallback
 * whether service discovery had succeeded by then, passing the connected or disconnected status
 * code and an empty message.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothGatt;

public class BLECallbackImpl implements Runnable{
    BLEGattCallback mGattCallback;
    BluetoothGatt mGatt = null;
    BLECallbackImpl(BLEGattCallback callback,BluetoothGatt bluetoothgatt){
        mGattCallback = callback;
        mGatt = bluetoothgatt;
    }

    @Override
    public void run() {
        // Reports 20 when service discovery succeeded and the link is still up, else 19.
        boolean bReady = mGattCallback.mServicesReady;
        mGattCallback.getService().getmICallback().OnResult(bReady, bReady ? ICallbackStatus.CONNECTED_STATUS : ICallbackStatus.DISCONNECT_STATUS, "");
    }
}
