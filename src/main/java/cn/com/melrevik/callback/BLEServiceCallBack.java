package cn.com.melrevik.callback;

/**
 * Status 3/-3 comes from SimCardOperation.serviceDisconnected, 1/-1 from OnServiceStatus.
 */
public interface BLEServiceCallBack {

    /**
     *
     * @param status 3：断开连接成功   -3：断开连接失败   1：开始BLE服务     -1  开始BLE服务失败
     * @param data 附带数据
     */
    void bleServiceCallBack(int status, String data);
}
