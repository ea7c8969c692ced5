/*
 * Exposes a secure element, reached through a SwpSimCardManager, as key, PIN, certificate, token
 * and data-store operations. Most of them build a hex command string, send it with transmitApdu
 * and turn the last four response characters, the status word, into an int code, a four-digit hex
 * code string, a byte array or JSON. initCard has to run before any card method, because it
 * creates the cardManager those methods use. ConnectDev then opens a link and caches its MAC, key
 * and key type in static fields that DisConnectDev, CloseApplication, CloseContainer and
 * CloseSEService reset. Several methods chain others: CreateApplication opens the new application,
 * creates its key file and writes the PIN; ImportEncryptKeyPair imports a wrapped session key
 * before the key parts; the data-store methods go through OperateData and read flags back with
 * GetAppInfo. The token and OTP methods stamp each command with a 30-second time step taken from
 * GetTime.
 */
package cn.com.melrevik.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.com.melrevik.base.Const;
import cn.com.melrevik.bluetooth.sdk.OnAddDevListener;
import cn.com.melrevik.callback.BLEServiceCallBack;
import cn.com.melrevik.common.CommonMethods;
import cn.com.melrevik.common.Converts;
import cn.com.melrevik.common.LogUtil;
import cn.com.melrevik.common.SecurityUtil;

import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements BLEServiceCallBack so that initCard can hand this object to cardManager.initCard; the
 * callback only logs the reported service state.
 */
public class DxUProtect implements BLEServiceCallBack {
    /** class Tag */
    private static final String TAG = "dxUProtect";

    /** application id */
    private static String AID;
    /** success tag */
    private static final String SUCCESS_FLAG = "9000";
    /** default APDU transfer mode */
    private static final int defaultAPDUMode = Const.BLE_LINK_MODE_PLAIN;

    /** connect flag */
    private static boolean bConnectFlag = false;
    /** connected mac value */
    private static String mStrMAC = "";
    /** connected key value */
    private static String mStrKey = "";
    /** connected key buffer type */
    private static int  mnKeyType = 0;
    /**
     * Assigned only in initCard, so it is null before that call, and any card method invoked
     * earlier throws NullPointerException at its first cardManager access.
     */
    private SwpSimCardManager cardManager;

    /**
     * Request code passed to requestPermissions; Android delivers the user's answer to the
     * activity's onRequestPermissionsResult, and nothing here reads it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    /**
     * Used only to fetch the SwpSimCardManager in initCard.
     */
    private Context context;

    public DxUProtect(Context context, String AID) {
        this.context = context;
        // AID is static, so each construction replaces the application id that every instance
        // passes to cardConnected in ConnectDev.
        DxUProtect.AID = AID;
    }

