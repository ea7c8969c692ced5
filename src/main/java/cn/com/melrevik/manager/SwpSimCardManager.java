/*
 * Keeps one lazily built instance for the whole process and passes each call straight to the
 * SimCardOperation fetched with the first Context it is given, returning that operation's results
 * unchanged. The methods cover a card session from start to end: initCard opens the connection
 * with a callback, cardConnected starts a session from a MAC, key, key type and AID, transmitApdu
 * sends commands in a mode, and closeChannelAndSession and closeCard take it down.
 */
package cn.com.melrevik.manager;

import android.content.Context;

import cn.com.melrevik.callback.BLEServiceCallBack;
import cn.com.melrevik.card.SimCardOperation;

/**
 * The card manager DxUProtect drives: one shared instance over SimCardOperation.
 */
public class SwpSimCardManager {

    private static SwpSimCardManager swpSimCardManager = null;

    private final SimCardOperation simOperation;

    private SwpSimCardManager(Context context) {
        simOperation = SimCardOperation.getSimOperation(context);
    }

    /**
     * Only the first call's Context reaches SimCardOperation.getSimOperation; once the instance
     * exists, later Contexts are ignored.
     */
    public static SwpSimCardManager getSwpSimCardManager(Context context) {
        if (swpSimCardManager == null) {
            swpSimCardManager = new SwpSimCardManager(context);
        }
        return swpSimCardManager;
    }

    public SimCardOperation getSimOperation() {
        return simOperation;
    }

    public boolean initCard(BLEServiceCallBack callBack) {
        return simOperation.openConnection(callBack);
    }

    public String enumDev() throws Exception {
        return simOperation.enumDev();
    }

    public int UpdateInitKey(String strNewKey) {
        return simOperation.BLEUpdateInitKey(strNewKey);
    }

    public int cardConnected(String strMAC, String strKey, int nKeyType, String strAID) {
        return simOperation.serviceConnected(strMAC, strKey, nKeyType, strAID);
    }

    public String getProcessKey() {
        return simOperation.getProcessKey();
    }

    public String transmitApdu(String apdu, int mode) {
        return simOperation.sendApdu(apdu, mode);
    }

    public boolean closeChannelAndSession() {
        return simOperation.serviceDisconnected();
    }

    public void closeCard() {
        simOperation.closeService();
    }
}
