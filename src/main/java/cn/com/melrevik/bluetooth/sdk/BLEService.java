/*
 * Runs a bound Android service that opens a socket link to a Bluetooth device, authenticates the
 * channel, selects a card application and then exchanges APDU commands over framed, optionally
 * encrypted packets. Callers reach it through the MyAgent binder. callInitial must supply the
 * adapter before connect, and encrypted commands rely on the authentication that connect performs,
 * because that step sets the algorithm and replaces the key every encrypted frame uses. Each
 * outgoing command becomes frame number, mode byte and payload, gains a CRC16, has its reserved
 * bytes escaped and is wrapped in 23 … 32 markers. sendFrame hands that frame to the socket thread
 * and polls for the reply. Replies are unwrapped in reverse order, and the frame number each reply
 * carries is used for the next command.
 */
package cn.com.melrevik.bluetooth.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.com.melrevik.base.Const;
import cn.com.melrevik.util.CRC16;
import cn.com.melrevik.util.EncryUtils;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.SM4Utils;
import cn.com.melrevik.util.Util;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.security.SecureRandom;

public class BLEService extends Service {
	private final String TAG = BLEService.class.getName();

	private BluetoothManager mBluetoothManager;

	/**
	 * Static, so the adapter given to initialize is shared across instances of the service;
	 * remoteServerConnect returns RESULT_CONNECT_DEV_FAILURE while it is still null.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Within this class only close() touches it: it is closed and cleared at the start of each
	 * connect attempt.
	 */
	public static BluetoothGatt mBluetoothGatt;
	/**
	 * Worker thread that owns the device link. A new one is created for each connect attempt, and
	 * every send, poll and disconnect goes through it, so sendFrame needs a connect to have set it
	 * first.
	 */
	private BLEServiceSocketOperate3 mSocketOperate = null;

	/**
	 * Built with this service instance; getGattCallback hands out this same object.
	 */
	private final BluetoothGattCallback mGattCallback = new BLEGattCallback(
			this);

	public ICallback mICallback;
	private Context mContext;

	private Handler mConnHandler = new Handler();

	private Handler mMessageHandler;

	/**
	 * Two hex characters, one byte, that prefix every frame. It starts at "00", is reset to "00"
	 * by remoteDisconnect, and is overwritten by each decoded reply and by a frame-number-error
	 * status.
	 */
	private String mStrFrameNum;

	/**
	 * Holds the caller's key until authentication succeeds. After that it holds the whole
	 * decrypted authentication reply, which then keys encrypted frames and is what getProcessKey
	 * returns.
	 */
	private String mStrProcessKey = "";
	private String mStrAID;


	/**
	 * Set only by bleChannelAuthentication, from the device's algorithm byte. Encrypt mode and
	 * bleUpdateInitKey both branch on it, so neither can encrypt before an authentication has run.
	 */
	private int mAlgorithm;
    private int  mKeyType;
	private String mStrResponse;

	private String strAPDUResponse;

	/**
	 * Result of the latest connect, static and shared. It is set to failure at the start of
	 * connect, to timeout by the wait check, and to success or AID error only by
	 * SelectApplication.
	 */
	private static int nStatus = -1;
	/**
	 * Monitor that the helper wait thread sleeps on; remoteServerConnect notifies it once the
	 * socket worker has started. bTimeOutFlag is set under the same lock just before that notify.
	 */
	private Object objConnectWait = new Object();
	private boolean bTimeOutFlag = false;

	public Handler getConnHandler() {
		return mConnHandler;
	}

	/**
	 * Binder returned by onBind. Each of its calls forwards to a method of the outer service, so
	 * all connection state lives in the service's fields.
	 */
	private class MyAgent extends Binder implements IBLEService {
		public MyAgent() {
			Log.d(TAG, "MyAgent");
		}

		/**
		 * Must run before connect, because it stores the adapter that remoteServerConnect looks
		 * devices up with.
		 */
		public void callInitial(BluetoothAdapter adapter) {
			BLEService.this.initialize(adapter);
		}

		/**
		 * return 0: success -1: failure -2: Connect timeout -5: Select application error
		 */
		@Override
		public int connect(String strConn, String strKey, int nKeyType,String strAID)
		{
			int nRetValue = -1;

			Log.d(TAG, "connect");
		    nRetValue = remoteServerConnect(strConn, strKey, nKeyType, strAID);
		        Log.e(TAG,"No Support SDK ");
			return nRetValue;
		}


		@Override
		public String getProcessKey() {
			return remoteServerConnectProcessKey();
		}
		@Override
		public boolean disconnect() {
			Log.d(TAG, "disconnect");
			return remoteDisconnect();
		}

		@Override
		public void setICallback(ICallback iCallback)
		{
			Log.d(TAG, "setICallback");
			setICallbackImpl(iCallback);
		}

		@Override
		public String sendAPDUCommand(String strCommand, int nMode)
		{

		   	// Goes through the retry wrapper, so a command that gets no reply is sent a second
		   	// time.
		   	return sendBLEAPDUCommand3(strCommand, nMode);

		}

		@Override
		public int BLEChannelAuthentication(String strKey, int nKeyType) {
			return bleChannelAuthentication(strKey, nKeyType);
		}

		@Override
		public int BLEUpdateInitKey(String strKey) {

			return bleUpdateInitKey(strKey);


		}



	}

	public BLEService() {
		Log.d(TAG, "BLEService constructor");
		mStrFrameNum = "00";
	}

