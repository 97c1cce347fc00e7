package com.ixbevan.gesture.util;

import java.nio.charset.StandardCharsets;

/**
 * @desc：MD5工具类
 *
 */
public class MD5Util {

    /**
     * MD5加密
     *
     * @param text 明文
     * @return 32位小写十六进制MD5
     */
    public static String md5Hex(String text) {
        // The text is hashed as its UTF-8 bytes. A null text throws NullPointerException.
        return fox.core.util.MD5Util.digestMD5(text.getBytes(StandardCharsets.UTF_8));
    }
}
