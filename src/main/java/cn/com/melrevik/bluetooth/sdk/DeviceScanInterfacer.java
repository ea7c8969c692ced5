/*
 * Listener that receives each device found by a scan, with its RSSI.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanInterfacer {
	void LeScanCallback(BluetoothDevice device, int rssi);
}
