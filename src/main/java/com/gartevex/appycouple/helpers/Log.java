package com.gartevex.appycouple.helpers;

public class Log {

    static final boolean LOG = false;

    public static boolean isLogEnabled() {
        return LOG;
    }

    //Only use for interesting debugging data
    public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }

    //Only use for interesting debugging data && put in try-catch statement for helpful info
    public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }

    //Only use for interesting debugging data && put in try-catch statement for helpful info
    public static void e(String tag, String string, Throwable tr) {
        if (LOG) android.util.Log.e(tag, string, tr);
    }

    //Use to print flow diagnostic (e.g. what references code was in)
    public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }

    //Use to print flow diagnostic (e.g. what references code was in)
    public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }

    //Use to print flow diagnostic (e.g. what references code was in)
    public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }
}
