/*
 * Base activity that holds two public text views and two empty UI-sync hooks for subclasses.
 */
package cn.com.melrevik.base;

import android.app.Activity;
import android.widget.TextView;

public class BaseActivity extends Activity {
	public TextView log;
	public TextView localAPDUStream;
	public void syncUI4Connection(){
		
	}
	public void syncUI4Disconnection(){
		
	}
}
