/*
 * Receives integer service status codes; SimCardOperation implements it and checks for
 * BLE_SERVICE_START_OK.
 */
package cn.com.melrevik.bluetooth.sdk;

/**
 * 服务回调
 */
public interface ServiceStatusCallback {
    void OnServiceStatus(int nStatus);
}
