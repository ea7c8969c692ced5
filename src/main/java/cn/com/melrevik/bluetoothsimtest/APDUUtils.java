/*
 * Holds a static, shared list of APDUCommand entries, with a size accessor and a public
 * current-position counter that callers manage.
 */
package cn.com.melrevik.bluetoothsimtest;

import java.util.ArrayList;
import java.util.List;

/**
 * 附加功能的APDU指令utils
 */
public class APDUUtils {
    public static List< APDUCommand> apduCommandList = new ArrayList<>();

    public static int getSize() {
        return apduCommandList.size();
    }
    public static int CURPOSITION =0;
    public  static void initList(){

    }
}
