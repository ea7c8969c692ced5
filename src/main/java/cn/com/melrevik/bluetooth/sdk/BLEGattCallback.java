package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

/**
 * Only the connect path and service discovery do work here; every other callback just logs.
 */
public class BLEGattCallback extends BluetoothGattCallback {
    private final String TAG = BLEGattCallback.class.getName();
    private BLEService mService;
    /** Whether service discovery succeeded on the link that is up. */
    boolean mServicesReady = false;

    public BLEService getService() {
        return mService;
    }

    BLEGattCallback(BLEService service)
    {
        mService = service;
    }
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "----------->onConnectionStateChange status: " + status+",newState="+newState);

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Log.d(TAG," ****  state connected ****");
            // Discovery runs asynchronously; the report below says whether it succeeded by then.
            mServicesReady = false;
            gatt.discoverServices();

            // report the connection result after 4 seconds
            mService.getConnHandler().postDelayed(new BLECallbackImpl(this, gatt),4000);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A disconnect closes the client; the caller hears of it only from a pending report.
            Log.d(TAG,"state disconnected");
            mServicesReady = false;
            gatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "------------->onServicesDiscovered status: " + status);
        mServicesReady = status == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "------------->onCharacteristicRead status: " + status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "------------->onCharacteristicWrite : ");
    }


    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "------------->onDescriptorRead : ");
    }
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "------------->onDescriptorWrite : ");
    }

    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.i(TAG, "------------->onReliableWriteCompleted : ");
    }
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.i(TAG, "------------->onReadRemoteRssi : ");
    }



    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "------------->onCharacteristicChanged : ");
    }
}
