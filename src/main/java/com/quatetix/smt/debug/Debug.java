/*
 * Gates console diagnostics behind one static flag shared by the whole process; printDebug also
 * dumps the given bytes in hex.
 */
package com.quatetix.smt.debug;

import com.quatetix.util.PrintUtil;

public class Debug {
    /**
     * Starts true, so output appears until SetDebug(false) is called.
     */
    private static boolean DEBUG = true;

    public static void SetDebug(boolean isdebug){
        DEBUG = isdebug;
    }

    public static void printInfo(String info){
        if(DEBUG){
            System.out.println(info);

        }
    }

    public static void printDebug(String info,byte[] data){
        if(DEBUG){
            System.out.println(info);
            PrintUtil.printWithHex(data);
        }
    }
}
