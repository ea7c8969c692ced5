/*
 * Pairs an integer command type with an APDU command string, both held in public mutable fields.
 */
package cn.com.melrevik.bluetoothsimtest;

/**
 * 附加功能的APDU指令数据
 */
public class APDUCommand {
    public APDUCommand(int nType, String strContent)
    {
        mnType = nType;
        mContent = strContent;
    }
    public int mnType; //指令类型
    public String mContent;//指令
}
