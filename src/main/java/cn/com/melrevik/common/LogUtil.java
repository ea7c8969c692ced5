package cn.com.melrevik.common;

import com.orhanobut.logger.Logger;

/**
 * 日志助手
 *
 */
public class LogUtil {
    /**
     * 是否是调试模式
     */
    public static boolean isDebug = true;

    /**
     * 寻常的日志输出
     *
     * @param tag tag
     * @param msg msg
     */
    public static void v(String tag, String msg) {
        // The tag argument is ignored in every method; Logger picks its own tag. The Throwable
        // overloads other than e also drop the exception, as Logger takes one only for errors.
        if (isDebug) {
            Logger.v(msg);
        }
    }

    /**
     * 寻常的日志输出
     *
     * @param tag tag
     * @param msg msg
     */
    public static void v(String tag, String msg, Throwable t) {
        if (isDebug) {
            Logger.v(msg);
        }
    }

    /**
     * debug Log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void d(String tag, String msg) {
        if (isDebug) {
            Logger.d(msg);
        }
    }

    /**
     * debug Log(带异常信息的)
     *
     * @param tag tag
     * @param msg msg
     */
    public static void d(String tag, String msg, Throwable t) {
        if (isDebug) {
            Logger.d(msg);
        }
    }

    /**
     * info Log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void i(String tag, String msg) {
        if (isDebug) {
            Logger.i(msg);

        }
    }

    /**
     * info Log(带异常信息的)
     *
     * @param tag tag
     * @param msg msg
     */
    public static void i(String tag, String msg, Throwable t) {
        if (isDebug) {
            Logger.i(msg);
        }
    }

    /**
     * warn Log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void w(String tag, String msg) {
        if (isDebug) {
            Logger.w(msg);
        }
    }

    /**
     * warn Log(带异常信息)
     *
     * @param tag tag
     * @param msg msg
     */
    public static void w(String tag, String msg, Throwable t) {
        if (isDebug) {
            Logger.w(msg);
        }
    }

    /**
     * error Log
     *
     * @param tag tag
     * @param msg msg
     */
    public static void e(String tag, String msg) {
        if (isDebug) {
            Logger.e(msg);
        }
    }

    /**
     * error Log(带异常信息)
     *
     * @param tag tag
     * @param msg msg
     */
    public static void e(String tag, String msg, Throwable t) {
        if (isDebug) {
            Logger.e(t, msg);
        }
    }
}
