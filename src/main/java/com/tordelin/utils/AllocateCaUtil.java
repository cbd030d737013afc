/*
 * Maps a device serial number to a fixed sub-channel.
 */
package com.tordelin.utils;

/**
 * 子通道分配
 */
public class AllocateCaUtil {

    /**
     * 主站地址为7位,0留给终端主动上报
     */
    private static final int CA_NUM = 127;

    /**
     * 同一设备固定分配同一子通道,取值1..127
     */
    public static int getCa(String devSn) {
        // floorMod keeps negative hash codes in 0..126; for example, hashCode -1 gives 126, and
        // adding 1 gives 127.
        return Math.floorMod(devSn.hashCode(), CA_NUM) + 1;
    }
}
