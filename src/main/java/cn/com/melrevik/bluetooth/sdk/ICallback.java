/*
 * Listener for operation outcomes: a success flag, a numeric result code, and text.
 */
package cn.com.melrevik.bluetooth.sdk;

public interface ICallback {
	public void OnResult( boolean success, int resultcode, String resultinfo );
}
