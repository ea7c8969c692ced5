/*
 * Declares a single callback, omaServiceCallBack, which carries no status or data.
 */
package cn.com.melrevik.callback;

public interface OMAServiceCallBack {
    void omaServiceCallBack();
}