	/**
	 * A new agent is created per bind, but every agent forwards to the same service fields.
	 */
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return new MyAgent();
	}

	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}

	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	public void onCreate() {
		Log.d(TAG, "Service created ");
		super.onCreate();
		initial();
	}

	public void onDestroy() {
		Log.d(TAG, "Service destroy");
		super.onDestroy();
	}

	/**
	 * Only stores the adapter, so the result is true in every case.
	 */
	public boolean initialize(BluetoothAdapter adapter) {
		Log.d(TAG, "initialize");

		Log.d(TAG, "BLE SDK Version is 3 ");
		Logger.d("BLE SDK Version is 3 ");
		mBluetoothAdapter = adapter;
		return true;
	}

	public String remoteServerConnectProcessKey() {
		return mStrProcessKey;
	}

	public int remoteServerConnect(final String strConn, String strKey, int nKeyType,String strAID) {
		Log.d(TAG, "remoteServerConnect");

		// Kept in fields because the background authentication thread below reads the fields, not
		// these parameters.
		mKeyType = nKeyType;
		mStrProcessKey = strKey;
		// each attempt starts as a failure; only SelectApplication reports success or -5
		nStatus = Const.RESULT_CONNECT_DEV_FAILURE;

		mStrAID = strAID;

		if ((mBluetoothAdapter == null) || (strConn == null)) {
			Logger.d("mBluetoothAdapter == null || strConn == null");
			return Const.RESULT_CONNECT_DEV_FAILURE;
		}
		close();
		Logger.d("postDelayed mBluetoothGatt=" + mBluetoothGatt);
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(strConn);
		if (device == null) {
			Logger.d("postDelayed Device not found.  Unable to connect.");
			return Const.RESULT_CONNECT_DEV_FAILURE;
		}
		// Waits up to 10 seconds for the socket connection to be established
		Runnable doWaitThread = new Runnable() {
			public void run()
			{
				try
				{
					// The wait returns when the notify below is called or after
					// WAITFOR_CONNECT_TIMEOUT milliseconds, whichever comes first.
					synchronized (objConnectWait)
					{
						Logger.d("Before objConnectWait wait");
						objConnectWait.wait(Const.WAITFOR_CONNECT_TIMEOUT);
						Logger.d("After objConnectWait wait");

					}

				}
			 catch (InterruptedException e)
			{

				e.printStackTrace();
			}
			}
		};
		Thread waitThread = new Thread(null, doWaitThread, "Wait");
		waitThread.start();

		try
		{
			bTimeOutFlag = false;
			// Tears down the socket worker left from any previous attempt before the field is
			// replaced.
			remoteDisconnect();
			mSocketOperate = new BLEServiceSocketOperate3(mMessageHandler,
					device);

			// A worker that reports no connection ends the attempt at once; the wait thread is
			// left to finish its own wait.
			if(mSocketOperate.GetConnectionStatus() == false)
			{

				Logger.d(" Connection failure. ");
					return Const.RESULT_CONNECT_DEV_FAILURE;

			}

			Logger.d(" Thread mSocketOperate start. ");
			mSocketOperate.start();
			synchronized (objConnectWait)
			{
				// Set to true inside the lock, so the check after the join sees true whenever the
				// socket worker was created and started.
				bTimeOutFlag = true;
				Logger.d("Before objConnectWait notify ");
				objConnectWait.notify();
				Logger.d("After objConnectWait notify ");
			}
		}
		catch (IOException e)
		{
			Logger.d("set return value to false. ");
			return Const.RESULT_CONNECT_DEV_FAILURE;
		}

		try
		{
			Logger.d("Before waitThread join");
			// Blocks until the wait thread's wait ends, either by the notify above or by its
			// timeout.
			waitThread.join();
			Logger.d("After waitThread join");

		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		if(bTimeOutFlag == false)
		{
			nStatus = Const.RESULT_CONNECT_DEV_TIMEOUT;
			Logger.e("Connect Device Timeout, exist.");
			return nStatus;

		}

		Runnable doProcessThread = new Runnable() {
			int nRetValue = -1;
			public void run() {

               // Authentication must come first. It sets mAlgorithm and replaces mStrProcessKey,
               // and SelectApplication sends in encrypt mode using both. Only a 0 result goes on
               // to SelectApplication.
               nRetValue = bleChannelAuthentication(mStrProcessKey, mKeyType);

				if(nRetValue == 0)
				{

				nRetValue = SelectApplication();

				}

			}
		};
		Thread thread = new Thread(null, doProcessThread, "Background");
		thread.start();

		try {
			// The join is bounded by WAITFOR_CONNECT_TIMEOUT2. The outcome is read from nStatus,
			// not from the thread's local nRetValue, so a failed authentication leaves nStatus at
			// RESULT_CONNECT_DEV_FAILURE.
			thread.join(Const.WAITFOR_CONNECT_TIMEOUT2);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		Logger.d("After thread join.");

		// an attempt that did not end in 0 closes what it opened, as remoteDisconnect does
		if (nStatus != Const.RESULT_CONNECT_DEV_SUCCESS) {
			remoteDisconnect();
		}
		return nStatus;
	}

	public boolean remoteDisconnect() {
		Log.d(TAG, "remoteDisconnect");
		Log.w(TAG, "remote disconnect 2");
		Logger.d("remote disconnect");

		if (mSocketOperate == null) {
			Logger.d("mSocketOperate is null, return false.");
			return false;
		}
		// The worker is interrupted before Disconnect is called. The frame number is then reset so
		// that the next connection starts at "00".
		mSocketOperate.interrupt();
		Logger.d("after interrupt");

		mStrFrameNum = "00";
		Logger.d("Set mStrFrameNum is 0");

		return mSocketOperate.Disconnect();

	}

	public void setICallbackImpl(ICallback iCallback) {
		Log.d(TAG, "setICallback");
		mICallback = iCallback;
	}

	public ICallback getmICallback() {
		return mICallback;
	}

	public String sendBLEAPDUCommand3(String strCommand, int nMode) {

		mStrResponse = sendSocketAPDUCommand(strCommand, nMode);

		// The identity test matches the "" literal that sendSocketAPDUCommand returns when no
		// reply arrived, since equal string literals share one instance. A null result, from an
		// error status or an empty payload, is not retried.
		if (mStrResponse == "") //Received String is null, timeout.
		{
			Logger.d("==== TimeOut, send socket APDU command again. ===");

			mStrResponse = sendSocketAPDUCommand(strCommand, nMode);

		}

		return mStrResponse;
	}

	/**
	 * Frames one hex command, sends it, allows one resend after a CRC or frame-number status, and
	 * returns the reply payload in hex. It returns "" when no reply arrived, and null on status 6,
	 * 7 or 8 or on an empty payload.
	 */
	public String sendSocketAPDUCommand(String strCommand, int nMode) {

		String strAPDUCommand = strCommand;
		String strEncryptData = "";
		String strDecryptData = "";

		Log.d(TAG, "send socket APDU command");
		Logger.d("****** Send socket plain APDU command is " + strCommand);
		Logger.d("nMode is "+ Integer.toString(nMode));

		switch (nMode) {
		// Plain frame: frame number, mode byte 00, then the command unchanged.
		case Const.BLE_LINK_MODE_PLAIN: // NO encrypt mode
				// Add frame number
				// Add mode byte : 00
			    // Add APDU Command

			strAPDUCommand = mStrFrameNum + "00" + strCommand;
			Logger.d(" Plainmode, Text is " + strAPDUCommand);
			break;
		case Const.BLE_LINKE_MODE_ENCRYPT: // encrypt mode (3DES or SM4)
			       // Add frame number
				   // Add mode byte : 0A
		       	   // add APDU command

			strAPDUCommand = mStrFrameNum + "0A" + strCommand;
			Logger.d("strAPDUCommand is " + strAPDUCommand);

			// In encrypt mode the encrypted bytes include the frame number and the 0A mode byte;
			// both are prepended again in clear after encryption.
			byte[] byteCommand = Util.hexStringToBytes(strAPDUCommand);
			int nCommandLen = byteCommand.length;
			// Sizes the BTFill buffer as the next multiple of 16 strictly above the command length
			// plus 3 (two length bytes and the LRC). For 5 bytes: p = 15 − 8 = 7, so the size is 5
			// + 3 + 8 = 16. For 13 bytes: p = 15, so the size is 32, which leaves room for the 80
			// byte.
			int p = 15 - ((nCommandLen + 3) % 16);
			int nPaddingByteLen = nCommandLen + 3 + (p + 1);
			byte[] paddingByte = new byte[nPaddingByteLen];
			int nLen = 0;

			String strPaddingByte = null;

			if(mAlgorithm == Const.ALGORITTHM_3DES)
			{
				Logger.d("Before BTFill");

				Logger.d("nCommandLen is "+ Integer.toString(nCommandLen));
		    	Logger.d("PaddingByteLen is "+ Integer.toString(nPaddingByteLen));
				nLen = BTFill(byteCommand, nCommandLen, paddingByte);
				Logger.d("after BTFill, nLen is "+ Integer.toString(nLen));

				strPaddingByte = Util.byteToHex(paddingByte);
				Logger.d("strPaddingByte is "+ strPaddingByte);

				// 3DES CBC over the hex of the padded buffer, keyed with the session value that
				// authentication stored in mStrProcessKey.
				strEncryptData = EncryUtils.encryptCBC3Des(mStrProcessKey,
						strPaddingByte);
				Logger.d("3DES mode, encrypt string is " + strEncryptData);

			}
			else if(mAlgorithm == Const.ALGORITHM_SM4)
			{
				Logger.d("Algorithm SM4");
				// SM4 encrypts the raw frame bytes in CBC mode with the fixed IV set below,
				// without BTFill padding.
				nLen = nCommandLen;
				strPaddingByte = Util.byteToHex(byteCommand);
				Logger.d(" strPaddingByte is "+ strPaddingByte);

				SM4Utils sm4Utils = new SM4Utils();

				sm4Utils.secretKey =  mStrProcessKey;
				sm4Utils.hexString = true; // 默认就是True
				sm4Utils.iv  ="00000000000000000000000000000000";
				strEncryptData = sm4Utils.encryptData_CBC(strPaddingByte); // 加密
				Logger.d("SM4 Mode, EncryptData is "+ strEncryptData);
			}



			// If mAlgorithm matches neither branch, strEncryptData stays "" and the frame carries
			// only the frame number and 0A.
			strAPDUCommand = mStrFrameNum + "0A" + strEncryptData;

			Logger.d(" strAPDUCommand is " + strAPDUCommand);
			break;
		case Const.BLE_LINK_MODE_NATIVE: // Add frame number
			    // Add mode byte : 80
                // Add APDU Command
			strAPDUCommand = mStrFrameNum + "80" + strCommand;
			break;
		case Const.BLE_LINK_MODE_NATIVE_ENCRYPT: // Add frame number
				// Add mode byte : 8A

			strAPDUCommand = mStrFrameNum + "8A" + strCommand;

			break;
		default:
			// Any other mode is framed like plain mode, with mode byte 00.
			strAPDUCommand = mStrFrameNum + "00" + strCommand;
		}


		// need to first generate CRC

		byte[] byteOrgSendData = FM_Bytes.hexStringToBytes(strAPDUCommand);

		// The CRC covers frame number, mode byte and payload before escaping, and is appended as
		// four hex characters.
		String strCRC16 = CRC16Table(byteOrgSendData, byteOrgSendData.length);

		Logger.d("CRC is " + strCRC16);

		String strAPDUCommandWithCRC = strAPDUCommand + strCRC16;

		Logger.d(" strAPDUCommandWithCRC is " + strAPDUCommandWithCRC);
		// Escaping runs after the CRC is appended, so the CRC bytes are escaped too. As a result,
		// the 23 and 32 markers added next cannot appear inside the frame.
		String strCoveredAPDUCommandWithCRC = ConvertInputData(strAPDUCommandWithCRC);

		String strFinalAPDUCommand = "23" + strCoveredAPDUCommandWithCRC + "32";

		Logger.d("Before sending, the whole APDU command is " + strFinalAPDUCommand);

		// sendFrame overwrites strAPDUResponse; null means no reply arrived within the polling
		// window.
		strAPDUResponse = sendFrame(strFinalAPDUCommand);

		if (strAPDUResponse == null) {

			Logger.d("strAPDUResponse is null");


			return "";

		}





		// The status is the single hex digit at index 4 of the raw, still-escaped reply. That is
		// the high nibble of the byte after the 23 marker (characters 0–1) and the frame number
		// (characters 2–3).
		String strStatus = strAPDUResponse.substring(4, 5);

		if (strStatus.compareTo("1") == 0) {

			Logger.d("CRC error");

			// On a CRC error the same bytes are checksummed again and sent once more. The status
			// of that second reply is not checked.
			strCRC16 = CRC16Table(byteOrgSendData, byteOrgSendData.length);

			strAPDUCommandWithCRC = strAPDUCommand + strCRC16;

			strCoveredAPDUCommandWithCRC = ConvertInputData(strAPDUCommandWithCRC);

			strFinalAPDUCommand = "23" + strCoveredAPDUCommandWithCRC + "32";

			Logger.d("SecondTime, before sending, the whole APDU command is " + strFinalAPDUCommand);

			strAPDUResponse = sendFrame(strFinalAPDUCommand);
			Logger.d("SecondTime, received String is " + strAPDUResponse);


		} else if (strStatus.compareTo("2") == 0) {
			Logger.d("Frame number error");
			// On a frame-number error, the reply's frame number replaces the first two characters
			// of the command. The CRC is then recomputed over the changed bytes before the single
			// resend.
			mStrFrameNum = strAPDUResponse.substring(2, 4);
			Logger.d("mStrFrameNum is " + mStrFrameNum);

			strAPDUCommand = mStrFrameNum + strAPDUCommand.substring(2, strAPDUCommand.length());

			Logger.d("reorganized APDU Command is " + strAPDUCommand);

			byte[] byteOrgSendData2 = FM_Bytes.hexStringToBytes(strAPDUCommand);

			strCRC16 = CRC16Table(byteOrgSendData2, byteOrgSendData2.length);

			strAPDUCommandWithCRC = strAPDUCommand + strCRC16;
			strCoveredAPDUCommandWithCRC = ConvertInputData(strAPDUCommandWithCRC);
			strFinalAPDUCommand = "23" + strCoveredAPDUCommandWithCRC + "32";
			Logger.d("SecondTime, before sending, the whole APDU command is " + strFinalAPDUCommand);

			strAPDUResponse = sendFrame(strFinalAPDUCommand);

			Logger.d("SecondTime, received String is " + strAPDUResponse);

		} else if (strStatus.compareTo("6") == 0) { //数据内容出错

			// Statuses 6, 7 and 8 end the call with null, and sendBLEAPDUCommand3 does not retry a
			// null.
			Logger.d("数据内容出错");

			return null;

		} else if (strStatus.compareTo("7") == 0) { //数据格式出错

			Logger.d("数据格式出错");

			return null;

		} else if (strStatus.compareTo("8") == 0) { //其它错误

			Logger.d("其它出错");

			return null;
		}

		// Only a resend can bring null here, since a null from the first send has already returned
		// "".
		if (strAPDUResponse == null) {
			Logger.d("strAPDUResponse is null after sending again");
			return "";
		}

		// 去掉尾的“32”和头的“23”
		strAPDUResponse = strAPDUResponse.substring(0, strAPDUResponse.length() - 2);
		strAPDUResponse = strAPDUResponse.substring(2, strAPDUResponse.length());

		//去尾和帧号

		String strConveredOutputString = ConvertOutputData(strAPDUResponse);
		// After unescaping, the last four hex characters (the CRC) are dropped without being
		// checked. Example: an unescaped "0500ABCD90001234" keeps "05" as the next frame number
		// and leaves "ABCD9000" as the payload.
		String strOutputString = strConveredOutputString.substring(0, strConveredOutputString.length() - 4);
		mStrFrameNum = strOutputString.substring(0, 2);

		// Removes the frame number and the byte after it, so only the command reply remains.
		strOutputString = strOutputString.substring(4, strOutputString.length());

		if(strOutputString.length() == 0)
		{
			Logger.d("return string is null. ");
			return null;

		}
		Logger.d("Remove package head and package tail, the response string is " + strOutputString);

		if(nMode == Const.BLE_LINKE_MODE_ENCRYPT)
		{
			if(mAlgorithm == Const.ALGORITTHM_3DES)
			{
				strDecryptData = EncryUtils.decryptCBC3Des(mStrProcessKey, strOutputString);

			}
			else if(mAlgorithm == Const.ALGORITHM_SM4)
			{

				SM4Utils sm4Utils = new SM4Utils();

				sm4Utils.secretKey =  mStrProcessKey;
				sm4Utils.hexString = true; // 默认就是True
			    sm4Utils.iv  ="00000000000000000000000000000000";

				Logger.d("DecryptData input Data is : "+ strOutputString);

				strDecryptData = sm4Utils.decryptData_CBC(strOutputString); // 解密
				Logger.d("Decrypt Result is "+ strDecryptData);
			}

			Logger.d("decrypted output string is " + strDecryptData);

			// The decrypted text starts with a two-byte length in hex. After that prefix is
			// removed, the result is taken from character 4 up to nLen*2, so the length counts two
			// leading bytes that are skipped and trailing padding is cut. Example:
			// "0006AAAA11229000…" gives nLen 6 and the result "11229000". Shorter text keeps
			// everything from character 4.
			int nLen = Integer.parseInt(strDecryptData.substring(0, 4), 16);
			strDecryptData = strDecryptData.substring(4,
					strDecryptData.length());


			if (strDecryptData.length() >= nLen * 2) {
				strOutputString = strDecryptData.substring(4, nLen * 2);
			} else {
				strOutputString = strDecryptData.substring(4,
						strDecryptData.length());
			}

			Logger.d("plain response data is " + strOutputString);

		}

		mStrResponse = strOutputString;
		return strOutputString;
	}

	/**
	 * Sends one whole frame and polls for the reply as run() stores it; null when none came.
	 */
	private String sendFrame(String strFinalAPDUCommand) {
		// Cleared first so that a reply left over from an earlier frame is not returned.
		strAPDUResponse = null;
		mSocketOperate.sendAPDUCommand(strFinalAPDUCommand);

		try {

			for (int i = 0; i < 50; i++) {
				// join(20) on the worker acts as a 20 ms pause, since it returns early only if the
				// worker thread ends. Polling therefore gives up after about 50 × 20 = 1000 ms. An
				// interrupt ends the loop with whatever reply has been read so far.
				mSocketOperate.join(20);
				Logger.d("**** sleep 200 millionseconds ****");

				strAPDUResponse = mSocketOperate.GetResponse();
				if(strAPDUResponse != null)
				{
					Logger.d("StrAPDUResponse is not null, the response is "+strAPDUResponse);
					break;
				}
			}

		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		return strAPDUResponse;
	}

	/**
	 * Escapes each reserved byte as C0 followed by a code: C0 → C0 00, 23 → C0 01, 32 → C0 02, 0D
	 * → C0 03, 0A → C0 04. Other bytes are copied unchanged. Example: 12 23 34 becomes 12 C0 01
	 * 34. The output must fit the 1024-byte buffer, or the array write throws.
	 */
	private String ConvertInputData(String strOrgData) {
		Log.d(TAG, "ConvertInputData");

		byte[] byteOrgData = FM_Bytes.hexStringToBytes(strOrgData);

		byte[] buffer = new byte[1024];

		int num = 0;

		for (byte data : byteOrgData) {

		    if (data == (byte)0xC0) {
				// num advances once here and again at the end of the loop, so each escaped byte
				// takes two slots.
				buffer[num++] = (byte) 0xC0;
				buffer[num] = (byte) 0x00;
			}

			 else if (data == (byte) 0x23) {
				buffer[num++] = (byte) 0xC0;
				buffer[num] = (byte) 0x01;
			} else if (data == (byte) 0x32) {
				buffer[num++] = (byte) 0xC0;
				buffer[num] = (byte) 0x02;
			} else if (data == (byte) 0x0D) {
				buffer[num++] = (byte) 0xC0;
				buffer[num] = (byte) 0x03;
			} else if (data == (byte) 0x0A) {
				buffer[num++] = (byte) 0xC0;
				buffer[num] = (byte) 0x04;
			} else {
				buffer[num] = data;
			}

			num += 1;
		}

		byte[] byteOutput = FM_Bytes.copyOfRange(buffer, 0, num);

		return FM_Bytes.bytesToHexString(byteOutput);

	}

	/**
	 * Reverses ConvertInputData. A C0 followed by 00 to 04 becomes one byte, and i skips past the
	 * code byte. Example: 12 C0 01 34 becomes 12 23 34. A C0 followed by any other byte is copied
	 * as it is.
	 */
	private String ConvertOutputData(String strOrgData) {
		Log.d(TAG, "ConvertOutputData");

		byte[] byteOrgData = FM_Bytes.hexStringToBytes(strOrgData);

		byte[] buffer = new byte[1024];

		int num = 0;

		int i = 0;

		for(i=0; i<byteOrgData.length; i++)
		{

			if (byteOrgData[i] == (byte) 0xC0
					&& byteOrgData[i + 1] == (byte) 0x00) {
				buffer[num] = (byte) 0xC0;
				i++;

			} else if (byteOrgData[i] == (byte) 0xC0
					&& byteOrgData[i + 1] == (byte) 0x01) {
				buffer[num] = (byte) 0x23;
				i++;
			} else if (byteOrgData[i] == (byte) 0xC0
					&& byteOrgData[i + 1] == (byte) 0x02) {
				buffer[num] = (byte) 0x32;
				i++;
			} else if (byteOrgData[i] == (byte) 0xC0
					&& byteOrgData[i + 1] == (byte) 0x03) {
				buffer[num] = (byte) 0x0D;
				i++;
			} else if (byteOrgData[i] == (byte) 0xC0
					&& byteOrgData[i + 1] == (byte) 0x04) {
				buffer[num] = (byte) 0x0A;
				i++;
			} else {
				buffer[num] = byteOrgData[i];
			}

			num += 1;
		}

		byte[] byteOutput = FM_Bytes.copyOfRange(buffer, 0, num);

		return FM_Bytes.bytesToHexString(byteOutput);
	}

	private void initial() {
		// Stored for getContext.
		mContext = getApplicationContext();
	}

	private void close() {
		Log.d(TAG, "close");

		if (mBluetoothGatt != null) {
			Log.d(TAG, "mBluetoothGatt is not null");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public Context getContext() {
		return mContext;
	}

	public BluetoothGattCallback getGattCallback() {
		return mGattCallback;
	}

	/**
	 * Formats the short CRC as uppercase hex and left-pads it to four characters. For a Short
	 * argument, %X prints a negative value as its unsigned 16-bit form, so the result is never
	 * longer than four digits. Example: 0x0A1F prints as "A1F" and is padded to "0A1F".
	 */
	public String CRC16Table(byte[] bytes, int nLen) {

		CRC16 crc = new CRC16();
		int i;

		short data = crc.get_crc16(bytes, nLen);

		String strTmpData = String.format("%02X", data);
		int num = 4 - strTmpData.length();
		String retValue = "";
		for (i = 0; i < num; i++)
			retValue += "0";

		retValue += strTmpData;
		return retValue;
	}

	public  int bleUpdateInitKey(String strKeyData)
	{

		// Encrypts new key data under the current session key and algorithm, then sends it in
		// native mode as 02 F3 01 with length 0020, i.e. 32 encrypted bytes. Returns 0 only when
		// the reply ends in 9000. It depends on mAlgorithm and mStrProcessKey from an earlier
		// authentication.
		Logger.d("bleUpdateInitKey begin ");

		byte[] byteCommand = Util.hexStringToBytes(strKeyData);
		int nCommandLen = byteCommand.length;
		// The 32-byte buffer limits the 3DES input. BTFill needs the length plus 4 bytes, rounded
		// up to 16, so the key data can be at most 28 bytes. A 16-byte key, for example, fills
		// indexes 0–19 and is zero-padded to 32.
		byte[] paddingByte = new byte[32];
		String strPaddingByte = null;

		String cipherText = "";



		if(mAlgorithm == Const.ALGORITTHM_3DES)  //3DES
		{

			BTFill(byteCommand, nCommandLen, paddingByte);


			strPaddingByte = Util.byteToHex(paddingByte);

			String strEncryptData = EncryUtils.encryptCBC3Des(mStrProcessKey,
					strPaddingByte);

          	// Keeps 64 hex characters, the 32 bytes that BTFill filled.
          	cipherText = strEncryptData.substring(0, 64);

			Logger.d("3DES encrypted data is "+ cipherText);

		}
		else if(mAlgorithm == Const.ALGORITHM_SM4)  //SM4
		{

			strPaddingByte = Util.byteToHex(byteCommand);

			SM4Utils sm4Utils = new SM4Utils();

			sm4Utils.secretKey =  mStrProcessKey;
			sm4Utils.hexString = true; // 默认就是True
			sm4Utils.iv  ="00000000000000000000000000000000";


			cipherText = sm4Utils.encryptData_CBC(strPaddingByte); // 加密

			Logger.d("SM4 encrypted data is "+ cipherText);

		}

	    // In the SM4 path too, only the first 64 hex characters are sent, so the cipher text must
	    // be at least that long.
	    String cipherText2 = cipherText.substring(0, 64);
		String strAuthenticationData =  "02F301" +"0020"+ cipherText2;

		String strApduResponse = sendSocketAPDUCommand(strAuthenticationData, Const.BLE_LINK_MODE_NATIVE);

		if(strApduResponse != null)
		{
			  if(strApduResponse.substring(strApduResponse.length() - 4, strApduResponse.length()).compareTo("9000") == 0)
			  {
				  Logger.d("BLE Update InitKey Success ! ");
		          return 0;

			  }

		}

		Logger.d("bleUpdateInitKey failure, error response is "+strApduResponse);
	    return -1;
	}

	public int bleChannelAuthentication(String strProcessKey, int nKeyType) {
		// Step 1 asks the device for its random R1 in native mode. The reply's second byte picks
		// the algorithm: 01 for SM4, 02 for 3DES, and anything else fails with -1. R1 is the 8
		// bytes just before the final 2-byte status; for a 40-character reply that is characters
		// 20 to 36.
		int nRetValue = -1;

		//-------------------------Step 1 ---------------------------
		String strApduResponse = sendSocketAPDUCommand("02f0000000", Const.BLE_LINK_MODE_NATIVE);

		if (strApduResponse == null) {

			Logger.d("Get random data error.");
			return -1;
		}


		String strR1 = strApduResponse.substring(strApduResponse.length() - 20, strApduResponse.length()-4);
		String strAlgorithm = strApduResponse.substring(2,4);

		Logger.d("strAlgorithm is "+ strAlgorithm);

		if(strAlgorithm.compareTo("01") == 0)
		{
			mAlgorithm = Const.ALGORITHM_SM4;
		}
		else if(strAlgorithm.compareTo("02") == 0)
		{
			mAlgorithm = Const.ALGORITTHM_3DES;
		}
		else
		{
			Logger.d("no encrypt authentication, error !");
			return -1;
		}


		if(mAlgorithm == Const.ALGORITTHM_3DES)
		{
			nRetValue = bleChannel3DESAuthentication(strProcessKey, strR1,nKeyType);

		}
		else if(mAlgorithm == Const.ALGORITHM_SM4)
		{
	        nRetValue = bleChannelSM4Authentication(strProcessKey, strR1,nKeyType);
		}

		return nRetValue;
	}


	public int SelectApplication()
	{
		// Sends an ISO 7816 SELECT by name (00 A4 04 04, Lc 10) with mStrAID appended, so the AID
		// is expected to be 16 bytes (32 hex characters). Any occurrence of 9000 in the reply, not
		// only at its end, counts as success. The outcome goes into nStatus for
		// remoteServerConnect.
		int nRetVal = 0;
		String strResp= "";
		String strAPDUCommand = "00A4040410";

		strAPDUCommand += mStrAID;

		Logger.d("Select Application Command is "+ strAPDUCommand);

		strResp = sendBLEAPDUCommand3(strAPDUCommand, Const.BLE_LINKE_MODE_ENCRYPT);

		Logger.d("Select Application Response is "+ strResp);

		if(strResp != null && strResp.lastIndexOf("9000") != -1)
		{
			nStatus = Const.RESULT_CONNECT_DEV_SUCCESS;
			nRetVal = 0;

		}
		else
		{

			nStatus = Const.RESULT_CONNECT_DEV_AIDERROR;
	        nRetVal = -1;

		}

		return nRetVal;
	}


 /*	* Function Name: bleChannelSM4Authentication

	* Description: BLE通道认证( 国密算法)

	* Parameters:
	* strProcessKey 过程密钥
	* strR1  钞包返回的随机数 R1
	*  return:

    *   0  - Success
    *  -1  - BLE Authentication failure

 */

	public int bleChannelSM4Authentication(String strProcessKey, String strR1, int nKeyType) {

		Logger.d("bleChannelSM4Authentication begin ");

		//------------------------Mobile Generate Random R2---------------
		int num = new SecureRandom().nextInt(90000000) + 10000000;

		String strNum = String.valueOf(num);
		String strR2 = Util.byteToHex(strNum.getBytes());

		Logger.d("Mobile generate random data R2 is " + strR2);


		//------------------------Calculation------------------------------
		String strR = strR2.substring(0, 8) + strR1 + strR2.substring(strR2.length() - 8, strR2.length());

		// The encrypted block is R2's first 4 bytes, R1's 8 bytes and R2's last 4 bytes, 16 bytes
		// in all. With R2 "3132333435363738" that is "31323334" + R1 + "35363738". ECB here is
		// keyed with the key passed in.
		SM4Utils sm4Utils = new SM4Utils();

		sm4Utils.secretKey =  strProcessKey;
		sm4Utils.hexString = true; // 默认就是True

		String cipherText  = sm4Utils.encryptData_ECB(strR);   // 加密

		// Only the first 16 bytes of ciphertext go to the device. The rest is kept and appended to
		// the device's reply before decrypting, so the decryption input ends with the same tail.
		String cipherText2 = cipherText.substring(0, 32); //取密文前16 字节 发送钞包
		String paddingCipherText = cipherText.substring(32, cipherText.length()); //密文填充

		String strAuthenticationData = "02F2";
		// Key type 0 sends 01 and key type 1 sends 03; any other value adds no key-type byte.
		switch (nKeyType) {
		case 0:
			strAuthenticationData += "01";

			break;
		case 1:
			strAuthenticationData += "03";

			break;
		}

	strAuthenticationData += "0010" + cipherText2;
		String strApduResponse = sendSocketAPDUCommand(strAuthenticationData, Const.BLE_LINK_MODE_NATIVE);


		if(strApduResponse != null)
		{


		    // The reply must end with 9000; the data before that status is the device's
		    // ciphertext.
		    if(strApduResponse.substring(strApduResponse.length() - 4, strApduResponse.length()).compareTo("9000") == 0)
			{

				String strDecryptData = strApduResponse.substring(0, strApduResponse.length() - 4);
				strDecryptData += paddingCipherText;

				Logger.d("input data is " + strDecryptData);

				String strPlainRespData = sm4Utils.decryptData_ECB(strDecryptData);  // 解密

				// 过程密钥校验 R2前4 位 + R2 后4 位对比
				String strCompareData = strPlainRespData.substring(0, 8) + strPlainRespData.substring(strPlainRespData.length() - 8, strPlainRespData.length());

				// Compares the first and last 4 bytes of the decrypted reply with R2. On a match,
				// the whole decrypted text becomes mStrProcessKey and keys the encrypted frames
				// that follow.
				if (strCompareData.compareTo(strR2) == 0)
				{
					mStrProcessKey = strPlainRespData;

					Logger.d("SM4 BLE Authentication Succes ");
				} else
				{
					Logger.d("BLE authentication failure ! Key not match");
					return -1;
				}
			}
			else
			{
				Logger.d("BLE authentication failure, error response is "+strApduResponse);
				return -1;
			}




		}

		else
		{
			Logger.d("BLE authentication failure, error response is "+strApduResponse);
			return -1;

		}

		return 0;
	}



	/*
	* Function Name: bleChannel3DESAuthentication

	* Description: BLE通道认证（国际算法）


	* Parameters:
	*  strProcessKey: 过程密钥
	*  strR1:  钞包返回的随机数 R1

	*  return:
	*    0  - Success
    *   -1  - BLE Authentication failure
	 *
   */
	public int bleChannel3DESAuthentication(String strProcessKey, String strR1, int nKeyType)
	{
		Logger.d("bleChannel3DESAuthentication Begin");


		//------------------------Mobile Generate Random R2---------------
		int num = new SecureRandom().nextInt(90000000) + 10000000;

		String strNum = String.valueOf(num);
		String strR2 = Util.byteToHex(strNum.getBytes());

		Logger.d("Mobile generate random data R2 is " + strR2);


		//------------------------Calculation------------------------------
		String strR = strR2.substring(0, 8) + strR1 + strR2.substring(strR2.length() - 8, strR2.length());

		// Extends the key by its first half, giving the K1 K2 K1 form of triple DES. A
		// 32-hex-character key becomes 48 characters, i.e. 24 bytes.
		String strKey = strProcessKey + strProcessKey.substring(0, strProcessKey.length() / 2);

		String strEncryptData = EncryUtils.AesDesEncrypt(strR, strKey, "08",
				EncryUtils.Encryption.DES3, EncryUtils.EncryptMode.ECB);

		// As in the SM4 path, the first 16 bytes are sent and the remainder is kept.
		String Des3EncryptECB = strEncryptData.substring(0, 32);
		String Des3EncryptPadding = strEncryptData.substring(32, strEncryptData.length());

		String strAuthenticationData = "02F2";
		switch (nKeyType) {
		case 0:
			strAuthenticationData += "01";

			break;
		case 1:
			strAuthenticationData += "03";

			break;
		}


		strAuthenticationData += "0010" + Des3EncryptECB;
		// Send APDU command: Data length: 16 bytes

		String strApduResponse = sendSocketAPDUCommand(strAuthenticationData, Const.BLE_LINK_MODE_NATIVE);

		Logger.d("strApduResponse is "+ strApduResponse);


		if (strApduResponse != null)
		{
			String str = strApduResponse.substring(strApduResponse.length() - 4, strApduResponse.length());

			if (str.compareTo("9000") == 0)
			{
				String strDecryptData = strApduResponse.substring(0, strApduResponse.length() - 4);

				// Only one 8-byte block of the kept tail is appended before decrypting.
				strDecryptData += Des3EncryptPadding.substring(0, 16); //只取前16位 密文填充

				Logger.d("input data is " + strDecryptData);

				String DES3DecryptECB = EncryUtils.AesDesDecrypt(strDecryptData, strKey, "08",
						EncryUtils.Encryption.DES3, EncryUtils.EncryptMode.ECB);  //过程密钥解密

				String strCompareData = DES3DecryptECB.substring(0, 8) + DES3DecryptECB.substring(DES3DecryptECB.length() - 8, DES3DecryptECB.length());

				// Same R2 check as the SM4 path; on a match, the decrypted text becomes the
				// session key.
				if (strCompareData.compareTo(strR2) == 0)
				{
					mStrProcessKey = DES3DecryptECB;

					Logger.d("3DES BLE Authentication Succes ");
				}
				else
				{
					Logger.d("BLE authentication failure ! Key not match");

					return  -1;

				}


			}
			else
			{
				Logger.d("BLE authentication failure, error response is "+ strApduResponse);
				return  -1;
			}
		}
		else
		{
			Logger.d("BLE authentication failure, error response is "+ strApduResponse);
			return  -1;
		}

		return 0;

	}

	/*******************************************************************************
	 * Function Name: BTFill()
	 *
	 * Description:
	 *           Writes the 2-byte data length, the data and an LRC byte,
	 *           then adds 80 and fills 00 until a multiple of 16 bytes
	 *
	 * Parameters:
	 *  input   : data  original data in byte array
	 *  input   : len Original data length in byte array
	 *  output  : buffer  padded data
	 *  return  : padded length
	 *
	 ******************************************************************************/
	 int BTFill(byte[] data, int len, byte[] buffer)
	{
		int t;
		int i;
		int l = 0;
		byte lrc = 0;

		// The length is written big-endian in two bytes. The buffer must hold the rounded-up size,
		// or the writes throw.
		buffer[l++] = (byte) (len >> 8);
		buffer[l++] = (byte) len;

		System.arraycopy(data, 0, buffer, 2, len);
		l += len;

		// The LRC is the XOR of the length bytes and the data, inverted by the XOR with FF below.
		for (i = 0; i < l; i++)
		{
			lrc ^= buffer[i];
		}

		lrc ^= 0xFF;
		buffer[l++] = lrc;

		// t is the next multiple of 16 above l, where l counts the length bytes, data and LRC.
		// Example: len 5 gives l = 8 and t = 16; 80 goes at index 8 and zeros fill indexes 9 to
		// 15.
		t = (l + 16)/ 16 * 16;
		buffer[l++] = (byte) 0x80;

		// When l was 15 modulo 16, the 80 byte completes the block, so no zero is added. Example:
		// len 12 gives l = 15 and t = 16; 80 goes at index 15 and 16 is returned.
		if(l >= t)
		{
			return t;
		}

		do {
			buffer[l++] = (byte) 0;

		} while(l != t);

		return t;
	}






}
