/*
 * Runnable that, when run, opens a GATT client to the stored device with the service's context and
 * its shared GATT callback. autoConnect is false, so it connects directly, and the returned client
 * is not kept here.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class BLEConnectionImpl implements Runnable{
        private final String TAG = BLEConnectionImpl.class.getName();
        private BLEService mService = null;
        private BluetoothDevice mDevice = null;
        BLEConnectionImpl(BLEService service,BluetoothDevice device)
        {
            mService = service;
            mDevice = device;
        }

        @Override
        public void run() {
            Log.d(TAG,"postDelayed,device ="+mDevice);
            mDevice.connectGatt(mService.getContext(),false, mService.getGattCallback());
        }
    }
