/*
 * Wraps one BLEServiceOperate in a process-wide singleton that scans, connects, disconnects and
 * exchanges APDUs with a SIM card. openConnection must run first: it registers this object for
 * status codes, passes the discovery receiver to the service and stores the BLEServiceCallBack
 * that later steps call without a null check. On BLE_SERVICE_START_OK, OnServiceStatus registers
 * for results and starts a 60-second scan. Discovery broadcasts fill mDevList with JSON records,
 * and enumDev joins them into one string. APDUs go either as byte arrays through the
 * ASimCardTransmit view or as a string plus mode straight to the service.
 */
package cn.com.melrevik.card;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cn.com.melrevik.bluetooth.sdk.BLEServiceOperate;
import cn.com.melrevik.bluetooth.sdk.ICallback;
import cn.com.melrevik.bluetooth.sdk.ICallbackStatus;
import cn.com.melrevik.bluetooth.sdk.OnAddDevListener;
import cn.com.melrevik.bluetooth.sdk.ServiceStatusCallback;
import cn.com.melrevik.callback.BLEServiceCallBack;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class SimCardOperation implements ServiceStatusCallback, ICallback {

    private static final String TAG = "SimCardOperation";
    /**
     * The same object as mBLEServiceOperate, seen through ASimCardTransmit; closeService and the
     * byte-array sendApdu go through it.
     */
    private ASimCardTransmit simCardTransmit;
    /**
     * Static, so every caller shares it, and the scan-timeout Runnable reaches it through the
     * class name.
     */
    private static BLEServiceOperate mBLEServiceOperate;
    /**
     * Keeps JSON records in discovery order without duplicates, and is cleared each time a new
     * scan starts.
     */
    private List<String> mDevList = new ArrayList<>();//扫描到的BLE设备集合
    /**
     * True from the start of a scan until the timeout fires or a second start event stops it;
     * OnServiceStatus uses it to choose between starting and stopping.
     */
    private boolean mScanning = false;//是否正在扫描设备
    /**
     * A new Handler is made for each scan, and the stop branch removes its pending timeout.
     */
    private Handler mScanHandler;//扫描超时所在的Handler
    /**
     * 60 * 1000 ms gives 60 seconds, the delay passed to postDelayed.
     */
    private static final int SCAN_TIMEOUT = 60 * 1000;//扫描设备超时

    public void setOnAddDevListener(OnAddDevListener onAddDevListener) {
        this.onAddDevListener = onAddDevListener;
    }

    private OnAddDevListener onAddDevListener;

    /**
     * Reports each found device to the listener before the null check on device, so the listener
     * may receive null.
     */
    private BroadcastReceiver mDiscoveryResult = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");

            String action = intent.getAction();//获得广播的action
            intent.getExtras();
            // Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED are handled; any other action has no
            // effect.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {    // 当系统已发现远程设备
                //可通过device 获得你需要的ID , RSSI ,Name等值

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);//获得列表中的对象
                Log.d(TAG, "Discovered device name is " + device.getName());
                Logger.d("Discovered device name is " + device.getName());

                if (onAddDevListener != null) {
                    onAddDevListener.addDevListener(device);
                }

                // Devices without a name still reach the listener but are kept out of mDevList,
                // because the record needs a name.
                if (device != null && device.getName() != null) {
                    MakeUpDevJsonDataRecord(device.getName(), device.getAddress());
                }

            }

            // Tells the listener that discovery has ended; mScanning is left unchanged here.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (onAddDevListener != null)
                    onAddDevListener.onFinsh();//扫描结束
            }

        }
    };

    /**
     * 生成设备名称 mac映射表
     *
     * @param strDevName 设备名称
     * @param strDevMAC  设备MAC地址
     */
    private void MakeUpDevJsonDataRecord(String strDevName, String strDevMAC) {
        // Builds a JSON object by concatenation, with backslashes and quotes in the name escaped.
        // Example: name "A", MAC "00:11" gives { "DevName":"A", "MAC":"00:11"}.
        String strBLETangJsonData = "{ ";
        strBLETangJsonData += "\"DevName\":\"";
        strBLETangJsonData += strDevName.replace("\\", "\\\\").replace("\"", "\\\"");
        strBLETangJsonData += "\"";

        strBLETangJsonData += ", ";

        strBLETangJsonData += "\"MAC\":\"";
        strBLETangJsonData += strDevMAC;
        strBLETangJsonData += "\"";

        strBLETangJsonData += "}";


        Logger.d(strBLETangJsonData);
        // indexOf compares whole strings, so the same name and MAC seen twice is stored once,
        // while a renamed device with the same MAC gets a second entry.
        if (mDevList.indexOf(strBLETangJsonData) == -1) {
            Logger.d("添加新的设备 ：" + strDevName);
            mDevList.add(strBLETangJsonData);
        }

    }

    private BLEServiceCallBack mBLEServiceCallBack;

    /**
     * Private, so instances come only from getSimOperation; the context goes straight to
     * BLEServiceOperate.getInstance.
     */
    private SimCardOperation(Context context) {
        mBLEServiceOperate = BLEServiceOperate.getInstance(context);
        simCardTransmit = mBLEServiceOperate;
    }

    private static SimCardOperation simCardOperation = null;

    /**
     * get simCardOperation instance
     */
    public static SimCardOperation getSimOperation(Context context) {
        // Lazy singleton: only the first call's context is used, and later contexts are ignored.
        if (simCardOperation == null) {
            simCardOperation = new SimCardOperation(context);
        }

        return simCardOperation;
    }

    public void closeService() {
        simCardTransmit.closeService();
    }


    /**
     * 获得进程key
     */
    public String getProcessKey() {

        return mBLEServiceOperate.getProcessKey();
    }

    /**
     * BLE连接服务
     *
     * @param strMAC     连接的目标地址
     * @param strKey     ：安全认证密钥
     * @param nKeyType   标识密钥类型
     * @param strAID     ：应用AID
     * @return 参考返回码错误列表
     */
    public int serviceConnected(String strMAC, String strKey, int nKeyType, String strAID) {
        // Records the MAC on the service before connecting; the int from connect is returned
        // unchanged.
        mBLEServiceOperate.setMAC(strMAC);

        return mBLEServiceOperate.connect(strMAC, strKey, nKeyType, strAID);
    }


    public int BLEUpdateInitKey(String strNewKey) {

        return mBLEServiceOperate.BLEUpdateInitKey(strNewKey);
    }

    /**
     * 断开BLE连接
     *
     * @return 断开连接返回值
     */
    public boolean serviceDisconnected() {
        boolean bRetValue = false;
        bRetValue = mBLEServiceOperate.disConnect();

        try {
            // Blocks the calling thread for 3 seconds after disConnect returns and before the
            // callback runs; an interrupt ends the wait early and is only printed.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reports 3 on success or -3 on failure through the callback stored by openConnection, so
        // openConnection must have been called first.
        if (bRetValue) {
            mBLEServiceCallBack.bleServiceCallBack(3, "");
        } else {
            mBLEServiceCallBack.bleServiceCallBack(-3, "");
        }

        return bRetValue;
    }

    /**
     * ble开启服务
     *
     * @return 当前环境不支持BLE时返回false
     */
    public boolean openConnection(BLEServiceCallBack bleServiceCallBack) {

        // Without BLE support, nothing is registered and no callback is stored.
        if (!mBLEServiceOperate.isSupportBLE()) {
            Logger.e("current environment is not support BLE.");
            return false;
        }

        // Makes this object the receiver of service status codes, which drive OnServiceStatus.
        mBLEServiceOperate.setServiceStatusCallback(this);

        // mDiscoveryResult is the receiver that fills mDevList and notifies onAddDevListener.
        mBLEServiceOperate.SetBroadcastReceiverCallBack(mDiscoveryResult);

        mBLEServiceCallBack = bleServiceCallBack;


        return true;
    }


    /**
     * 得到可用的BLE设备列表，一次性的，

     * @return 包含在json中的ble tang设备名称
     */

    public String enumDev() throws Exception {


        // Empty list gives "{}"; two entries give {"DevList":[a,b]}. Each scan starts a new list.
        String strDevJsonData = "{";
        // Reads mDevList as filled so far, so a call during a scan returns a partial list.
        int nCount = mDevList.size();
        if (nCount >= 1)
            strDevJsonData += "\"DevList\":[";

        for (int i = 0; i < nCount; i++) {
            strDevJsonData += mDevList.get(i);
            // Commas go only between entries, never after the last one.
            if (i < nCount - 1)
                strDevJsonData += ",";
        }

        if (nCount >= 1)
            strDevJsonData += "]";
        strDevJsonData += "}";

        return strDevJsonData;
    }


    /**
     * 发送数据
     *
     * @param aid        应用id
     * @param apdu       需要发送的指令
     */
    public short sendApdu(byte[] aid, byte[] apdu, short nApduLen, byte[] apduRes, short[] nApduResLen, boolean flag) {
        // The short result is whatever transmitApdu returns on the wrapped service.
        return simCardTransmit.transmitApdu(aid, apdu, nApduLen, apduRes, nApduResLen, flag);
    }

    /**
     * 发送数据
     *
     * @param strAPDUCommand 需要发送的指令
     * @param nMode          加密的模式
     */
    public String sendApdu(String strAPDUCommand, int nMode) {

        // The string form goes to sendAPDUCommand directly rather than through simCardTransmit,
        // and its result string is returned unchanged.
        return mBLEServiceOperate.sendAPDUCommand(strAPDUCommand, nMode);

    }


    @Override
    public void OnServiceStatus(int action) {
        Log.i(TAG, "OnServiceStatus:" + action);
        // Every other status code, not only failure codes, is reported as -1.
        if (action == ICallbackStatus.BLE_SERVICE_START_OK) {
            // This object is registered for OnResult only after the service has started.
            SimCardOperation.mBLEServiceOperate.registerCallback(this);


            // A second start event while a scan runs stops it, and its timeout, instead of
            // restarting it.
            if (!mScanning) {
                // Stops scanning after a pre-defined scan period.
                mScanHandler = new Handler();
                // new Handler() binds to the calling thread's Looper, so the timeout runs on that
                // thread 60 seconds later.
                mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag lets the next start event begin a fresh scan.
                        mScanning = false;
                        SimCardOperation.mBLEServiceOperate.stopLeScan();
                    }
                }, SCAN_TIMEOUT);

                mScanning = true;
                // Clearing here means enumDev shows only devices from the current scan.
                mDevList.clear();
                SimCardOperation.mBLEServiceOperate.startLeScan();
            } else {
                mScanning = false;
                // Cancels the pending timeout so it cannot stop a later scan.
                mScanHandler.removeCallbacksAndMessages(null);
                mBLEServiceOperate.stopLeScan();
            }

            // Reports 1 whether this event started or stopped a scan.
            mBLEServiceCallBack.bleServiceCallBack(1, "");


        } else {
            Log.e(TAG, "蓝牙服务开启失败,请重启应用");
            mBLEServiceCallBack.bleServiceCallBack(-1, "");
        }
    }

    @Override
    public void OnResult(boolean result, int action, String strValue) {

        Logger.d("OnResult-result:" + result + "|action:" + action);

        // result and strValue appear only in the first log line; codes not listed here, such as
        // OPEN_CHANNEL_OK or BLE_DATA_BACK_OK, get no further log.
        if (action == ICallbackStatus.CONNECTED_STATUS) {
            Logger.d("Status is CONNECTED_STATUS");
        } else if (action == ICallbackStatus.DISCONNECT_STATUS) {
            Logger.d("连接设备失败 请重试");
        } else if (action == ICallbackStatus.CONNECTED_TIMEOUT) {
            Logger.d("超时");
        } else if (action == ICallbackStatus.APDUCOMMAND_TIMEOUT) {
            Logger.d("APDU 超时");
        } else if (action == ICallbackStatus.AUTHENTICATE_FAILURE) {
            Logger.d("连接设备成功，但安全认证失败");
        } else if (action == ICallbackStatus.SELECTAPPLICATION_FAILURE) {
            Logger.d("选择应用失败");
        }

    }
}
