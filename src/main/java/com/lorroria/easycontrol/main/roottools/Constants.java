/*
 * Shared tag string and seven distinct integer codes, one through seven, that callers can compare
 * or switch on.
 */
package com.lorroria.easycontrol.main.roottools;

public class Constants {

    public final static String TAG = "RootTools v3.4";

    public final static int FPS  = 1;
    public final static int IAG  = 2;
    public final static int BBA  = 3;
    public final static int BBV  = 4;
    public final static int GI   = 5;
    public final static int GS   = 6;
    public final static int GSYM = 7;

}
