package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;

/**
 * Operations that the bound BLE service provides.
 */
public interface IBLEService {
	void callInitial(BluetoothAdapter adapter);
	int connect(String connection,String strKey,int nKeyType,String strAid);
	String getProcessKey();
	boolean disconnect();
	void setICallback(ICallback iCallback);
	/**
	 * The second argument is the link mode, one of Const's BLE_LINK_MODE values.
	 */
	String sendAPDUCommand( String strCommand, int nMode);
	int BLEChannelAuthentication(String strKey, int nKeyType);
	int BLEUpdateInitKey(String strNewKey);
}
