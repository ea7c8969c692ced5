package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * BLE设备扫描监听器
 *
 */
public interface OnAddDevListener {

    /**
     * 处理扫描到的BLE设备信息
     * @param device 扫描到的设备
     */
    void addDevListener(BluetoothDevice device);

    /**
     * 扫描结束
     */
    void onFinsh();
}
