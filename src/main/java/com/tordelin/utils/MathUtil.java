/*
 * Converts frame bytes to upper-case hex text; for example, bytes 0x0A and 0xFF give 0AFF.
 */
package com.tordelin.utils;

import com.google.common.io.BaseEncoding;

/**
 * 报文数值转换
 */
public class MathUtil {

    /**
     * 字节转为十六进制文本,用于日志
     */
    public static String parseBytes2Str(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }
}