    /**
     * Requests location permission when needed, wires the device-add listener into the manager's
     * SIM operation object and starts the card service, returning the manager's own result.
     */
    public boolean initCard(Activity pActivity, OnAddDevListener callBack){
        // The check runs only on API 23 (M) and later, where runtime permissions exist; earlier
        // versions grant the permission at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions does not block, so the card set-up below starts while the dialog
            // may still be open, whatever the user then answers.
            pActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_COARSE_LOCATION);
        }

        cardManager = SwpSimCardManager.getSwpSimCardManager(context);
        // The listener is registered on the SIM operation object before cardManager.initCard runs.
        cardManager.getSimOperation().setOnAddDevListener(callBack);
        // Passing this registers bleServiceCallBack for service state reports; the manager's
        // boolean is returned unchanged.
        return cardManager.initCard(this);
    }

    public SwpSimCardManager getCardManager() {
        return cardManager;
    }

    /**
     * @notes Get devices enumerate
     * @return json string data of all devices
     */
    public String EnumDev() throws Exception {
        // Delegates; the layout of the device list comes from SwpSimCardManager.enumDev.
        return cardManager.enumDev();
    }

    public int UpdateInitKey(String strNewKey) throws Exception {
        // Delegates and returns the manager's code unchanged.
        return cardManager.UpdateInitKey(strNewKey);
    }

    /**
     * @param strMAC buffer of device mac value
     * @notes Connect device
     */
    public int  ConnectDev(String strMAC, String strKey, int nKeyType) throws Exception {

        int nRetValue = 0;

        // A reuse needs the flag plus the same MAC, key and key type. TextUtils.equals also counts
        // two nulls as equal, so repeated calls with null values take the reuse path as well.
        if (bConnectFlag && (TextUtils.equals(mStrMAC, strMAC) && TextUtils.equals(mStrKey, strKey) && (mnKeyType == nKeyType)))
        {
            // Device has been connected
            Logger.d("====== Device has been connected ======");
            // Returns the same 0 a fresh connection gives, without sending anything to the device.
            return 0;
        }
        else
        {
            // Connect device
            nRetValue = cardManager.cardConnected(strMAC, strKey, nKeyType, AID);

            // State is recorded only on a zero result. A failed connect may have closed the
            // socket the previous connection used, so it leaves no connection flagged.
            bConnectFlag = false;
            // Any nonzero code leaves the previous MAC, key and key type in the fields, but with
            // the flag cleared they are never compared for reuse.
            if (nRetValue == 0) {
                bConnectFlag = true;
                mStrMAC =  strMAC;
                mStrKey =  strKey;
                mnKeyType =  nKeyType ;
            }

            return nRetValue;

        }
    }

    /**
     * @return process key string value
     */
    public String GetProcessKey() throws Exception {
        return cardManager.getProcessKey();
    }

    /**
     * @param strAPDUCommand APDU command
     * @notes Operate APDU of servers
     * @return DUP Interface apdu response
     */
    public String APDUCommandTest(String strAPDUCommand) throws Exception {

        // Sends a caller-built hex command in the default plain link mode and returns the response
        // unparsed; the other methods here read such a response as data followed by a
        // four-character status word.
        String strRetValue = cardManager.transmitApdu(strAPDUCommand, defaultAPDUMode);
        return strRetValue;
    }
    /**
     * Same as APDUCommandTest, but the link mode is chosen by the caller instead of
     * defaultAPDUMode.
     */
    public String APDUCommandSecretTest(String strAPDUCommand, int nMode) throws Exception {

        String strRetValue = cardManager.transmitApdu(strAPDUCommand, nMode);
        return strRetValue;
    }
    /**
     * @notes close connect
     */
    public void DisConnectDev() throws Exception {

        // Only a flagged connection is closed. The cached MAC, key and key type are cleared with
        // it, so the next ConnectDev cannot take the reuse path.
        if (bConnectFlag)
        {
            // The fields are reset only after closeChannelAndSession returns; if it throws, the
            // flag stays set.
            cardManager.closeChannelAndSession();
            bConnectFlag = false;
            mStrKey =  "";
            mStrMAC =  "";
            mnKeyType = 0;
        }
        else
            Logger.d("Device has been closed.");
        LogUtil.d(TAG, "----------DisConnectDev---------");
    }

    /**
     * @notes close service
     */
    public void CloseSEService() throws Exception {
        // Only the flag is cleared here and the cached MAC, key and key type stay. ConnectDev
        // checks the flag first, so they do not cause a reuse.
        cardManager.closeCard();
        bConnectFlag = false;
        LogUtil.e(TAG, "SEService is shutdown");
    }


    /**
     * @notes get device information
     * @return json data
     */
    public String GetDevInfo() throws Exception{

        // Builds one JSON object from three commands. GetAppInfo(0) gives version, manufacturer,
        // issuer, hardware version and algorithm flag, GetICCID the serial number, and
        // GetSpaceInfo total and free space. Fields are cut at fixed character offsets before any
        // status check, so a response shorter than the offsets read ends in
        // StringIndexOutOfBoundsException.
        int version = -1;
        String manufacturer = "";
        String issuer = "";
        String label = "";
        String serialNumber = "";
        int hWVersion = -1;
        String algFlag = "";
        String totalSpace = "";
        String freeSpace = "";
        JSONObject jsonObject = new JSONObject();
        //getAppInfo、getICCID、getSpaceInfo
        String appInfoStr = GetAppInfo(0, (byte)0);
        // Offsets count hex characters, two per byte. Chars 2–5 are bytes 1–2 (version), 10–11 are
        // byte 5 (algorithm flag), and 12–13, 14–15 and 16–17 are bytes 6, 7 and 8. The string
        // fields keep their hex text, while version and hardware version go through hexToInt.
        version = CommonMethods.hexToInt(appInfoStr.substring(2, 6));
        manufacturer = appInfoStr.substring(12, 14);
        issuer = appInfoStr.substring(14, 16);
        hWVersion = CommonMethods.hexToInt(appInfoStr.substring(16, 18));
        algFlag = appInfoStr.substring(10, 12);
        jsonObject.put("Version", version);
        jsonObject.put("Manufacturer", manufacturer);
        jsonObject.put("Issuer", issuer);
        jsonObject.put("HWVersion", hWVersion);
        jsonObject.put("AlgFlag", algFlag);

        // GetICCID already drops the status word, so the first 20 characters are the first 10
        // bytes of its data.
        String iccidStr = GetICCID();
        serialNumber = iccidStr.substring(0, 20);
        jsonObject.put("SerialNumber", serialNumber);
        jsonObject.put("Label", label);

        // GetSpaceInfo returns its response with the status word. Bytes 0–1 become TotalSpace and
        // bytes 2–3 FreeSpace, both kept as four hex characters rather than numbers.
        String spaceInfoStr = GetSpaceInfo();
        totalSpace = spaceInfoStr.substring(0, 4);
        freeSpace = spaceInfoStr.substring(4, 8);
        jsonObject.put("TotalSpace", totalSpace);
        jsonObject.put("FreeSpace", freeSpace);

        // The status checks only decide whether success is logged; the JSON is returned whatever
        // the three status words were.
        if (appInfoStr.endsWith(SUCCESS_FLAG) &&
                iccidStr.endsWith(SUCCESS_FLAG) &&
                spaceInfoStr.endsWith(SUCCESS_FLAG))
        {
            LogUtil.e(TAG, "GetDevInfo Success!");
            LogUtil.e(TAG, "GetDevInfo is : " + jsonObject);
        }

        return jsonObject.toString();
    }
    /**
     * @notes get device information for CTPass
     * @return json data
     */
    public String GetCTPassInfo() throws Exception{

        // Reads the same application-info response as GetDevInfo. It reports byte 0 as Result and
        // bytes 3–4 as SycFlag, along with version and algorithm flag, and adds only the
        // free-space half of GetSpaceInfo.
        String result = "";
        int version = -1;
        String spaceInfo = "";
        String sycFlag = "";
        String algFlag = "";
        JSONObject jsonObject = new JSONObject();
        //getAppInfo、getSpaceInfo
        String appInfoStr = GetAppInfo(0, (byte)0);
        result =  appInfoStr.substring(0, 2);
        version = CommonMethods.hexToInt(appInfoStr.substring(2, 6));
        sycFlag = appInfoStr.substring(6, 10);
        algFlag = appInfoStr.substring(10, 12);
        jsonObject.put("Result", result);
        jsonObject.put("Version", version);
        jsonObject.put("SycFlag", sycFlag);
        jsonObject.put("AlgFlag", algFlag);

        String spaceInfoStr = GetSpaceInfo();
        // Characters 4–7 are the same bytes GetDevInfo reports as FreeSpace.
        spaceInfo = spaceInfoStr.substring(4, 8);
        jsonObject.put("SpaceInfo", spaceInfo);

        if (appInfoStr.endsWith(SUCCESS_FLAG) &&
               spaceInfoStr.endsWith(SUCCESS_FLAG))
        {
            LogUtil.e(TAG, "GetCTPassInfo Success!");
            LogUtil.e(TAG, "CTPassInfo is : " + jsonObject);
        }

        return jsonObject.toString();
    }

    /**
     * @notes get ICCID
     * @return response data without status word
     */

    public String GetICCID() throws Exception{
        // Sends a fixed command with no data and returns the response minus its last four
        // characters, whether or not those were 9000. A response that is only a status word yields
        // the empty string, and one under four characters makes substring throw.
        String iccid = "";
        String apdu = "00bb000000";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetICCID apduResponseStr IS : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            iccid = apduResponseStr.substring(0, iccid.length() + 20);
            LogUtil.e(TAG, "GetICCID Success!");
        }
        int len = apduResponseStr.length();
        String ret = apduResponseStr.substring(0, len - 4);
        return ret;
    }

    /**
     * @notes device authentication
     */
    public int DevAuth(byte[] authData, int AlgFlag) throws Exception{
        // P1 is AlgFlag written as two decimal digits by %02d, not hex, so 1 becomes "01" and 12
        // becomes "12". AlgFlag 3 is the one exception and maps to "00", the same rule UnblockPIN
        // uses.
        int value = -1;
        String P1Type = String.format("%02d",AlgFlag);
        if(AlgFlag == 3){
            P1Type = "00";
        }
        // The header ends in a fixed length field rather than one computed from authData, as most
        // commands here do; the data is authData in hex.
        String apdu = "0082" + P1Type + "0010" + CommonMethods.bytesToHex(authData);
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "DevAuth apduResponseStr is : " + apduResponseStr);
        // Only the last four characters, the status word, decide the result; any data before them
        // is ignored.
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }

    /**
     * @notes verify PIN
     */
    public int VerifyPIN(int PINID, String PIN) throws Exception{
        // PIN is hex text whose byte count is len/2, so the six-character PIN "112233" gives a
        // length byte for 3. PINID goes in P2 as one byte.
        int value = -1;
        int len = PIN.length();
        String apdu = "002000" + CommonMethods.Int2HexStr(PINID, 2) + CommonMethods.Int2HexStr(len/2, 2) + PIN;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "VerifyPIN apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }

    /**
     * @notes get PIN information
     * @return json data, or error code string
     */
    public String GetPINInfo(int PINID) throws Exception{
        // On 9000 returns JSON built from the first three response bytes; otherwise returns the
        // mapped error as a four-digit hex string, so callers tell the two apart by the JSON
        // shape.
        String apdu = "801400" + CommonMethods.Int2HexStr(PINID, 2) + "00";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetPINInfo apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)) {
            int maxRetryCount = -1;
            int remainRetryCount = -1;
            String isDefaultPinStr = "";
            boolean isDefaultPin = false;
            // For a response "050301" followed by 9000, MaxRetryCount is 5, RemainRetryCount is 3
            // and isDefaultPin is true.
            maxRetryCount = CommonMethods.hexToInt(apduResponseStr.substring(0, 2));
            remainRetryCount = CommonMethods.hexToInt(apduResponseStr.substring(2, 4));
            isDefaultPinStr = apduResponseStr.substring(4, 6);
            // Only "01" sets true; "02" and any other byte leave false.
            if (isDefaultPinStr.equals("01")) {
                isDefaultPin = true;
            } else if (isDefaultPinStr.equals("02")) {
                isDefaultPin = false;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MaxRetryCount", maxRetryCount);
            jsonObject.put("RemainRetryCount", remainRetryCount);
            jsonObject.put("isDefaultPin", isDefaultPin);
            LogUtil.e(TAG, "GetPINInfo Success!");
            LogUtil.e(TAG, "PINInfo is : " + jsonObject);

            return jsonObject.toString();
        }

        int value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        String str = CommonMethods.Int2HexStr(value, 4);
        return str;
    }

    /**
     * @notes change PIN
     */
    public int ChangePIN(int PINID, String oldPIN, String newPIN) throws Exception{
        int value = -1;
        // The old and new PIN are joined by an FF byte. For old "1234" and new "5678" the data is
        // "1234FF5678", 10 characters, so the length byte counts 5. PINID goes in P1.
        String data = oldPIN + "FF" + newPIN;
        int len = data.length();
        String apdu = "805c" + CommonMethods.Int2HexStr(PINID, 2) + "00" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "ChangePIN apduResponseStr is : " + apduResponseStr);

        // The status is mapped by PINID: 0 through commonResConvert, and 1 through
        // tokenResConvert, the path UpdatePC takes. Any other PINID returns -1 even though the
        // command was sent.
        if (PINID == 0) {
            value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        } else if (PINID == 1) {
            value = CommonMethods.tokenResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        }

        return value;
    }
    /**
     * @notes unblock PIN
     */
    public int UnblockPIN(int PINID, String NewUserPIN, int AlgFlag, String MAC) throws Exception{
        int value = -1;

        // MAC is appended after the new PIN as hex text, normally the value getMAC produced for
        // the same PIN. P1 follows DevAuth's AlgFlag rule and PINID goes in P2.
        String data = NewUserPIN + MAC;
        int len = data.length();
        String P1Type = String.format("%02d",AlgFlag);
        if(AlgFlag == 3){
            P1Type = "00";
        }
        String apdu = "845e" + P1Type + CommonMethods.Int2HexStr(PINID, 2) + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "UnblockPIN apduResponseStr is : " + apduResponseStr);

        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));

        return value;
    }
    /**
     * @notes compute the MAC for PIN unblocking
     * @return MAC value
     */
    public String getMAC(String PINUnblockKey, String NewUserPIN) throws Exception{
        // GetRand(8) yields 8 hex characters (4 bytes), which are padded with eight zeros into a
        // 16-character ICV for SecurityUtil.generateMAC.
        String rand = GetRand(8);
        String icv = rand +"00000000";
        int lenPIN = NewUserPIN.length();
        // The MAC input is a command header plus the PIN, and its length byte adds 4 to the PIN's
        // byte count, so a six-character PIN gives 3 + 4 = 7. This header equals what UnblockPIN
        // sends only for P1 "00" (AlgFlag 0 or 3), PINID 2 and a 4-byte MAC.
        String data = "845e0002" + CommonMethods.Int2HexStr(lenPIN/2 + 4, 2) + NewUserPIN;
        String MAC = SecurityUtil.generateMAC(PINUnblockKey, data, icv, 2, 1);
        LogUtil.e(TAG, "getMAC Success!");

        return MAC;
    }
    /**
     * @notes enumeration the application in debices
     *@return application id value
     */
    public List<String> EnumApplication() throws Exception {

        // Returns one of three shapes: the application ids as raw hex entries on 9000, a list
        // holding one empty string when the status is 6A83 in either letter case, and null for any
        // other status. Callers have to handle all three.
        List<String>  list = new ArrayList<String>();
        String apdu = "80b8000000";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "EnumApplication apduResponseStr is " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "EnumApplication Success!");
            list = parseApduResStr(apduResponseStr, false);
        }
        else if(apduResponseStr.endsWith("6a83") || apduResponseStr.endsWith("6A83")){
            LogUtil.e(TAG, "No Application exists!");
            list.add("");
        }else {
            LogUtil.e(TAG, "EnumApplication Failes!");
            list = null;
        }

        LogUtil.e(TAG, "Application is : " + String.valueOf(list));
        return list;
    }

    /**
     * @notes enumeration the ADF FIDs in devices
     *@return FID values
     */
    public List<String> EnumAdfFID() throws Exception {
        // Returns null on any status but 9000, which makes getAdfFID fail with
        // NullPointerException at list.contains.
        List<String> list = new ArrayList<String>();
        String apdu = "80b8010000";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);

        String FID = "";
        if(!apduResponseStr.endsWith(SUCCESS_FLAG)){
            return null;
        }
        else {
            // FIDs are 4 hex chars (2 bytes) up to the status word, upper case as getAdfFID
            // writes them.
            for(int i = 0; i < apduResponseStr.length() - 4; i = i + 4){
                // For "3F013F02" followed by 9000 the loop stops at index 8 and yields ["3F01",
                // "3F02"].
                FID = apduResponseStr.substring(i, i + 4).toUpperCase();
                list.add(FID);
            }
        }
        return list;
    }

    /**
     * @notes get a free ADF FID
     *@return "3F"+number
     */
    public String getAdfFID()  throws Exception {

        // Probes candidates until one is missing from the enumerated list. With ["3F01"], the
        // first pass builds "3F" + Int2HexStr(1, 2), which is 3F01 again; the next pass builds
        // 3F02, and 3F02 is returned.
        String FID = "3F01";
        List<String> list = EnumAdfFID();

        int i = 1;
        while(list.contains(FID)){
            FID = "3F" + CommonMethods.Int2HexStr(i, 2);
            i++;
        }
        return FID;
    }

    /**
     * @param UKeyAid application id
     * @notes create Application
     */
    public int CreateApplication(String UKeyAid, String UserPIN, int UserPinRetryCount) throws Exception {
        // Only the first four hex characters (two bytes) of the id are used.
        int value = -1;
        if(UKeyAid.length() > 4){
            UKeyAid = UKeyAid.substring(0,4);
        }

        // With id "A001" the data is "A001" + "000F000A" + "01" + "00" + "4F" + a length byte for
        // 2 + "A001" + "5001030F". That is 32 characters, so the command's length byte counts 16.
        String data = UKeyAid + "000F000A" + "01" + "00" + "4F" + CommonMethods.Int2HexStr(UKeyAid.length()/2, 2) + UKeyAid + "5001030F";
        String apdu = "80e00001" + CommonMethods.Int2HexStr(data.length()/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);

        LogUtil.e(TAG, "CreateApplication apduResponseStr is : " + apduResponseStr);

        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        // A creation failure returns before anything is opened; the steps below run only after the
        // application exists.
        if(value != 0){
            LogUtil.e(TAG, "CreateApplication Failed!");
            return value;
        }



        //打开应用
        value = OpenApplication(UKeyAid);
        // Each step runs only if the previous one returned 0, and the first nonzero code is
        // returned. A failure after creation leaves the new application on the card.
        if(value == 0){
            value = WriteEF();
            if(value == 0){
                int resWritePIN = WritePIN(UserPIN, UserPinRetryCount);
                if(resWritePIN == 0){
                    LogUtil.e(TAG, "CreateApplication Success!");
                    value = resWritePIN;
                }else{
                    LogUtil.e(TAG, "Write UserPIN Failed!");
                    value = resWritePIN;
                }
            }else{
                LogUtil.e(TAG, "Write KeyEF Failed!");
            }
        }else{
            LogUtil.e(TAG, "OpenApplication Failed!");
        }


        return value;
    }
    /**
     * @notes create the key EF
     */

    public int WriteEF() throws Exception {
        int value = -1;
        // Takes no input; the whole command is fixed.
        String apdu = "80E0000603EF0012";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "writeEF apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));

        return value;
    }
    /**
     * @notes write the user PIN
     */

    public int WritePIN(String UserPIN, int UserPinRetryCount) throws Exception {
        int value = -1;
        // Data is "04000000", the retry count as one byte, "00" and the PIN. Retry count 5 with
        // PIN "123456" gives 18 characters and a length byte of 9.
        String data = "04000000" + CommonMethods.Int2HexStr(UserPinRetryCount, 2) + "00" + UserPIN;
        int len = data.length();
        String apdu = "80d40000" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "writePIN apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }

    /**
     * @notes write the PIN unblock key
     */

     public int WritePINUnblockKey(String PINUnblockKey) throws Exception {
         int value = -1;
         // Builds its data like WritePIN, with a different prefix and no retry byte;
         // CreateApplication does not call it.
         String data = "050000000000" + PINUnblockKey;
         int len = data.length();
         String apdu = "80D40000" + CommonMethods.Int2HexStr(len/2, 2) + data;
         String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
         LogUtil.e(TAG, "WritePINUnblockKey apduResponseStr is : " + apduResponseStr);
         // Unlike WritePIN, the status is not mapped: 9000 gives 0 and any other status gives 1.
         if(apduResponseStr.endsWith(SUCCESS_FLAG)){
             LogUtil.e(TAG, "WritePINUnblockKey Succcess!");
             value = 0;
         }else {
             value = 1;
         }
         return value;
     }

    /**
     * @param UKeyAid application id
     * @notes delete application
     */
    public int DeleteApplication(int IndexFlag, String UKeyAid) throws Exception {
        // IndexFlag 0 deletes the named application, sending the length byte and the truncated id.
        // IndexFlag 1 sends the fixed header alone with no data. For any other IndexFlag apdu
        // stays empty, and that empty string is sent.
        int value = -1;
        if(UKeyAid.length() > 4){
            UKeyAid = UKeyAid.substring(0,4);
        }

        int len = UKeyAid.length();

        String apdu = "";
        if(IndexFlag == 0) {
            apdu = "800e0000" + CommonMethods.Int2HexStr(len / 2, 2) + UKeyAid;
        }
        else if (IndexFlag == 1){
            apdu = "800e0100";
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "DeleteApplication apduResponseStr is : " + apduResponseStr);
            value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));

        return value;
    }
    /**
     * @param UKeyID
     * @notes open application
     */
    public int OpenApplication(String UKeyID) throws Exception {
        // Selects the application by its first two bytes; "A0010203" is cut to "A001" with a
        // length byte of 2.
        int value = -1;
        if(UKeyID.length() > 4){
            UKeyID = UKeyID.substring(0,4);
        }
        int len  = UKeyID.length();
        String apdu =  "00a40000" + CommonMethods.Int2HexStr(len/2, 2) + UKeyID;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "OpenApplication apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));

        return value;
    }
    /**
     * @notes close application
     */

    public void CloseApplication() throws Exception{
        // Closes the whole channel and session, the same as CloseContainer, whether or not a
        // connection is flagged. The cached MAC, key and key type are left, but the cleared flag
        // stops ConnectDev reusing them.
        cardManager.closeChannelAndSession();
        bConnectFlag = false;
        LogUtil.e(TAG, "--------CloseApplication-------");
    }
    /**
     * @notes get FID of builded container
     * @return fid
     */

    public String GetConFID() throws Exception{
        // Starts from 0010 and then probes 0001, 0002 and so on. With existing FIDs ["0010"] the
        // first probe, 0001, is free and returned; with ["0010", "0001"] the second probe, 0002,
        // is returned. EnumConFID returns null on failure, and the for loop then throws
        // NullPointerException.
        String FID = "0010";
        List<String> list = EnumConFID();
        // The records are FID then flag; the FID is their first 4 chars.
        List<String> FIDs = new ArrayList<String>();
        for (String FIDFlag : list) {
            FIDs.add(FIDFlag.substring(0, 4).toUpperCase());
        }

        int i = 1;
        while(FIDs.contains(FID)){
            FID = CommonMethods.Int2HexStr(i, 4);
            i++;
        }
        return FID;
    }

    /**
     * @notes enumeration all container
     * @return FID value
     */
    public List<String> EnumConFID() throws Exception{
        // Splits the data before the status word into six-character records with no leading
        // length; returns null on any status but 9000.
        List<String>  list = new ArrayList<String>();
        String apdu = "80b8010200";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);

        String FIDFlag = "";
        if(!apduResponseStr.endsWith(SUCCESS_FLAG)){
            return null;
        }
        else {
            // For "001001002000" followed by 9000 the records are ["001001", "002000"].
            for(int i = 0; i < apduResponseStr.length() - 4; i = i+6){
                FIDFlag = apduResponseStr.substring(i, i + 6);
                list.add(FIDFlag);
            }
        }
        return list;
    }

    /**
     *@param ContainerID container name
     *@param Space container's size
     *@param PinFlag whither pin protected
     *@notes create containter
     */
    public int CreateContainer(String ContainerID, String Space, int PinFlag) throws Exception{
        int value = -1;
        String apdu = "";
        // Returns 6 before any command when an input is empty, has an odd number of hex
        // characters, or PinFlag is outside 0 and 1. The check runs before truncation, so a
        // six-character id passes and is then cut to four.
        if(ContainerID.length() == 0 || Space.length() == 0 || ContainerID.length() % 2 != 0 || Space.length() % 2 != 0 || (PinFlag != 0 && PinFlag != 1)){
            LogUtil.e(TAG, "Input Data error.");
            return 6;
        }

        if(ContainerID.length() > 4  ){
            ContainerID = ContainerID.substring(0,4);
        }

        // Space follows the id with no length prefix, while the id is repeated with its own
        // length. Id "0010" and space "0400" give 24 characters, a length byte of 12.
        String data = ContainerID+ Space + "0f0f" + "0101" + "00" + CommonMethods.Int2HexStr(ContainerID.length()/2, 2) + ContainerID;
        int len =data.length();
        // The two headers differ only in the 80 bit of the last header byte: PinFlag 0 sends 87
        // and PinFlag 1 sends 07.
        if(PinFlag == 0) {
            apdu = "80e00087" + CommonMethods.Int2HexStr(len/2, 2) + data;
        } else if (PinFlag == 1) {
            apdu = "80e00007" + CommonMethods.Int2HexStr(len/2, 2) + data;
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "CreateContainer apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }

    /**
     * @notes delete container
     */
    public int DeleteContainer(String ContainerID, int PinFlag) throws Exception {
        int value = -1;
        String apdu = "";
        // Same input rules as CreateContainer, also applied before truncation.
        if(ContainerID.length() == 0 || ContainerID.length() % 2 != 0 || (PinFlag != 0 && PinFlag != 1)){
            LogUtil.e(TAG, "Input Data error.");
            return 6;
        }

        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0,4);
        }
        int len = ContainerID.length();
        // PinFlag 0 puts 80 in P1; PinFlag 1 puts 00.
        if(PinFlag == 0){
            apdu = "800e8001" + CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        }else{
            apdu = "800e0001" + CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "DeleteContainer apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }

    /**
     * @param ContainerID
     * @notes open container
     */
    public int OpenContainer(String ContainerID) throws Exception{
        // Performs no input checks, so an empty id sends a zero length byte.
        int value = -1;
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0,4);
        }

        int len = ContainerID.length();
        String apdu = "00a40300" + CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "OpenContainer apduResponseStr is : " + apduResponseStr);
        value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        return value;
    }
    /**
     * @notes close container
     */
    public void CloseContainer() throws Exception{
        // Same effect as CloseApplication: the whole channel is closed and the flag cleared.
        cardManager.closeChannelAndSession();
        bConnectFlag = false;
        LogUtil.e(TAG, "---------CloseContainer---------");
    }

    /**
     * @param SignFlag code signature
     * @param CertDer certificate DER
     * @param PinFlag whither pin protected
     * @notes import certificate
     */
    public int ImportCertificate(boolean SignFlag, byte[] CertDer, int PinFlag) throws Exception{
        int value = -1;
        // PinFlag outside 0 and 1 returns 6, so one of the headers below is always chosen.
        if(CertDer == null || (PinFlag != 0 && PinFlag != 1)){
            LogUtil.e(TAG, "Input Data error");
            return 6;
        }
        String apduResponseStr = "";
        String apdu = "";
        String data = CommonMethods.bytesToHex(CertDer);
        int len = data.length();
        // data is hex, so 510 characters make one full chunk of 255 bytes, and n counts the full
        // chunks.
        int n = len / 510;
        // Up to 255 bytes go in one command with a real length byte. The instruction byte depends
        // on SignFlag (F6 or 06 when true, F7 or 07 when false) and PinFlag (the F forms for 0).
        if(len <= 510){
            if(SignFlag) {
                if (PinFlag == 0) {
                    apdu = "80F60000" + CommonMethods.Int2HexStr(len/2, 2) + data;
                } else if (PinFlag == 1) {
                    apdu = "80060000" + CommonMethods.Int2HexStr(len/2, 2) + data;
                }
            } else {
                if (PinFlag == 0) {
                    apdu = "80F70000" + CommonMethods.Int2HexStr(len/2, 2) + data;
                } else if (PinFlag == 1) {
                    apdu = "80070000" + CommonMethods.Int2HexStr(len/2, 2) + data;
                }
            }
            apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
            LogUtil.e(TAG, "ImportCertificate apduResponseStr is : " + apduResponseStr);
            value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        }else{
            // A chunk the card refuses ends the import with its status.
            for(int i = 0;i < n; i++){
                // Each full chunk carries its byte offset as a four-hex-digit P1-P2 and FF as its
                // length, so chunks start at offsets 0, 255, 510 and so on.
                if(SignFlag) {
                    if (PinFlag == 0) {
                        apdu = "80F6" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF" + data.substring(i*510, (i + 1)*510);
                    } else if (PinFlag == 1) {
                        apdu = "8006" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF" + data.substring(i*510, (i + 1)*510);
                    }
                } else {
                    if (PinFlag == 0) {
                        apdu = "80F7" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF" + data.substring(i*510, (i + 1)*510);
                    } else if (PinFlag == 1) {
                        apdu = "8007" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF" + data.substring(i*510, (i + 1)*510);
                    }
                }
                apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
                LogUtil.e(TAG, "ImportCertificate apduResponseStr is : " + apduResponseStr);
                value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
                if(value != 0){
                    return value;
                }
            }

            // The tail carries what remains after n chunks. A 600-byte certificate has len 1200
            // and n 2: chunks at offsets 0 and 255, then a 90-byte tail at offset 510. A size that
            // is an exact multiple of 255 bytes sends a final command with length 0 and no data.
            if(SignFlag) {
                if (PinFlag == 0) {
                    apdu = "80F6" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2) + data.substring( n*510);
                } else if (PinFlag == 1) {
                    apdu = "8006" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2) + data.substring( n*510);
                }
            } else {
                if (PinFlag == 0) {
                    apdu = "80F7" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2) + data.substring( n*510);
                } else if (PinFlag == 1) {
                    apdu = "8007" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2) + data.substring( n*510);
                }
            }
            apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
            LogUtil.e(TAG, "ImportCertificate apduResponseStr is : " + apduResponseStr);
            value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        }
        return value;
    }

    /**
     * @param SignFlag code signature
     * @param PinFlag whither pin protected
     * @notes export certificate
     */
    public byte[] ExcportCertificate(boolean SignFlag, int PinFlag) throws Exception{
        // A bad PinFlag returns the bytes of the text "0006" from getBytes, whereas the other
        // error paths here pass a four-digit code through str2bytes.
        if(PinFlag != 0 && PinFlag != 1){
            return "0006".getBytes();
        }
        String apdu = "";
        String apduResponseStr = "";
        int value = -1;
        String resStr = "";
        byte[] certificate = null;
        String certificateStr = "";


        // The first command carries no offset or length; on 9000 its data is the certificate's
        // byte length.
        if(SignFlag) {
            if (PinFlag == 0) {
                apdu = "80F80000";
            } else {
                apdu = "80080000";
            }
        }else{
            if (PinFlag == 0) {
                apdu = "80F90000";
            } else {
                apdu = "80090000";
            }
        }
        apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            int lenStr = apduResponseStr.length();
            // All the data before the status word is read as one hex number and doubled into hex
            // characters. A 300-byte certificate gives len 600, n 1 and remainder 90.
            int len = 2 * CommonMethods.hexToInt(apduResponseStr.substring(0, lenStr - 4));
            int n = len / 510;
            int remainder = len % 510;
            // Reads n full 255-byte chunks at byte offsets 0, 255, 510 and so on, keeping the
            // first 510 characters of each response. Any failing read returns its mapped code as
            // bytes and drops what was already read.
            for(int i = 0; i < n ; i++){
                if(SignFlag) {
                    if (PinFlag == 0) {
                        apdu = "80F8" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF";
                    } else {
                        apdu = "8008" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF" ;
                    }
                }else{
                    if (PinFlag == 0) {
                        apdu = "80F9" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF";
                    } else {
                        apdu = "8009" + CommonMethods.Int2HexStr(i*510/2, 4) + "FF";
                    }
                }
                apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
                if(!apduResponseStr.endsWith(SUCCESS_FLAG)){
                    value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
                    resStr = CommonMethods.Int2HexStr(value, 4);
                    return CommonMethods.str2bytes(resStr);
                }
                LogUtil.e(TAG, "ExcportCertificate Success!");
                certificateStr += apduResponseStr.substring(0, 510);
            }
            // The last read asks for the remaining bytes at offset n times 255; in the 300-byte
            // case that is 45 bytes at offset 255. With no remainder, no further command is sent.
            if(remainder != 0){
                if(SignFlag) {
                    if (PinFlag == 0) {
                        apdu = "80F8" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n * 510)/2, 2);
                    } else {
                        apdu = "8008" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n * 510)/2, 2);
                    }
                    apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
                }else{
                    if (PinFlag == 0) {
                        apdu = "80F9" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2);
                    } else {
                        apdu = "8009" + CommonMethods.Int2HexStr(n * 510/2, 4) + CommonMethods.Int2HexStr((len - n*510)/2, 2);
                    }
                    apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
                }
                if(!apduResponseStr.endsWith(SUCCESS_FLAG)){
                    value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
                    resStr = CommonMethods.Int2HexStr(value, 4);
                    return CommonMethods.str2bytes(resStr);
                }
                LogUtil.e(TAG, "ExcportCertificate Success!");
                lenStr = apduResponseStr.length();
                certificateStr += apduResponseStr.substring(0, lenStr - 4);
            }
        }
        else{
            value = CommonMethods.commonResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
            resStr = CommonMethods.Int2HexStr(value, 4);
            return CommonMethods.str2bytes(resStr);
        }
        LogUtil.e(TAG, "certificateStr is : " + certificateStr);
        certificate = CommonMethods.str2bytes(certificateStr);
        return certificate;
    }

    /**
     *@param ContainerID container name
     *@param AlgFlag encrypt flag
     *@param PinFlag whether pin protected
     *@notes create signature key pair
     */
    public String GenSignKeyPair(String ContainerID, int AlgFlag, int PinFlag) throws Exception{
        // Truncation comes before the input check here, unlike CreateContainer, and a failed check
        // returns "0006" as text.
        String SignPubKey = "";
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }
        if(ContainerID.length() == 0 || ContainerID.length() % 2 != 0 || (PinFlag != 0 && PinFlag != 1)){
            return "0006";
        }
        int len = ContainerID.length();

        String apdu = "";
        String data = CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        // AlgFlag 0 uses instruction 40, and AlgFlag 1 and 2 use 42, with 2 also setting P1's low
        // bit; PinFlag 0 sets P1's 80 bit. The id's length byte directly follows the header. Any
        // other AlgFlag leaves apdu empty and sends the empty string.
        if(AlgFlag == 0){
            if(PinFlag == 0){
                apdu = "80408000" + data;
            }else{
                apdu = "80400000" + data;
            }
        }else if(AlgFlag == 1 ){
            if(PinFlag == 0){
                apdu = "80428000" + data;
            }else{
                apdu = "80420000" + data;
            }
        }
        else if(AlgFlag == 2){
            if(PinFlag == 0){
                apdu = "80428100" + data;
            }else{
                apdu = "80420100" + data;
            }
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GenSignKeyPair apduResponseStr is : " + apduResponseStr);
        // On 9000 the key is taken in one of three ways. AlgFlag 0 keeps the first 128 characters
        // (64 bytes). AlgFlag 1 keeps all data before the status word. AlgFlag 2 reads 255 and
        // then 10 more bytes through GetData, 265 bytes in all.
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            int lenStr = apduResponseStr.length();
            LogUtil.e(TAG, "GenSignKeyPair Success!");
            if(AlgFlag == 0){
                SignPubKey = apduResponseStr.substring(0, 128);
            }else if(AlgFlag == 1){
                lenStr = apduResponseStr.length();
                SignPubKey = apduResponseStr.substring(0, lenStr - 4);
            }
            else if(AlgFlag == 2){
                String SignPubKey1 = GetData(0, 255);
                String SignPubKey2 = GetData(255, 10);
                SignPubKey = SignPubKey1 + SignPubKey2;
            }
            LogUtil.e(TAG, "SignPubKey is : " + SignPubKey);
            // Skips c9 elements and stops at the first c3, whose value becomes the returned key.
            // Tags are compared as lowercase text, and any other tag moves the offset on by one
            // byte only. For AlgFlag 1, "c903010001c380" followed by 128 bytes skips the c9 value
            // and returns the 256-character c3 value.
            if(AlgFlag == 1 || AlgFlag == 2){
                // walk the TLV list until the modulus tag (c3) is found
                int offset = 0;
                while(true) {
                    String Tag = SignPubKey.substring(offset, offset + 2);
                    offset += 2;
                    if (AlgFlag == 1 && Tag.equals("c3")) {
                        String Len = SignPubKey.substring(offset, offset + 2);
                        offset += 2;
                        int iLen = Integer.parseInt(Len, 16);

                        SignPubKey = SignPubKey.substring(offset, offset + iLen * 2);
                        offset += iLen * 2;
                        break;
                    }else if (AlgFlag == 2 && Tag.equals("c3")) {
                        // For AlgFlag 2 the c3 length takes two bytes, so a length "0100" means
                        // 256 bytes, or 512 hex characters.
                        String Len = SignPubKey.substring(offset, offset + 4);
                        offset += 4;
                        int iLen = Integer.parseInt(Len, 16);

                        SignPubKey = SignPubKey.substring(offset, offset + iLen * 2);
                        offset += iLen * 2;
                        break;
                    }else if (Tag.equals("c9")) {
                        String Len = SignPubKey.substring(offset, offset + 2);
                        offset += 2;
                        int iLen = Integer.parseInt(Len, 16);

                        String Exponent = SignPubKey.substring(offset, offset + iLen * 2);
                        offset += iLen * 2;
                    }
                }
            }
            LogUtil.e(TAG, "SignPubKey is : " + SignPubKey);
            return SignPubKey;
        }
        else{
            LogUtil.e(TAG, "GenSignKeyPair Failed!");
            String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
            // When commonResConvert yields 0xff, the status goes through guomiResConvert instead.
            // The code comes back as four hex digits, the same shape as the "0006" input error.
            int value = CommonMethods.commonResConvert(resStr);
            if(value == 0xff){
                value = CommonMethods.guomiResConvert(resStr);
            }
            String str = CommonMethods.Int2HexStr(value, 4);
            return str;
        }
    }

    public String GetData(int lenDeviation, int len) throws Exception{
        // Reads len bytes starting at byte offset lenDeviation, with the offset in P1-P2 and the
        // count in the length byte; GetData(255, 10) asks for 10 bytes from offset 255. Returns
        // the data without its status word, or "" on any other status.
        String data = "";
        String apdu = "00CA" + CommonMethods.Int2HexStr(lenDeviation, 4) + CommonMethods.Int2HexStr(len, 2);
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetData apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetData Success!");
            int lenStr = apduResponseStr.length();
            data = apduResponseStr.substring(0, lenStr - 4);
        }
        return data;
    }

    /**
     *@param ContainerID container name
     *@param AlgFlag encrypt flag
     *@notes create encrypt key pair
     */
    public String GenEncryptKeyPair(String ContainerID, int AlgFlag) throws Exception{
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }
        int len = ContainerID.length();

        String data = CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        String apdu = "";
        // There is no PinFlag here. AlgFlag 0 appends a trailing 40 byte after the id, and any
        // AlgFlag other than 0–2 returns "" without sending a command.
        if(AlgFlag == 0) {
            apdu = "80400001" + data + "40";
        } else if (AlgFlag == 1) {
            apdu = "80420001" + data;
        } else if (AlgFlag == 2) {
            apdu = "80420101" + data;
        } else {
            return "";
        }
        String EncPubKey = "";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GenEncryptKeyPair apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GenEncryptKeyPair Success!");
            LogUtil.e(TAG, "GenSignKeyPair Success!");
            // For AlgFlag 0 and 1 the whole response is returned with its 9000. For AlgFlag 2 the
            // key is read with GetData and 9000 is appended, so all three success results end in
            // the status word. A failed command returns "".
            if(AlgFlag == 0){
                return apduResponseStr;
            }else if(AlgFlag == 1){
                return apduResponseStr;
            }
            else if(AlgFlag == 2) {
                String SignPubKey1 = GetData(0, 255);
                String SignPubKey2 = GetData(255, 10);
                EncPubKey = SignPubKey1 + SignPubKey2;
                EncPubKey = EncPubKey + SUCCESS_FLAG;
            }
            LogUtil.e(TAG, "SignPubKey is : " + EncPubKey);
        }
        else{
            LogUtil.e(TAG, "GenEncryptKeyPair Failed!");
        }
        return EncPubKey;
    }

    /**
     * Shifts the local calendar back by the zone and daylight offsets and formats it. It then
     * parses both that string and the epoch string with a SimpleDateFormat in the device's default
     * zone and returns the difference in seconds.
     */
    private long GetUtcTime() throws Exception{
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datestr1 = "1970-01-01 00:00:00";//自1970年1月1日至此的毫秒数据
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET); // 时区偏移量，+8:00时区偏移量为+28,800,000毫秒
        int dstOffset = cal.get(Calendar.DST_OFFSET); //夏令时偏移量为３,600,000毫秒
        cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset)); //从local时间中减掉时间偏移量，获得UTC时间
        String datestr = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", cal);
        LogUtil.e(TAG, "T1 is:  " + datestr + " T0 is: " + datestr1);
        long T1 = (df.parse(datestr).getTime() - df.parse(datestr1).getTime()) / 1000;//获取相差多少秒
        LogUtil.e(TAG, "T is:  " + T1);
        return T1;
    }

    private long GetTime() throws Exception{
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datestr1 = "1970-01-01 00:00:00";//自1970年1月1日至此的毫秒数据
        Date nowDate = new Date();

        // The clock and both strings are read in UTC, so the result is the seconds since 1970
        // plus eight hours (Beijing time) in any device time zone.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(nowDate);
        cal.add(Calendar.HOUR, 8);

        String datestr = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", cal);
        LogUtil.e(TAG, "T1 is:  " + datestr + " T0 is: " + datestr1);
        // A clock at epoch second 0 formats eight hours later and gives 28800, so the result is
        // the UTC epoch second count plus 28800.
        long T1 = (df.parse(datestr).getTime() - df.parse(datestr1).getTime()) / 1000;//获取相差多少秒
        LogUtil.e(TAG, "T is:  " + T1);
        return T1;
    }


    /**
     * @param AppID 8bytes
     * @param SeqID 8bytes
     * @param Random 4bytes
     * @return token string prefixed by "0000", or error code string
     * @notes generate token
     */
    public String GenToken(String AppID, String SeqID, String Random) throws Exception{
        // AppID and SeqID must be 16 hex characters (8 bytes) and Random 8 characters (4 bytes);
        // anything else returns "" before any command.
        if(AppID.length() != 16 || SeqID.length() != 16){
            LogUtil.e(TAG, "GenToken InputData Length Error! AppID: "+ AppID + " SeqID: " + SeqID);
            return "";
        }if(Random.length() != 8){
            LogUtil.e(TAG, "GenToken InputData Length Error! Random: "+ Random);
            return "";
        }
        long T1 = GetTime();
        int X = 30;
        // Integer division by 30 gives the 30-second time step; a GetTime of 28859 gives T 961,
        // since 28859 / 30 is 961.97.
        long T = T1 /X;

        String apdu = "";
        String data = "";
        // T is written as 16 hex characters (8 bytes), so the data is 16 + 16 + 8 + 16 = 56
        // characters and the length byte counts 28.
        data = AppID + SeqID + Random + CommonMethods.Long2HexStr(T, 16);
        int len = data.length();
        apdu = "801D0000" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
        // A commonResConvert result of 0xff is remapped with tokenResConvert. A nonzero remapped
        // code returns as four hex digits, while a zero falls through to the success branch.
        int value = CommonMethods.commonResConvert(resStr);
        if(value == 0xff) {
            value = CommonMethods.tokenResConvert(resStr);
            if(value != 0) {
                String str = CommonMethods.Int2HexStr(value, 4);
                return str;
            }
        }
        // On success the data before the status word goes through convertHexToString and gets
        // "0000" in front, so callers split the leading four characters off as the result code.
        if(value == 0){
            int lenStr = apduResponseStr.length();
            String res = apduResponseStr.substring(0, lenStr - 4);
            String str = "0000" + CommonMethods.convertHexToString(res);
            return str;
        }
        // Reached when commonResConvert gave a nonzero code other than 0xff; the raw
        // four-character status word is returned, not the mapped code.
        return resStr;
    }

    /**
     * @param AppID 8bytes
     * @param SeqID 8bytes
     * @param Random 4bytes
     * @param PC 2~4bytes
     * @return token string prefixed by "0000", or error code string
     * @notes generate token
     */
    public String GenTokenByPC(String AppID, String SeqID, String Random, String PC) throws Exception{

            if(AppID.length() != 16 || SeqID.length() != 16){
            LogUtil.e(TAG, "GenToken InputData Length Error! AppID: "+ AppID + " SeqID: " + SeqID);
            return "";
        }if(Random.length() != 8){
            LogUtil.e(TAG, "GenToken InputData Length Error! Random: "+ Random);
            return "";
        }if(PC.length() > 8 || PC.length() < 4){
            LogUtil.e(TAG, "GenToken InputData Length Error! PC: "+ PC);
            return "";
        }
        long T1 = GetTime();
        int X = 30;
        long T = T1 /X;

        String apdu = "";
        String data = "";
        data = AppID + SeqID + Random + CommonMethods.Long2HexStr(T, 16) + CommonMethods.Int2HexStr(PC.length()/2, 2) + PC;
        int len = data.length();
        apdu = "801D0100" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
        int value = CommonMethods.commonResConvert(resStr);
        if(value == 0xff) {
            value = CommonMethods.tokenResConvert(resStr);
            if(value != 0) {
                String str = CommonMethods.Int2HexStr(value, 4);
                return str;
            }
        }
        if(value == 0){
            int lenStr = apduResponseStr.length();
            String res = apduResponseStr.substring(0, lenStr - 4);
            String str = "0000" + CommonMethods.convertHexToString(res);
            return str;
        }
        return resStr;
    }

    /**
     * @param otplen 1byte
     * @param AppID 8bytes 
     * @return otp string prefixed by "0000", or error code string
     * @notes generate otp
     */
    public String GenOTP(String otplen, String AppID) throws Exception{
        // otplen must be one byte (2 hex characters) and AppID 8 bytes; either mismatch returns ""
        // before any command.
        if(otplen.length() != 2){
            LogUtil.e(TAG, "GenToken InputData Length Error! otplen: "+ otplen);
            return "";
        }
        if(AppID.length() != 16){
            LogUtil.e(TAG, "GenToken InputData Length Error! PC: "+ AppID);
            return "";
        }
        long T1 = GetTime();
        int X = 30;
        long T = T1 /X;

        String apdu = "";
        String data = "";
        // Data is otplen, AppID and the 8-byte time step: 2 + 16 + 16 = 34 characters, a length
        // byte of 17.
        data = otplen + AppID + CommonMethods.Long2HexStr(T, 16);
        int len = data.length();
        apdu = "801E0000" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
        int value = CommonMethods.commonResConvert(resStr);
        if(value == 0xff) {
            // Same decision order as GenToken, with otpResConvert as the second mapping.
            value = CommonMethods.otpResConvert(resStr);
            if (value != 0) {
                String str = CommonMethods.Int2HexStr(value, 4);
                return str;
            }
        }
        if(value == 0){
            int lenStr = apduResponseStr.length();
            String res = apduResponseStr.substring(0, lenStr - 4);
            String str = "0000" + CommonMethods.convertHexToString(res);
            return str;
        }
        return resStr;
    }

    /**
     *　@param otplen 1bytes
     * @param AppID 8bytes
     * @param PC 2~4bytes
     * @return otp string prefixed by "0000", or error code string
     * @notes generate otp
     */
    public String GenOTPByPC(String otplen, String AppID, String PC) throws Exception{
        if(otplen.length() != 2){
            LogUtil.e(TAG, "GenToken InputData Length Error! otplen: "+ otplen);
            return "";
        }
        if(AppID.length() != 16){
            LogUtil.e(TAG, "GenToken InputData Length Error! PC: "+ AppID);
            return "";
        }
        // Adds GenTokenByPC's PC length check. The PC goes after T with its own length byte, and
        // P1 is 01.
        if(PC.length() > 8 || PC.length() < 4){
            LogUtil.e(TAG, "GenToken InputData Length Error! PC: "+ PC);
            return "";
        }
        long T1 = GetTime();
        int X = 30;
        long T = T1 /X;

        String apdu = "";
        String data = "";
        data = otplen + AppID + CommonMethods.Long2HexStr(T, 16) + CommonMethods.Int2HexStr(PC.length()/2, 2) + PC;
        int len = data.length();
        apdu = "801E0100" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
        int value = CommonMethods.commonResConvert(resStr);
        if(value == 0xff){
            value = CommonMethods.otpResConvert(resStr);
            if(value != 0) {
                String str = CommonMethods.Int2HexStr(value, 4);
                return str;
            }
        }
        if(value == 0){
            int lenStr = apduResponseStr.length();
            String res = apduResponseStr.substring(0, lenStr - 4);
            String str = "0000" + CommonMethods.convertHexToString(res);
            return str;
        }
        return resStr;
    }

    /**
     *　@return 1 byte PC status
     * @notes query pc status
     */
    public String QueryPCStatus() throws Exception{
        // Returns the first byte of GetAppInfo(3) as two hex characters, with no status check.
        String appInfoStr = GetAppInfo(3, (byte)0);
        String Info = appInfoStr.substring(0, 2);
        return Info;
    }

    /**
     *　@param oldPIN oldPIN
     * @param newPIN newPIN
     * @return result code as hex string
     * @notes change PC
     */
    public String UpdatePC(String oldPIN, String newPIN) throws Exception{

        // PINID 1 makes ChangePIN map the status through tokenResConvert; the int result comes
        // back as four hex digits, so success reads "0000".
        int ires = ChangePIN(1, oldPIN, newPIN);
        String res = CommonMethods.Int2HexStr(ires, 4);
        return res;
    }

    /**
     *　@param ContainerID the import session key's container
     * @param Key the import session key
     * @param SignFlag the import session key's flag
     * @param AlgFlag1 the import session key's key use flag
     * @param AlgFlag2 the import session key's alg flag
     * @param PinFlag the import session key is pin protected
     * @return apdu response
     * @notes import session key
     */
    public String ImportSessionKeyForInternal(String ContainerID, String Key, boolean SignFlag, int AlgFlag1, int AlgFlag2, int PinFlag) throws Exception{

        // Returns "0006" for an empty or odd-length container id or key. Nothing else is
        // validated, and the id is not truncated here.
        int lenCon = ContainerID.length();
        int lenKey = Key.length();
        if(lenCon == 0 || lenKey == 0 || lenCon % 2 != 0 || lenKey % 2 != 0){
            return "0006";
        }
        int len = -1;
        String data = "";
        String apdu = "";
        // P1 starts as AlgFlag1 in two hex digits. For AlgFlag1 1–4, PinFlag 0 sets the 80 bit
        // (81–84) and PinFlag 1 keeps 01–04. Other combinations keep the plain value, so AlgFlag1
        // 5 gives "05" whatever PinFlag is.
        String P1 = CommonMethods.Int2HexStr(AlgFlag1, 2);
        if(AlgFlag1 == 1 && PinFlag == 0){
            P1 = "81";
        }
        if(AlgFlag1 == 2 && PinFlag == 0){
            P1 = "82";
        }
        if(AlgFlag1 == 3 && PinFlag == 0){
            P1 = "83";
        }
        if(AlgFlag1 == 4 && PinFlag == 0){
            P1 = "84";
        }
        if(AlgFlag1 == 1 && PinFlag == 1){
            P1 = "01";
        }
        if(AlgFlag1 == 2 && PinFlag == 1){
            P1 = "02";
        }
        if(AlgFlag1 == 3 && PinFlag == 1){
            P1 = "03";
        }
        if(AlgFlag1 == 4 && PinFlag == 1){
            P1 = "04";
        }
        // The signing form puts a C0 element carrying the container id in front of the key. P2
        // picks the form: b0 for AlgFlag2 0, 90 for 1, and a two-command F0/F8 sequence for 2. Any
        // other AlgFlag2 leaves apdu empty.
        if(SignFlag)
        {
            // Both elements are tag, length and value. With container "0010" the first is "C0" +
            // length 2 + "0010", and the key's byte count follows C18200.
            data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18200" + CommonMethods.Int2HexStr(lenKey/2, 2) + Key;
            len = data.length();
            if(AlgFlag2 == 0) {
                apdu = "804A" + P1 + "b0" + CommonMethods.Int2HexStr(len/2, 2) + data;
            } else if(AlgFlag2 == 1){
                apdu = "804A" + P1 + "90" + CommonMethods.Int2HexStr(len/2, 2) + data;
            } else if(AlgFlag2 == 2){
                // AlgFlag2 2 sends the first 256 key characters (128 bytes) with P2 F0, then
                // characters 256–511 with P2 F8. The key needs at least 512 characters, or
                // substring throws.
                String data0 = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C1820080" + Key.substring(0, 256);
                int len0 = data0.length();
                apdu = "804A" + P1 + "F0" + CommonMethods.Int2HexStr(len0/2, 2) + data0;
                String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
                // A failed first half returns its raw response at once, so the second half is not
                // sent.
                if(!apduResponseStr.endsWith(SUCCESS_FLAG)){
                    return apduResponseStr;
                }
                String data1 = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C1820080" + Key.substring(256, 512);
                int len1 = data1.length();
                apdu = "804A" + P1 + "F8" + CommonMethods.Int2HexStr(len1/2, 2) + data1;
            }
        } else{
            // The non-signing form sends only the key element, with P2 10.
            data = "C18200" + CommonMethods.Int2HexStr(lenKey/2, 2) + Key;
            len = data.length();
            apdu = "804A" + P1 + "10" + CommonMethods.Int2HexStr(len/2, 2) + data;
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "ImportSessionKey apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "ImportSessionKey Success!");
        }

        // The raw response with its status word is returned; ImportEncryptKeyPair reads the last
        // four characters itself.
        return apduResponseStr;
    }

    /**
     *　@param ContainerID the container which encrypt and decrypt
     * @param data plaintext
     * @return String value
     * @notes encrypt use sm4
     */
    public String GetEncryptSM4(String ContainerID, String data) throws Exception{

        String encryptSM4Data = "";
        int len = data.length();
        // The first command is fixed and is sent before the data command, whatever its own result.
        // The ciphertext is returned only when both responses end in 9000; otherwise the result is
        // "".
        String apduInit = "80FA01400100";
        String apduResponseInitStr = cardManager.transmitApdu(apduInit, defaultAPDUMode);
        String apduEncrypt = "80FA0000" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseEncryptStr = cardManager.transmitApdu(apduEncrypt, defaultAPDUMode);

        if(apduResponseInitStr.endsWith(SUCCESS_FLAG) && apduResponseEncryptStr.endsWith(SUCCESS_FLAG)){
            int lenStr = apduResponseEncryptStr.length();
            encryptSM4Data = apduResponseEncryptStr.substring(0, lenStr - 4);
            LogUtil.e(TAG, "encryptSM4Data is : " + encryptSM4Data);
        }

        return encryptSM4Data;
    }

    /**
     *　@param ContainerID the container which Cal and decrypt
     *　@param AlgFlag will decide keylen
     * @param wrappedkey wrapped key
     * @return String value
     * @notes RSA private key decrypt of wrapped key
     */
    public String GetRSAPublicKeyCal(String ContainerID, int AlgFlag, String wrappedkey) throws Exception{
        // The wrapped key is cut or rejected by size. AlgFlag 1 needs at least 128 bytes and uses
        // the first 128; AlgFlag 2 needs at least 256 and uses the first 256. Shorter keys return
        // "", and any other AlgFlag sends an empty command.
        if(ContainerID.length() > 4){
        ContainerID = ContainerID.substring(0, 4);
        }
        int lenCon = ContainerID.length();
        int wrappedKeyLen = wrappedkey.length();
        String data = "";
        String apdu = "";
        int len = 0;
        LogUtil.e(TAG, "GetSM2PublicKeyCal wrappedkey is : " + wrappedkey);
        if(AlgFlag == 1){
            if(wrappedKeyLen / 2 < 128){
                return "";
            }else if(wrappedKeyLen / 2 == 128){
                data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + wrappedkey;
            }else{
                wrappedkey = wrappedkey.substring(0,256);
                data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + wrappedkey;
            }

            len = data.length();
            apdu = "80460001" + CommonMethods.Int2HexStr(len / 2, 2) + data;

        }else if(AlgFlag == 2) {
            if (wrappedKeyLen / 2 < 256) {
                return "";
            } else if (wrappedKeyLen / 2 == 256) {
                    String HighKey = wrappedkey.substring(0, 256);
                    String LowKey = wrappedkey.substring(256, 512);

                    // The 256-byte form is split into a high half (the first 128 bytes) and a low
                    // half (the last 128). The low half goes first under C1, and the high half
                    // follows under 41.
                    data = "C0" + CommonMethods.Int2HexStr(lenCon / 2, 2) + ContainerID + "C18180" + LowKey + "418180" + HighKey;
                } else {
                    wrappedkey = wrappedkey.substring(0, 512);
                    String HighKey = wrappedkey.substring(0, 256);
                    String LowKey = wrappedkey.substring(256, 512);
                    data = "C0" + CommonMethods.Int2HexStr(lenCon / 2, 2) + ContainerID + "C18180" + LowKey + "418180" + HighKey;
                }

                len = data.length();
                apdu = "80460001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        // Only guomiResConvert maps the status here. A nonzero code returns as four hex digits,
        // and a zero leads to the data with the status word stripped.
        int value = CommonMethods.guomiResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        if(value != 0){
            String str = CommonMethods.Int2HexStr(value, 4);
            return str;
        }

        int lenStr = apduResponseStr.length();
        String resApdu = apduResponseStr.substring(0, lenStr);
        lenStr = resApdu.length();
        resApdu = resApdu.substring(0, lenStr - 4);
        LogUtil.e(TAG, "GetSM2PublicKeyCal status word is : " + statusWord(apduResponseStr));
        LogUtil.e(TAG, "GetSM2PublicKeyCal return length " + resApdu.length());
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetSM2PublicKeyCal Success!");
        }

        return resApdu;
    }

    /**
     *　@param ContainerID the container which Cal and decrypt
     * @param wrappedkey wrapped key
     * @return String value
     * @notes SM2 public key cal
     */
    public String GetSM2PublicKeyCal(String ContainerID, String wrappedkey) throws Exception{
        // Unlike GetRSAPublicKeyCal, the container id is not truncated, and the key element
        // carries a fixed length field rather than one computed from wrappedkey.
        int lenCon = ContainerID.length();
        String data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C1820010" + wrappedkey;

        int len = data.length();
        String apdu = "804C0001" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        int value = CommonMethods.guomiResConvert(apduResponseStr.substring(apduResponseStr.length() - 4));
        if(value != 0){
            String str = CommonMethods.Int2HexStr(value, 4);
            return str;
        }

        int lenStr = apduResponseStr.length();
        // The first byte of the response is dropped along with the status word, so "AB" + X +
        // "9000" gives X.
        String resApdu = apduResponseStr.substring(2, lenStr);
        lenStr = resApdu.length();
        resApdu = resApdu.substring(0, lenStr - 4);
        LogUtil.e(TAG, "GetSM2PublicKeyCal status word is : " + statusWord(apduResponseStr));
        LogUtil.e(TAG, "GetSM2PublicKeyCal return length " + resApdu.length());
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetSM2PublicKeyCal Success!");
        }

        return resApdu;
    }

    /**
     *　@param ContainerID the container which Cal and decrypt
     *　@param AlgFlag will decide keylen
     * @param wrappedkey wrapped key
     * @return String value
     * @notes ecc SM2 public key cal
     */
    public String GetSM2PublicKeyCalForInternal(String ContainerID, int AlgFlag, String wrappedkey) throws Exception{
        int lenCon = ContainerID.length();
        String data = "";
        int len = data.length();
        String apdu = "";
        String PadWrappedKey = "";
        String PKCSHead = "0002";
        int wrappedKeyLen = wrappedkey.length();

        // AlgFlag 0 builds GetSM2PublicKeyCal's command and AlgFlag 1 the command
        // GetRSAPublicKeyCal builds for AlgFlag 1. This method, though, returns the raw response
        // with its status word, and any other AlgFlag sends an empty command.
        if(AlgFlag == 0) {
            data = "C0" + CommonMethods.Int2HexStr(lenCon / 2, 2) + ContainerID + "C1820010" + wrappedkey;
            len = data.length();
            apdu = "804C0001" + CommonMethods.Int2HexStr(len/2, 2) + data;
        }else if(AlgFlag == 1){
            if(wrappedKeyLen / 2 < 128){
                return "";
            }else if(wrappedKeyLen / 2 == 128){
                data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + wrappedkey;
            }else{
                wrappedkey = wrappedkey.substring(0,256);
                data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + wrappedkey;
            }

            len = data.length();
            apdu = "80460001" + CommonMethods.Int2HexStr(len / 2, 2) + data;

        }else if(AlgFlag == 2) {
            if (wrappedKeyLen / 2 < 256) {
                // PKCS#1 type 2 padding up to 256 bytes
                int PSLen = 253 - wrappedKeyLen / 2;
                String PS = SecurityUtil.numberHexRand(PSLen);
                PadWrappedKey = PKCSHead + PS + "00" + wrappedkey;
            } else {
                // A key of 256 bytes or more is cut to 256.
                PadWrappedKey = wrappedkey.substring(0, 512);
            }

            String HighKey = PadWrappedKey.substring(0, 256);
            String LowKey = PadWrappedKey.substring(256, 512);

            // The low half is sent first under C1 and the high half under 41, as in
            // GetRSAPublicKeyCal.
            data = "C0" + CommonMethods.Int2HexStr(lenCon / 2, 2) + ContainerID + "C18180" + LowKey + "418180" + HighKey;

            len = data.length();
            apdu = "80460001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
        }

        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetSM2PublicKeyCal status word is : " + statusWord(apduResponseStr));
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetSM2PublicKeyCal Success!");
        }

        return apduResponseStr;
    }

    /**
     *　@param KeyPairName key pair name
     * @param datahash data hash
     * @param signhash signature
     * @return 0 on success, 1 on failure
     * @notes SM2 public key cal sign check
     */
    public int GetSM2PublicKeyCalSignCheck(String KeyPairName, byte[] datahash, byte[] signhash) throws Exception{
        int value = -1;

        // The key pair name is turned from ASCII into hex for the C0 element; the hash and then
        // the signature follow a fixed length field.
        String KeyPairNameHex = Converts.asciiToHex(KeyPairName);
        String datahashStr = CommonMethods.bytesToHex(datahash);
        String signhashStr = CommonMethods.bytesToHex(signhash);
        int lenCon = KeyPairNameHex.length();
        String data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + KeyPairNameHex + "C1820060" + datahashStr + signhashStr;

        int len = data.length();
        String apdu = "804C0000" + CommonMethods.Int2HexStr(len/2, 2) + data;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetSM2PublicKeyCalSignCheck apduResponseStr is : " + apduResponseStr);
        // Success needs the response to equal 9000 exactly, so a 9000 preceded by any data still
        // counts as failure and returns 1.
        if(apduResponseStr.equals(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetSM2PublicKeyCalSignCheck Success!");
            value = 0;
        } else {
            value = 1;
        }

        return value;
    }

    /**
     *　@param ContainerID encrypted keypair's container
     * @param AlgFlag1 encrypted keypair's keyuse flag
     * @param AlgFlag2 encrypted keypair's keylen flag
     * @param wrappedkey wrapped key
     * @param encryptedKeyPair encrypted keypair
     * @param PinFlag whether pin protected
     * @return int value
     * @notes import encrypt keypair
     */

    public int  ImportEncryptKeyPair(String ContainerID, int AlgFlag1, int AlgFlag2, String wrappedkey, String encryptedKeyPair, int PinFlag) throws Exception{
        int value = -1;
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }
        // The input check follows truncation and returns 6. wrappedkey must have an even length,
        // while encryptedKeyPair is only checked for being non-empty.
        if(ContainerID.length() == 0 || wrappedkey.length() == 0 || encryptedKeyPair.length() == 0 || ContainerID.length() % 2 != 0 || wrappedkey.length() % 2 != 0 || (PinFlag != 0 && PinFlag != 1)){
            return 6;
        }

        int lenCon = ContainerID.length();

        String apduImportSessionKeyResponseStr = "";
        String resStr = "";
        // The session key is imported first, in the signing form. For AlgFlag2 other than 0 its
        // length picks the mode: 256 hex characters (128 bytes) use the single-command form and
        // 512 the two-command form.
        if(AlgFlag2 == 0){
            apduImportSessionKeyResponseStr = ImportSessionKeyForInternal(ContainerID, wrappedkey, true, AlgFlag1, AlgFlag2, PinFlag);
        }else{
            if(wrappedkey.length() == 256){
                apduImportSessionKeyResponseStr = ImportSessionKeyForInternal(ContainerID, wrappedkey, true, AlgFlag1, 1, PinFlag);
            }else if(wrappedkey.length() == 512){
                apduImportSessionKeyResponseStr = ImportSessionKeyForInternal(ContainerID, wrappedkey, true, AlgFlag1, 2, PinFlag);
            }
        }


        // A status mapped to 0xff is remapped with guomiResConvert, and any nonzero code stops the
        // import before any key part is sent. The "0006" that ImportSessionKeyForInternal returns
        // for bad input is mapped here like a card status.
        resStr = apduImportSessionKeyResponseStr.substring(apduImportSessionKeyResponseStr.length() - 4);
        value = CommonMethods.commonResConvert(resStr);
         if(value == 0xff){
            value = CommonMethods.guomiResConvert(resStr);
         }
         if(value != 0){
            return value;
         }
         // AlgFlag2 0 sends two parts. Characters 0–127 (64 bytes) of encryptedKeyPair go as the
         // public part under CA, then characters 128–191 (32 bytes) as the private part under CB.
         // PinFlag 0 uses P2 80 and 81; PinFlag 1 uses 00 and 01.
         if(AlgFlag2 == 0)
         {
             String encryptedPublicKey = encryptedKeyPair.substring(0,128);
             String dataPublic = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "CA40" + encryptedPublicKey;
             int lenDataPublic = dataPublic.length();
             String apduPublic = "";
             if (PinFlag == 0 ) {
                 apduPublic = "80C2C180" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             } else if (PinFlag == 1 ) {
                 apduPublic = "80C2C100" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             }
         String apduPublicResponseStr = cardManager.transmitApdu(apduPublic, defaultAPDUMode);
         LogUtil.e(TAG, "ImportEncryptKeyPair apduPublicResponseStr is : " + apduPublicResponseStr);

         resStr = apduPublicResponseStr.substring(apduPublicResponseStr.length() - 4);
         value = CommonMethods.commonResConvert(resStr);
         if(value == 0xff) {
             value = CommonMethods.guomiResConvert(resStr);
         }
         if (value != 0) {
             return value;
         }

             // The private part's code reaches the final return of the method, including a nonzero
             // code that was not remapped.
             String encryptedPrivateKey = encryptedKeyPair.substring(128,192);
             String dataPrivate = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "CB20" + encryptedPrivateKey;
             int lenDataPrivate = dataPrivate.length();
             String apduPrivate = "";
             if (PinFlag == 0 ) {
                  apduPrivate = "80C2C181" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataPrivate;
               } else if (PinFlag == 1) {
                  apduPrivate = "80C2C101" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataPrivate;
             }
             String apduPrivateResponseStr = cardManager.transmitApdu(apduPrivate, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPrivateResponseStr is : " + apduPublicResponseStr);

             resStr = apduPrivateResponseStr.substring(apduPrivateResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
                 if (value != 0) {
                     return value;
                 }
             }

        }
         else if(AlgFlag2 == 1)
         {
             // AlgFlag2 1 sends three parts, the first two with P2 82: characters 0–255 as the
             // public part under C3, characters 256–511 as the private part under CA, then a fixed
             // four-byte value under C9. encryptedKeyPair needs at least 512 characters.
             String encryptedPublicKey = encryptedKeyPair.substring(0,256);

             String dataPublic = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C38180" + encryptedPublicKey;
             int lenDataPublic = dataPublic.length();
             String apduPublic = "";
             if (PinFlag == 0 ) {
                 apduPublic = "80C68182" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             } else if (PinFlag == 1 ) {
                 apduPublic = "80C60182" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             }
             String apduPublicResponseStr = cardManager.transmitApdu(apduPublic, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPublicResponseStr is : " + apduPublicResponseStr);
             resStr = apduPublicResponseStr.substring(apduPublicResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }


             String encryptedPrivateKey = encryptedKeyPair.substring(256,512);

             String dataPrivate = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "CA8180" + encryptedPrivateKey;
             int lenDataPrivate = dataPrivate.length();
             String apduPrivate = "";
             if (PinFlag == 0 ) {
                 apduPrivate = "80C68182" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataPrivate;
             } else if (PinFlag == 1 ) {
                 apduPrivate = "80C60182" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataPrivate;
             }
             String apduPrivateResponseStr = cardManager.transmitApdu(apduPrivate, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPrivateResponseStr is : " + apduPublicResponseStr);
             resStr = apduPrivateResponseStr.substring(apduPrivateResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }

             // The C9 value is a constant, not taken from the inputs, and its header uses P2 02
             // instead of 82.
             String encryptedEKey = "00010001";
             String dataE = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C904" + encryptedEKey;
             int lenDataE = dataE.length();
             String apduE = "";
             if (PinFlag == 0 ) {
                 apduE = "80C68102" + CommonMethods.Int2HexStr(lenDataE/2, 2) + dataE;
             } else if (PinFlag == 1 ) {
                 apduE = "80C60102" + CommonMethods.Int2HexStr(lenDataE/2, 2) + dataE;
             }
             String apduEResponseStr = cardManager.transmitApdu(apduE, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduE is : " + apduEResponseStr);
             resStr = apduEResponseStr.substring(apduEResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
                 if (value != 0) {
                     return value;
                 }
             }

             return value;
         }
         else if(AlgFlag2 == 2)
         {
             // AlgFlag2 2 sends five parts. Four use P2 83: C3 for characters 0–255, C2 for
             // 256–511, CA for 512–639 and CB for 640–767. The constant C9 value follows with P2
             // 03, and encryptedKeyPair needs at least 768 characters (384 bytes).
             String encryptedHPublicKey = encryptedKeyPair.substring(0,256);

             String dataPublic = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C38180" + encryptedHPublicKey;
             int lenDataPublic = dataPublic.length();
             String apduPublic = "";
             if (PinFlag == 0 ) {
                 apduPublic = "80C68183" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             } else if (PinFlag == 1 ) {
                 apduPublic = "80C60183" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             }
             String apduPublicResponseStr = cardManager.transmitApdu(apduPublic, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPublicResponseStr is : " + apduPublicResponseStr);

             resStr = apduPublicResponseStr.substring(apduPublicResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }

             String encryptedLPublicKey = encryptedKeyPair.substring(256,512);

             dataPublic = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C28180" + encryptedLPublicKey;
             lenDataPublic = dataPublic.length();
             String apduLPublic = "";
             if (PinFlag == 0 ) {
                 apduLPublic = "80C68183" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             } else if (PinFlag == 1 ) {
                 apduLPublic = "80C60183" + CommonMethods.Int2HexStr(lenDataPublic/2, 2) + dataPublic;
             }
             String apduLPublicResponseStr = cardManager.transmitApdu(apduLPublic, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPublicResponseStr is : " + apduLPublicResponseStr);

             resStr = apduLPublicResponseStr.substring(apduLPublicResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }

             String encryptedHPrivateKey = encryptedKeyPair.substring(512,640);

             String dataHPrivate = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "CA8180" + encryptedHPrivateKey;
             int lenDataPrivate = dataHPrivate.length();
             String apduHPrivate = "";
             if (PinFlag == 0 ) {
                 apduHPrivate = "80C68183" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataHPrivate;
             } else if (PinFlag == 1 ) {
                 apduHPrivate = "80C60183" + CommonMethods.Int2HexStr(lenDataPrivate/2, 2) + dataHPrivate;
             }
             String apduHPrivateResponseStr = cardManager.transmitApdu(apduHPrivate, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPrivateResponseStr is : " + apduPublicResponseStr);
             resStr = apduHPrivateResponseStr.substring(apduHPrivateResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }

             String encryptedLPrivateKey = encryptedKeyPair.substring(640,768);

             String dataLPrivate = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "CB8180" + encryptedLPrivateKey;
             int lenDataLPrivate = dataLPrivate.length();
             String apduLPrivate = "";
             if (PinFlag == 0 ) {
                 apduLPrivate = "80C68183" + CommonMethods.Int2HexStr(lenDataLPrivate/2, 2) + dataLPrivate;
             } else if (PinFlag == 1 ) {
                 apduLPrivate = "80C60183" + CommonMethods.Int2HexStr(lenDataLPrivate/2, 2) + dataLPrivate;
             }
             String apduLPrivateResponseStr = cardManager.transmitApdu(apduLPrivate, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduPrivateResponseStr is : " + apduLPrivateResponseStr);
             resStr = apduLPrivateResponseStr.substring(apduLPrivateResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
             }
             if (value != 0) {
                 return value;
             }

             String encryptedEKey = "00010001";
             String dataE = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C904" + encryptedEKey;
             int lenDataE = dataE.length();
             String apduE = "";
             if (PinFlag == 0 ) {
                 apduE = "80C68103" + CommonMethods.Int2HexStr(lenDataE/2, 2) + dataE;
             } else if (PinFlag == 1 ) {
                 apduE = "80C60103" + CommonMethods.Int2HexStr(lenDataE/2, 2) + dataE;
             }
             String apduEResponseStr = cardManager.transmitApdu(apduE, defaultAPDUMode);
             LogUtil.e(TAG, "ImportEncryptKeyPair apduE is : " + apduEResponseStr);
             resStr = apduEResponseStr.substring(apduEResponseStr.length() - 4);
             value = CommonMethods.commonResConvert(resStr);
             if(value == 0xff) {
                 value = CommonMethods.guomiResConvert(resStr);
                 if (value != 0) {
                     return value;
                 }
             }

             return value;
         }


        // Reached for AlgFlag2 0 and for any AlgFlag2 outside 0–2; in the latter case only the
        // session key was imported, and its 0 comes back.
        return value;
    }

    /**
     * Returns the public key as bytes behind a leading format byte, or a two-byte error code,
     * after the same truncate-then-validate step as GenSignKeyPair.
     */
    public byte[] ExportPublicKey(String ContainerID, boolean SignFlag, int PinFlag) throws Exception{
        String apdu = "";
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }
        if(ContainerID.length() == 0 || ContainerID.length() % 2 != 0 || (PinFlag != 0 && PinFlag != 1)){
            return CommonMethods.str2bytes("0006");
        }
        int len = ContainerID.length();

        String data = CommonMethods.Int2HexStr(len/2, 2) + ContainerID;
        byte[] publicKey = null;
        // PinFlag selects P1 (01 for PinFlag 0, 00 for 1) and SignFlag selects P2 (00 for the
        // signing key, 80 otherwise).
        if(SignFlag) {
            if (PinFlag == 0) {
                apdu = "80c90100" + data;
            } else if (PinFlag == 1) {
                apdu = "80c90000" + data;
            }
        }else{
            if(PinFlag == 0){
                apdu = "80c90180" + data;
            }else if(PinFlag == 1){
                apdu = "80c90080" + data;
            }
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        int lenStr = apduResponseStr.length();
        LogUtil.e(TAG, "ExportPublicKey apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            String outPublic = "";
            // A 64-byte key (128 hex characters) gets a leading 00 byte and any other length a
            // leading 01, so a 132-byte key comes back as 133 bytes starting with 01.
            if(lenStr - 4 == 128)
            {
                outPublic = "00";
            }
            else
            {
                outPublic = "01";
            }
            outPublic += apduResponseStr.substring(0, lenStr - 4);
            publicKey = CommonMethods.str2bytes(outPublic);
            LogUtil.e(TAG, "ExportPublicKey Success!");
            return publicKey;
        }
        else{
            String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
            int value = CommonMethods.commonResConvert(resStr);
            if(value == 0xff) {
                value = CommonMethods.guomiResConvert(resStr);
            }
            String str = CommonMethods.Int2HexStr(value, 4);
            return CommonMethods.str2bytes(str);
        }

    }

    public String GetSM3Cal(String dataCal) throws Exception{
    // The data carries its own inner length byte, and the command length counts that byte too, so
    // "AABBCC" becomes "03AABBCC" with a command length of 4. Returns the digest without its
    // status word, or "" on failure.
    String SM3CalStr = "";
    int lenCal = dataCal.length();
    String data = CommonMethods.Int2HexStr(lenCal/2, 2) + dataCal;
    int len = data.length();
    String apdu = "80C40103" + CommonMethods.Int2HexStr(len/2, 2) + data;
    String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
    LogUtil.e(TAG, "SM3 apduResponseStr is " + apduResponseStr);
    if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetSM3Cal Success!");
            int lenStr = apduResponseStr.length();
            SM3CalStr = apduResponseStr.substring(0,lenStr - 4);
            LogUtil.e(TAG, "SM3CalStr is " + SM3CalStr);
        }

        return SM3CalStr;
    }

    public byte[] SignHash(String ContainerID, int AlgFlag, byte[] datahash, int PinFlag) throws Exception{
        // ContainerID is cut to four characters but not checked for being empty or odd-length.
        // Only PinFlag is validated, and a bad one returns the bytes of "0006".
        byte[] signData = null;
        String apdu = "";
        String data = "";
        int len = -1;
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }

        if(PinFlag != 0 && PinFlag != 1){
            return CommonMethods.str2bytes("0006");
        }
        String dataHash = CommonMethods.bytesToHex(datahash);
        // AlgFlag 0 uses instruction 4e, and AlgFlag 1 or 2 use 48. PinFlag 0 puts 80 in P1 and
        // PinFlag 1 puts 00. The hash element has a fixed length field whatever datahash's size,
        // and any other AlgFlag sends an empty command.
        if(AlgFlag == 0) {
            data = "C0" + CommonMethods.Int2HexStr(ContainerID.length() / 2, 2) + ContainerID + "C1820020" + dataHash;
            len = data.length();
            if(PinFlag == 1){
                apdu = "804e0000" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }else{
                apdu = "804e8000" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }
        } else if(AlgFlag == 1 || AlgFlag == 2){
            data = "C0" + CommonMethods.Int2HexStr(ContainerID.length() / 2, 2) + ContainerID + "C1820020" + dataHash;
            len = data.length();
            if(PinFlag == 1){
                apdu = "80480000" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }else{
                apdu = "80488000" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }

        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "SignHash apduResponseStr is : " + apduResponseStr);

        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "SignHash Success!");
            int lenStr = apduResponseStr.length();
            String signHashStr = apduResponseStr.substring(0, lenStr - 4);
            LogUtil.e(TAG, "dataHashStr is : " + dataHash);
            LogUtil.e(TAG, "signHashStr is : " + signHashStr);
            // Success bytes come from stringToBytes, while the error path below uses str2bytes.
            signData = CommonMethods.stringToBytes(signHashStr);
            return signData;
        }
        else{
            // Errors come back as a four-hex-digit code through str2bytes, after the same 0xff
            // remapping as GenSignKeyPair.
            String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
            int value = CommonMethods.commonResConvert(resStr);
            if(value == 0xff) {
                value = CommonMethods.guomiResConvert(resStr);
            }
            String str = CommonMethods.Int2HexStr(value, 4);
            return CommonMethods.str2bytes(str);
        }
    }

    public byte[] PrivatekeyDecrypt(String ContainerID, int AlgFlag, byte[] cipher, boolean signFlag, int PinFlag) throws Exception{
        // Returns the bytes of "0006" for a bad container id, a null cipher or a bad PinFlag, and
        // an empty array when the cipher has the wrong size for AlgFlag 1 or 2.
        byte[] decryptData = null;
        if(ContainerID.length() > 4){
            ContainerID = ContainerID.substring(0, 4);
        }
        if(ContainerID.length() == 0 || ContainerID.length() % 2 != 0 || cipher == null || (PinFlag != 0 && PinFlag != 1)){
            return CommonMethods.str2bytes("0006");
        }

        int lenCon = ContainerID.length();

        String apdu = "";

        int lenEcryptdata = 0;
        String ecryptdata = "";
        String data = "";
        // AlgFlag 0 accepts any cipher length and adds its byte count after C18200. P1-P2 is 8001
        // when signing and 8101 when not for PinFlag 0, and 0001 and 0101 for PinFlag 1.
        if(AlgFlag == 0){
            ecryptdata = CommonMethods.bytesToHex(cipher);
            lenEcryptdata = ecryptdata.length();
            data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18200" + CommonMethods.Int2HexStr(lenEcryptdata/2, 2) + ecryptdata;
            int len = data.length();
            if(signFlag && PinFlag == 0) {
                apdu = "804e8001" + CommonMethods.Int2HexStr(len/2, 2) + data;
            }
            if(!signFlag && PinFlag == 0) {
                apdu = "804e8101" + CommonMethods.Int2HexStr(len/2, 2) + data;
            }
            if(signFlag&&PinFlag == 1) {
                apdu = "804e0001" + CommonMethods.Int2HexStr(len/2, 2) + data;
            }
            if(!signFlag&&PinFlag == 1) {
                apdu = "804e0101" + CommonMethods.Int2HexStr(len/2, 2) + data;
            }
        }else if(AlgFlag == 1){
            // AlgFlag 1 needs exactly 128 bytes and AlgFlag 2 exactly 256. P1-P2 is 8001 or 0001
            // when signFlag is set and 8201 or 0201 otherwise, with PinFlag 0 taking the 80 forms.
            // Any other AlgFlag sends an empty command.
            ecryptdata = CommonMethods.bytesToHex(cipher);
            if(ecryptdata.length()/2 != 128){
                LogUtil.e(TAG, "PrivatekeyDecrypt RSA1024 input ecryptdata error,is : " + ecryptdata);
                return "".getBytes();
            }
            data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + ecryptdata;
            int len = data.length();
            if(signFlag && PinFlag == 0) {
                apdu = "80488001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }
            if(signFlag && PinFlag == 1) {
                apdu = "80480001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }

            if(!signFlag && PinFlag == 0) {
                apdu = "80488201" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }
            if(!signFlag && PinFlag == 1) {
                apdu = "80480201" + CommonMethods.Int2HexStr(len / 2, 2) + data;
            }
       }else if(AlgFlag == 2){
            ecryptdata = CommonMethods.bytesToHex(cipher);
            if(ecryptdata.length()/2 != 256){
                LogUtil.e(TAG, "PrivatekeyDecrypt RSA1024 input ecryptdata error,is : " + ecryptdata);
                return "".getBytes();
            }

            String HighKey = ecryptdata.substring(0, 256);
            String LowKey = ecryptdata.substring(256, 512);
            // As in GetRSAPublicKeyCal, the low half goes first under C1 and the high half follows
            // under 41.
            data = "C0" + CommonMethods.Int2HexStr(lenCon/2, 2) + ContainerID + "C18180" + LowKey + "418180" + HighKey;
            int len = data.length();

        if(signFlag && PinFlag == 0) {
            apdu = "80488001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
        }
        if(signFlag && PinFlag == 1) {
            apdu = "80480001" + CommonMethods.Int2HexStr(len / 2, 2) + data;
        }

        if(!signFlag && PinFlag == 0) {
            apdu = "80488201" + CommonMethods.Int2HexStr(len / 2, 2) + data;
        }
        if(!signFlag && PinFlag == 1) {
            apdu = "80480201" + CommonMethods.Int2HexStr(len / 2, 2) + data;
        }
    }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "PrivatekeyDecrypt status word is : " + statusWord(apduResponseStr));
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "PrivatekeyDecrypt Success!");
            int lenStr = apduResponseStr.length();
            decryptData = CommonMethods.str2bytes(apduResponseStr.substring(0, lenStr - 4));
            return decryptData;
        }
        else{
            String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
            int value = CommonMethods.commonResConvert(resStr);
            if(value == 0xff) {
                value = CommonMethods.guomiResConvert(resStr);
            }
            String str = CommonMethods.Int2HexStr(value, 4);
            return CommonMethods.str2bytes(str);
        }
    }

    public List<String> parseApduResStr(String apduResponseStr, boolean isAscii){
        // Reads length-prefixed entries from the data before the status word: one length byte,
        // then that many bytes. For "02A00101FF" followed by 9000, i goes 0 → 6 → 10, giving
        // ["A001", "FF"], and the loop stops at 10, the data length.
        List<String>  list = new ArrayList<String>();
        String entry = "";

        int i = 0;
        while (i < apduResponseStr.length()-4) {
            // i moves past the length byte (2 characters) and the entry (2 * len characters), and
            // the entry is cut backwards from the new i. A zero length byte yields an empty entry.
            int len = CommonMethods.hexToInt(apduResponseStr.substring(i, i+2));
            i = i+len+len+2;//include 2 bytes for len
            entry = apduResponseStr.substring(i-len-len, i);
            // With isAscii set, each entry is converted by Converts.hexToAscii before it is added;
            // EnumApplication passes false and keeps the hex.
            if(!isAscii) {
                list.add(entry);
            }
            else {
                String entryAscii = Converts.hexToAscii(entry);
                list.add(entryAscii);
            }
        }
        return list;
    }

    /**
     *　@param P1Type select type of getAppInfo
     * @param index for DuplexData index
     * @return String value
     * @notes get app info
     */

    public String GetAppInfo(int P1Type, Byte index) throws Exception{

        // P1Type 0, 1 and 3 send a bare header. P1Type 2 sends one data byte, index, with a length
        // of 1. Any other P1Type returns "" without sending a command.
        String apdu = "";
        switch (P1Type)
        {
            case 0:
                apdu = "00DA000000";
                break;
            case 1:
                apdu = "00DA010000";
                break;
            case 2:
                String strIndex = CommonMethods.byteToHex(index);
                apdu = "00DA020001" + strIndex;
                break;
            case 3:
                apdu = "00DA030000";
                break;
            default:
                return "";
        }
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetAppInfo apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "GetAppInfo Success!");
        }
        // The response is returned with its status word whatever the status, and callers cut
        // fields from it at fixed offsets.
        return apduResponseStr;
    }
    /**
     * @return String value
     * @notes get space info
     */
    public String GetSpaceInfo() throws Exception{
        // Returns the raw response including the status word; GetDevInfo and GetCTPassInfo cut
        // total and free space from its first eight characters.
        String spaceInfo = "";
        String apdu = "00BA000000";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "getSpaceInfo apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            spaceInfo = apduResponseStr.substring(0, 8);
            LogUtil.e(TAG, "GetSpaceInfo Success!");
        }
        return apduResponseStr;
    }

    /**
     * @notes get DevLabel
     * @return DevLabel
     */
    public String GetDevLabel(){
        // transmitApdu declares no checked exception, since this method compiles without a throws
        // clause. The raw response is returned, and only an exact 6985 response is logged as a
        // missing label.
        String devLabel = "";
        String apdu = "8004000000";
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "GetDevLabel apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            devLabel = apduResponseStr.substring(0, 64);
            LogUtil.e(TAG, "GetDevLabel Success!");
        }else if(apduResponseStr.equals("6985")){
            LogUtil.e(TAG, "DevLabel don't exist!");
        }
        return apduResponseStr;
    }

    /**
     * @notes set DevLabel
     */
    public void SetDevLabel(String devLabel){
        // The length byte is fixed at 20 (32 bytes), the same 64 hex characters GetDevLabel reads.
        // devLabel is sent as given without padding, and the status is only logged.
        String apdu =   "8002000020" + devLabel;
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);

        LogUtil.e(TAG, "SetDevLabel apduResponseStr is :" + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "SetDevLabel Success!");
        }
    }

    /**
     * @param len get Rand data length
     * @notes get Rand
     */
    public String GetRand(int len) throws Exception {
        // len counts hex characters: len/2 bytes are requested and the first len characters of the
        // data returned, so GetRand(8) asks for 4 bytes and yields 8 characters. Returns "" on
        // failure.
        String random = "";
        String apdu = "00840000" + CommonMethods.Int2HexStr(len/2, 2);
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "getRandom apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            random = apduResponseStr.substring(0, 0 + len);
            LogUtil.e(TAG, "getRand Success!");
        }
        return random;
    }
    /**
     * @param len get Random data length
     * @notes get Random
     */
    public String GetRandom(int len) throws Exception {
        // Same command and result as GetRand.
        String random = "";
        String apdu = "00840000" + CommonMethods.Int2HexStr(len/2, 2);
        String apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "getRandom apduResponseStr is : " + apduResponseStr);
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            random = apduResponseStr.substring(0, 0 + len);
            LogUtil.e(TAG, "getRand Success!");
        }
        return random;
    }

    /*
     *read or write data on ukey
     * @notes  operate Data
     * @return dataContainer
     * */
    public String OperateData(int P1Type, int HasMac, String Data) throws Exception {
        // P1Type (0–5) becomes P1, and HasMac 1 switches the class byte from 80 to 84; any other
        // HasMac value uses 80. Callers use P1Type 0 to write, 1 to compare, 2 to delete, 3 for a
        // duplex write, 4 for a duplex read and 5 for a duplex delete. A P1Type outside 0–5
        // returns "".
        String apdu = "";
        String apduHead = "";
        String apduResponseStr = "";
        switch (P1Type)
        {
            case 0:
                if (HasMac == 1) {
                    apduHead = "84d20000";
                }else{
                    apduHead = "80d20000";
                }
                break;
            case 1:
                if (HasMac == 1) {
                    apduHead = "84d20100";
                }else{
                    apduHead = "80d20100";
                }
                break;
            case 2:
                if (HasMac == 1) {
                    apduHead = "84d20200";
                }else{
                    apduHead = "80d20200";
                }
                break;
            case 3:
                if (HasMac == 1) {
                    apduHead = "84d20300";
                }else{
                    apduHead = "80d20300";
                }
                break;
            case 4:
                if (HasMac == 1) {
                    apduHead = "84d20400";
                }else{
                    apduHead = "80d20400";
                }
                break;
            case 5:
                if (HasMac == 1) {
                    apduHead = "84d20500";
                }else{
                    apduHead = "80d20500";
                }
                break;
            default:
                return "";

        }
        // The length byte counts all of Data, which the callers have already built from
        // length-prefixed fields.
        apdu =  apduHead + CommonMethods.Int2HexStr(Data.length()/2, 2) + Data;
        LogUtil.d(TAG,"send data is: "+apduHead);
        apduResponseStr = cardManager.transmitApdu(apdu, defaultAPDUMode);
        LogUtil.e(TAG, "OperateData apduResponseStr is : " + apduResponseStr);
        // On 9000 the full response comes back with its status word. On any other status the
        // result is a four-hex-digit code, remapped through sigleResConvert when commonResConvert
        // gives 0xff.
        if(apduResponseStr.endsWith(SUCCESS_FLAG)){
            LogUtil.e(TAG, "OperateData Success!");
            return apduResponseStr;
        }else{
            String resStr = apduResponseStr.substring(apduResponseStr.length() - 4);
            int value = CommonMethods.commonResConvert(resStr);
            if(value == 0xff) {
                value = CommonMethods.sigleResConvert(resStr);
            }
            String str = CommonMethods.Int2HexStr(value, 4);

            return str;
        }
    }

    /**
     * @return FreeSpace & Info
     * @notes Write data on ukey
     */
    public byte[] WriteData(String DataID, String Data) throws Exception {
        // DataID needs an even length of at most 32 hex characters (16 bytes), and Data an even
        // length; otherwise an empty byte array comes back.
        String SpaceInfo = "";
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        LogUtil.d(TAG,"WriteData type is Nomac ");

        LogUtil.d(TAG,"DataID is: "+DataID+" Data " + Data);
        int DataIDLen = DataID.length();
        int DataLen = Data.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || DataLen % 2 != 0)
        {
            LogUtil.d(TAG,"Input error DataID is: "+DataID+" Data " + Data);
            return "".getBytes();
        }
        // DataID "0102" and Data "AABBCC" give "02" + "0102" + "03" + "AABBCC".
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(Data.length()/2, 2) + Data;
        LogUtil.d(TAG,"apduData is: "+apduData);
        apduResponseStr = OperateData(0, 0, apduData);
        // A four-character result is returned as the bytes of its text. This covers OperateData's
        // error codes and also a 9000 that carries no data.
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        // FreeSpace is the first two bytes of the response, as four hex characters. Info is
        // application-info characters 2–11, the span GetCTPassInfo splits into version, SycFlag
        // and AlgFlag.
        SpaceInfo = apduResponseStr.substring(0,4);
        String appInfoStr = GetAppInfo(0, (byte)0);
        String Info = appInfoStr.substring(2, 12);

        LogUtil.d(TAG,"FreeSpace is: "+SpaceInfo + " Info" + Info);
        jsonObject.put("FreeSpace", SpaceInfo);
        jsonObject.put("Info", Info);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return FreeSpace & SycFlag
     * @notes compare data which has been on ukey and local data
     */
    public byte[] CompareData(String DataID, String Data) throws Exception {
        // Same flow as WriteData with P1Type 1; the same application-info span is reported under
        // SycFlag instead of Info.
        String SpaceInfo = "";
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        LogUtil.d(TAG,"CompareData type is Nomac ");
        int DataIDLen = DataID.length();
        int DataLen = Data.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || DataLen % 2 != 0 )
        {
            LogUtil.d(TAG,"Input error DataID is: "+DataID+" Data " + Data);
            return "".getBytes();
        }
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(Data.length()/2, 2) + Data;
        apduResponseStr = OperateData(1, 0, apduData);
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        SpaceInfo = apduResponseStr.substring(0,4);
        String appInfoStr = GetAppInfo(0, (byte)0);
        String Info = appInfoStr.substring(2, 12);

        LogUtil.d(TAG,"FreeSpace is: "+SpaceInfo + " Info" + Info);
        jsonObject.put("FreeSpace", SpaceInfo);
        jsonObject.put("SycFlag", Info);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return FreeSpace & Info
     * @notes delete data on ukey
     */
    public byte[] DeleteData(String DataID, String Data) throws Exception {
        // Same flow as WriteData with P1Type 2; Data is still required and sent.
        String SpaceInfo = "";
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        LogUtil.d(TAG,"DeleteData type is Nomac ");
        int DataIDLen = DataID.length();
        int DataLen = Data.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || DataLen % 2 != 0 )
        {
            LogUtil.d(TAG,"Input error DataID is: "+DataID+" Data " + Data);
            return "".getBytes();
        }
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(Data.length()/2, 2) + Data;
        apduResponseStr = OperateData(2, 0, apduData);
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        SpaceInfo = apduResponseStr.substring(0,4);
        String appInfoStr = GetAppInfo(0, (byte)0);
        String Info = appInfoStr.substring(2, 12);

        LogUtil.d(TAG,"FreeSpace is: "+SpaceInfo + " Info" + Info);
        jsonObject.put("FreeSpace", SpaceInfo);
        jsonObject.put("Info", Info);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return FreeSpace
     * @notes WriteDuplexData
     */
    public byte[] WriteDuplexData(String DataID, String Data,String ProtectPwd, String ProtectPwdID) throws Exception {
        // Adds ProtectPwd and ProtectPwdID as two more length-prefixed fields after Data, each
        // needing an even length; only FreeSpace is reported.
        String SpaceInfo = "";
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        int DataIDLen = DataID.length();
        int DataLen = Data.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || DataLen % 2 != 0 || ProtectPwd.length() % 2 != 0 || ProtectPwdID.length() % 2 != 0)
        {
            LogUtil.e(TAG,"Input error DataID is: "+DataID+" Data " + Data + " ProtectPwdID " + ProtectPwdID);
            return "".getBytes();
        }
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(Data.length()/2, 2) + Data + CommonMethods.Int2HexStr(ProtectPwd.length()/2, 2) + ProtectPwd + CommonMethods.Int2HexStr(ProtectPwdID.length()/2, 2) + ProtectPwdID;
        apduResponseStr = OperateData(3, 0, apduData);
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        SpaceInfo = apduResponseStr.substring(0,4);
        jsonObject.put("FreeSpace", SpaceInfo);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return data & FreeSpace
     * @notes ReadDuplexData
     */
    public byte[] ReadDuplexData(String DataID, String ProtectPwd) throws Exception {
        // Sends the id and password as length-prefixed fields with P1Type 4; there is no Data
        // field to read.
        String SpaceInfo = "";
        int dataLen = 0;
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        int DataIDLen = DataID.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || ProtectPwd.length() % 2 != 0)
        {
            LogUtil.e(TAG,"Input error DataID is: "+DataID);
            return "".getBytes();
        }
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(ProtectPwd.length()/2, 2) + ProtectPwd;
        apduResponseStr = OperateData(4, 0, apduData);
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        // The response holds a length byte, the data, then two bytes of free space. "03AABBCC0100"
        // followed by 9000 gives Data "AABBCC" and FreeSpace "0100".
        int offset = 0;
        String Datares = "";
        String strDataLen;
        strDataLen = apduResponseStr.substring(offset, offset + 2);
        offset += 2;
        dataLen = Integer.parseInt(strDataLen, 16);
        Datares = apduResponseStr.substring(offset, offset + dataLen * 2);
        offset += dataLen * 2;

        SpaceInfo = apduResponseStr.substring(offset,offset+4);

        jsonObject.put("Data", Datares);
        jsonObject.put("FreeSpace", SpaceInfo);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return FreeSpace
     * @notes DeleteDuplexData
     */
    public byte[] DeleteDuplexData(String DataID, String ProtectPwd) throws Exception {
        // Same inputs as ReadDuplexData with P1Type 5; only the leading free-space bytes are
        // reported.
        String SpaceInfo = "";
        String apduData = "";
        String apduResponseStr = "";
        JSONObject jsonObject = new JSONObject();
        int DataIDLen = DataID.length();
        int Lenres = DataIDLen % 2;
        if (Lenres != 0 || DataIDLen > 32 || ProtectPwd.length() % 2 != 0)
        {
            LogUtil.e(TAG,"Input error DataID is: "+DataID);
            return "".getBytes();
        }
        apduData = CommonMethods.Int2HexStr(DataID.length()/2, 2) + DataID + CommonMethods.Int2HexStr(ProtectPwd.length()/2, 2) + ProtectPwd;
        apduResponseStr = OperateData(5, 0, apduData);
        if (apduResponseStr.length() == 4)
        {
            return apduResponseStr.getBytes();
        }
        int offset = 0;

        SpaceInfo = apduResponseStr.substring(offset,offset+4);

        jsonObject.put("FreeSpace", SpaceInfo);
        return jsonObject.toString().getBytes();
    }

    /**
     * @return Datacount & FreeSpace
     * @notes GetDuplexDataCount
     */
    public byte[] GetDuplexDataCount() throws Exception {
        // Uses GetAppInfo(1): byte 0 is the count, converted to an int, and bytes 1–2 are the free
        // space. A response under six characters, such as a lone status word, is returned as its
        // text bytes.
        int iversion = -1;
        String Datacount = "";
        String SpaceInfo = "";
        JSONObject jsonObject = new JSONObject();
        String appInfoStr = GetAppInfo(1, (byte)0);
        if (appInfoStr.length() < 6)
        {
            return appInfoStr.getBytes();
        }
        Datacount = appInfoStr.substring(0, 2);
        SpaceInfo = appInfoStr.substring(2, 6);

        iversion = CommonMethods.hexToInt(Datacount);
        jsonObject.put("Datacount", iversion);
        jsonObject.put("FreeSpace",SpaceInfo );
        return jsonObject.toString().getBytes();
    }

    /**
     * @param index the key pair index
     * @return key pair id
     */
    public String GetKeyPairName(int index) throws Exception {
        // The int is cast to byte, so index 300 wraps to 44. The last four characters are cut off
        // whatever the status was.
        String appInfoStr = GetAppInfo(2, (byte)index);
        appInfoStr = appInfoStr.substring(0, appInfoStr.length() - 4);
        return appInfoStr;
    }

    /**
     * Falls back to the whole string when it is shorter than four characters, so the log calls
     * that use it do not throw on short responses.
     */
    private static String statusWord(String apduResponseStr) {
        int len = apduResponseStr.length();
        return len >= 4 ? apduResponseStr.substring(len - 4) : apduResponseStr;
    }

    /**
     * @param nFlag BLE service state flag
     */
    @Override
    public void bleServiceCallBack(int nFlag, String strKey)   {

        // Logs only flags -3, 3, -1 and 1, ignoring other flags and strKey. None of the cases
        // touches bConnectFlag, so a reported disconnect leaves ConnectDev's cached state in
        // place.
        switch (nFlag){
            case -3:	// BLE disconnected failure
                Logger.d("BLE disconnected failure ......");
                break;
            case 3:	// BLE disconnected success
                Logger.d("BLE disconnected success ......");
                break;
            case -1: // BLE Service start failure
                Logger.d("BLE Service start failure ......");
                break;
            case 1: // BLE Service start success
                Logger.d("BLE Service start success ......");
                break;
        }
    }
}
