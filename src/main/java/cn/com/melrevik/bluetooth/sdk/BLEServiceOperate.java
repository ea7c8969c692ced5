/*
 * Process-wide facade over the bound bluetooth service that also adapts it to the card-transmit
 * base class. The single instance binds the service when it is built, and BLEServiceConnection
 * later stores the IBLEService here. The delegating methods other than connect and disConnect use
 * that reference without a null check, so they need the binding to have completed. isSupportBLE
 * must run first, because it sets the adapter the connection passes to the service. Scanning uses
 * classic discovery with a caller-supplied broadcast receiver, and closeService disconnects and
 * then unbinds.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.melrevik.base.Const;
import cn.com.melrevik.card.ASimCardTransmit;
import cn.com.melrevik.util.FM_Bytes;

import com.orhanobut.logger.Logger;

public class BLEServiceOperate extends ASimCardTransmit {
	private final String TAG = BLEServiceOperate.class.getName();

	private static BLEServiceOperate mServiceOperate = null;

	private IBLEService mLeService = null;

	/**
	 * Built with the field, so the same connection object reaches both bindService and
	 * unbindService.
	 */
	private ServiceConnection mServiceConnection = new BLEServiceConnection(this);
	private BluetoothAdapter mAdapter;

	private Intent mIntentOfService = null;

	/**
	 * True once a bind request was accepted and until unBindService clears it, so a second unbind
	 * is skipped.
	 */
	private boolean bBindServiceResult = false;
	private ServiceStatusCallback mServiceStatusCallback;

	private Context mContext;

	/**
	 * Set by startLeScan and cleared by stopLeScan; it tells stopLeScan the receiver is registered
	 * and tells connect that discovery may be running.
	 */
	private boolean mbScanFlag = false;

	private BroadcastReceiver mBroadcastReceiverCallBack = null;

	private String mMAC;

	private DeviceScanInterfacer mScanInterfacer;

	private BLEServiceOperate(Context pContext) {
		mIntentOfService = new Intent();
		mIntentOfService.setClass(pContext, BLEService.class);
		Log.d(TAG,"BLEServiceOperate bindService");
		// BIND_AUTO_CREATE starts the service if needed, and the bound object arrives later
		// through BLEServiceConnection, not here. If bindService throws, the flag stays false and
		// no unbind is attempted.
		try{ bBindServiceResult = pContext.bindService(mIntentOfService, mServiceConnection,Context.BIND_AUTO_CREATE);
			}catch(Exception e ){
			e.printStackTrace();
			}
		Log.d(TAG,"bindService,connect_result="+bBindServiceResult);
		mContext = pContext;
	}

	public void setBLEService(IBLEService service){
		this.mLeService = service;
	}

	public DeviceScanInterfacer getDeviceScanInterfacer()
	{
		return mScanInterfacer;
	}

	public ServiceStatusCallback getServiceStatusCallback()
	{
		return mServiceStatusCallback;
	}

	public boolean isSupportBLE(){

		if(!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			return false;
		}

		// Only this method sets mAdapter, so isBleEnabled, startLeScan, connect's cancel and the
		// service connection all rely on it having run.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		return mAdapter != null;
	}

	public BluetoothAdapter getBluetoothAdapter()
	{
		return mAdapter;
	}

	public boolean isBleEnabled()
	{
		return mAdapter.isEnabled();
	}

	public void startLeScan()
	{
		Log.d(TAG,"*** startLeScan ***");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		// The receiver must first be supplied through SetBroadcastReceiverCallBack; it hears each
		// found device and the end of discovery.
		mContext.registerReceiver(mBroadcastReceiverCallBack,intentFilter);

		mAdapter.startDiscovery();
		mbScanFlag = true;
	}

	public void stopLeScan()
	{
		Log.d(TAG,"stopLeScan");

		// Discovery is cancelled only when a receiver was set and a scan registered it.
		if (mBroadcastReceiverCallBack != null && mbScanFlag)
		{
			mContext.unregisterReceiver(mBroadcastReceiverCallBack);
			mAdapter.cancelDiscovery();
		}

		mbScanFlag = false;

	}

	public void setDeviceScanListener(DeviceScanInterfacer interfacer)
	{
		this.mScanInterfacer = interfacer;
	}

	public IBLEService getBleService(){
		Log.d(TAG,"getBleService");
		return this.mLeService;
	}

	/**
	 * Not synchronized, and the application context of the first call is kept for the life of the
	 * process.
	 */
	public static BLEServiceOperate getInstance(Context pcontext){
		if(mServiceOperate == null)
		{
			mServiceOperate = new BLEServiceOperate(pcontext.getApplicationContext());
		}
		return mServiceOperate;
	}

	public int connect(String strConnection,String strKey,int nKeyType,String strAID){
		Log.i(TAG, "connect connection string is " + strConnection);
		Logger.d("connect connection string is "+strConnection);

		// A running discovery is cancelled before connecting, but the receiver stays registered
		// and the flag stays set until stopLeScan runs.
		if (mbScanFlag){
			mAdapter.cancelDiscovery();
			Logger.d("Adapter cancelDiscovery.");
		}

		if(mLeService != null)
		{
			Log.i(TAG, "mLeService connect");
			return mLeService.connect(strConnection,strKey,nKeyType,strAID);
		}else
		{
			// With no bound service it returns 0 without making any attempt.
			return 0;
		}
	}

	public String getProcessKey(){
		return mLeService.getProcessKey();
	}

	public int BLEUpdateInitKey(String strNewKey){
		return mLeService.BLEUpdateInitKey(strNewKey);
	}

	public boolean disConnect()
	{
		boolean bRetVal = false;
		Log.i(TAG,"disConnect");
		Logger.d("disConnect begin ......");
		
		if (mLeService != null)
		{
			Log.i(TAG,"mLeService disconnect ");
			Logger.d("mLeService disconnect ");
			bRetVal = mLeService.disconnect();
		}
		// The service is unbound only after it reports a successful disconnect; on false it stays
		// bound.
		if( bRetVal ){
			Logger.d("unBindService");
			this.unBindService();
		}

		return bRetVal;
	}

	public void unBindService(){
		Log.i(TAG,"unBindService");
		if (this.bBindServiceResult){
			mContext.unbindService(mServiceConnection);
			this.bBindServiceResult = false;
		}
	}

	public void setServiceStatusCallback(ServiceStatusCallback serviceStatusCallback){
		this.mServiceStatusCallback = serviceStatusCallback;
	}

	public void SetBroadcastReceiverCallBack(BroadcastReceiver broadcastReceiver)
	{
		Log.d(TAG,"SetBroadcastReceiverCallBack");
		mBroadcastReceiverCallBack = broadcastReceiver;
	}

	public String sendAPDUCommand(String strAPDUCommand, int nMode){
		// nMode is the link mode the service frames the command in.
		return mLeService.sendAPDUCommand(strAPDUCommand, nMode);
	}

	public void setMAC( String strMAC ){
		mMAC = strMAC;
	}

	public String getMAC(){
		return mMAC;
	}
	
	public void registerCallback(ICallback callback)
	{
		mLeService.setICallback(callback);
	}

	public int BLEChannelAuthentication(String strKey, int nKeyType){
		return mLeService.BLEChannelAuthentication(strKey, nKeyType);
	}

	@Override
	public void closeService() {
		// If disConnect already unbound, this unBindService is a no-op because the bind flag was
		// cleared.
		disConnect();
		unBindService();
	}

	/**
	 * Sends apdu[0, nApduLen) in plain mode, after a SELECT of aid when flag is set, and hands
	 * back the reply and its status word; -1 with no reply.
	 */
	@Override
	public short transmitApdu(byte[] aid, byte[] apdu, short nApduLen, byte[] apduRes, short[] nApduResLen, boolean flag) {
		String strResponse = "9000";
		if (flag) {
			// Builds a SELECT-by-name command: the header "00A40400", then the AID length as one
			// hex byte, then the AID. For example, a 7-byte AID gives "00A4040007" followed by 14
			// hex digits.
			strResponse = sendAPDUCommand("00A40400" + FM_Bytes.bytesToHexString(new byte[]{(byte) aid.length})
					+ FM_Bytes.bytesToHexString(aid), Const.BLE_LINK_MODE_PLAIN);
		}
		// The preset "9000" lets the command through when no SELECT is made. If a SELECT reply
		// lacks 9000, that reply is returned in place of the command's.
		if (strResponse != null && strResponse.endsWith("9000")) {
			strResponse = sendAPDUCommand(FM_Bytes.bytesToHexString(FM_Bytes.copyOfRange(apdu, 0, nApduLen)), Const.BLE_LINK_MODE_PLAIN);
		}
		// Fewer than 4 hex digits cannot hold a status word, so the reply is treated as absent.
		if (strResponse == null || strResponse.length() < 4) {
			nApduResLen[0] = 0;
			return -1;
		}
		byte[] byteResponse = FM_Bytes.hexStringToBytes(strResponse);
		// apduRes must be large enough for the whole decoded reply, status word included.
		System.arraycopy(byteResponse, 0, apduRes, 0, byteResponse.length);
		nApduResLen[0] = (short) byteResponse.length;
		// The last four hex digits are parsed base 16 and narrowed to short, so "9000" becomes
		// 0x9000, or 36864, which is returned as -28672.
		return (short) Integer.parseInt(strResponse.substring(strResponse.length() - 4), 16);
	}
}
