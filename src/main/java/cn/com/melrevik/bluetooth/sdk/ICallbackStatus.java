/*
 * Integer status codes that SimCardOperation compares with the action values it receives in
 * OnServiceStatus and OnResult. Codes 19 to 21 cover connection and authentication, and codes 32
 * to 43 cover channel, data, service-start, timeout and application-selection events.
 */
package cn.com.melrevik.bluetooth.sdk;

public class ICallbackStatus {
    public final static int DISCONNECT_STATUS = 19;//连接失败

    public final static int CONNECTED_STATUS = 20;//连接设备

    public final static int AUTHENTICATE_FAILURE = 21;//安全认证失败

    public final static int OPEN_CHANNEL_OK = 32;//开启通道成功

    public final static int CLOSE_CHANNEL_OK = 33;//关闭通道成功

    public final static int BLE_DATA_BACK_OK = 34;//返回数据成功

    public final static int BLE_SERVICE_START_OK = 39;//蓝牙服务开启成功

    public final static int CONNECTED_TIMEOUT = 40;//连接设备超时

    public final static int APDUCOMMAND_TIMEOUT = 41;//发送APDU超时

    public final static int SELECTAPPLICATION_SUCCESS = 42;//应用选择成功

    public final static int SELECTAPPLICATION_FAILURE = 43;//应用选择失败

}
