package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothGatt;

/**
 * Posted with a delay after GATT connects to report the connection result.
 */
public class BLECallbackImpl implements Runnable{
    BLEGattCallback mGattCallback;
    BluetoothGatt mGatt = null;
    BLECallbackImpl(BLEGattCallback callback,BluetoothGatt bluetoothgatt){
        mGattCallback = callback;
        mGatt = bluetoothgatt;
    }

    @Override
    public void run() {
        // Always reports success with code 20 and empty info, whatever service discovery returned.
        mGattCallback.getService().getmICallback().OnResult(true,20,"");
    }
}
