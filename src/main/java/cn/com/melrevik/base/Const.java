/*
 * Shared constants: property-file keys, data tags and two-byte response codes as byte arrays, and
 * event and handler message codes. It also holds connection result codes, timeout values, cipher
 * selectors and bluetooth link-mode selectors used across the SDK.
 */
package cn.com.melrevik.base;

public class Const {	
	public static final String CONFIG="config.properties";
	public static final String TCP_PORT_KEY="server.socket.listener.port";
	public static final String TCP_TIMEOUT_KEY="accept.socket.timeout";
	public static final String RSA_PRIVATE_KEY_N="platform.rsa.private.key.n";
	public static final String RSA_PRIVATE_KEY_D="platform.rsa.private.key.d";
	
	public static Integer RSA_KEY_INDEX_0=new Integer(0);
	
	/**
	 * This equals the two-byte length of RESPONSE_CODE_OK and RESPONSE_CODE_NOK below.
	 */
	public static final int MESSAGE_CODE_TAG_LEN=2;
	public static final byte[] DATA_TAG_APDU_CMD={(byte)0xA8};
	public static final byte[] DATA_TAG_APDU_RESP={(byte)0xA9};
	public static final byte[] DATA_TAG_FIELDON={(byte)0xAA};
	/**
	 * This is the same status word that BLEServiceOperate.transmitApdu checks as the hex text
	 * "9000" at the end of a reply.
	 */
	public static final byte[] RESPONSE_CODE_OK={(byte)0x90,0x00};
	public static final byte[] RESPONSE_CODE_NOK={(byte)0x99,(byte) 0x99};
	/**
	 * The two reset kinds are told apart by a single byte value, 0x01 or 0x02.
	 */
	public static final byte DATA_COLD_RESET=(byte)0x01;
	public static final byte DATA_WARM_RESET=(byte)0x02;
	
	public static final int TCP_ACCEPTED=0;
	public static final int TCP_DISCONNECT=1;
	public static final int APDU_STREAM=2;
	
	//这几个消息为自定义消息
	public static int POWERON_ACTION=0;
	public static int POWEROFF_ACTION =1;
	
    public final static int BLE_SDK_VERSION = 0x03;
    public static final String DEVICE_FMSIMBLE = "FMSim_BT";
    public static final int  BLE_UI_SOCKET = 0x01;
    public static final int  BLE_UI_UI = 0x02;
    
    /**
     * Fixed to BLE_UI_UI, which is 0x02; the other choice, BLE_UI_SOCKET, is 0x01.
     */
    public static final int BLE_UI_MODE = BLE_UI_UI;
    
    /**
     * Success is 0, and each failure kind has its own distinct negative code, from -1 down to -5.
     */
    public static final int RESULT_CONNECT_DEV_SUCCESS = 0;
    public static final int RESULT_CONNECT_DEV_FAILURE = -1;
    public static final int RESULT_CONNECT_DEV_TIMEOUT = -2;
    public static final int RESULT_CONNECT_DEV_TIMEOUT2 = -3;
    public static final int RESULT_CONNECT_DEV_AUTHENTICATION_FAILURE = -4;
    public static final int RESULT_CONNECT_DEV_AIDERROR = -5;
    
    public static final int WAITFOR_CONNECT_TIMEOUT = 10000;
    public static final int WAITFOR_CONNECT_TIMEOUT2 = 10000;
    public static final int WAITFOR_APDU_TIMEOUT = 5000;
    public static final int WAITFOR_APDU_TIMEOUT2 = 200;
    
    public static final int MESSAGE_AUTHENTICATION_FAILURE = 8;
    public static final int MESSAGE_SELECTAPPLICATON_SUCCESS = 10;
    public static final int MESSAGE_SELECTAPPLICATION_FAILURE = 11;
    
  // ALGORITTHM
    public static final int  ALGORITTHM_3DES = 0x01;
    public static final int  ALGORITHM_SM4 = 0x02;
    
 // bluetooth link_mode    
	public final static int BLE_LINK_MODE_PLAIN = 0x01;       	//普通模式，不适用参数
	/**
	 * The link modes 1 to 4 are what callers pass as nMode to sendAPDUCommand; transmitApdu always
	 * passes BLE_LINK_MODE_PLAIN.
	 */
	public final static int BLE_LINKE_MODE_ENCRYPT = 0x02;	//加密模式，使用密钥进行加密操作
	public final static int BLE_LINK_MODE_NATIVE = 0x03;      	//原生适配模式，不适用参数
	public final static int BLE_LINK_MODE_NATIVE_ENCRYPT = 0x04;	//安全App加解密模式，使用其他加密应用接口进行加密	
}
