/*
 * Base activity for bluetooth screens. On creation it checks BLE support through the shared
 * BLEServiceOperate and closes the screen when support is missing. If the adapter is off it asks
 * the user to turn bluetooth on, and it always prepares a spinner dialog when support is present.
 * The outcome of that enable request comes back in onActivityResult as a long toast, and
 * subclasses use the toast and loading helpers.
 */
package cn.com.melrevik.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.com.melrevik.bluetooth.sdk.BLEServiceOperate;

public class BleBaseActivity extends BaseActivity {
	private final static int REQUEST_CODE_BLUETOOTH_ENABLE=0;
	protected BLEServiceOperate mBLEServiceOperate;
	private ProgressDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// Calling getInstance here also binds the bluetooth service, and isSupportBLE just after
		// it sets the adapter that the binding later hands to the service.
		mBLEServiceOperate=BLEServiceOperate.getInstance(getApplicationContext());
		if(!mBLEServiceOperate.isSupportBLE()){
			this.toastInfo("该设备不支持蓝牙,应用不可用",true);
			this.finish();
			// Returning here skips building the dialog, so loadingDialog stays null on this path.
			return;
		}
		if(!mBluetoothAdapter.isEnabled()){
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent,REQUEST_CODE_BLUETOOTH_ENABLE );
		}
		loadingDialog=new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setIndeterminate(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_CODE_BLUETOOTH_ENABLE){
			this.toastInfo(resultCode==Activity.RESULT_OK?"蓝牙开启成功":"蓝牙未开启,请手工开启",true);
		}
	}
	
	protected void toastInfo(String info,boolean isLong){
		Toast toast=Toast.makeText(getApplicationContext(), info, isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
		toast.show();
	}
	
	protected void showLoading(String info,Boolean isAllowedCancel){
		// isAllowedCancel is a Boolean that gets unboxed, so passing null throws.
		loadingDialog.setCancelable(isAllowedCancel);
		loadingDialog.setTitle("提示");
		loadingDialog.setMessage(info);
		loadingDialog.show();
	}
	
	protected void closeLoading(){
		if(loadingDialog.isShowing()){
			loadingDialog.cancel();
		}
	}
}
