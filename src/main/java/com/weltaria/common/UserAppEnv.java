package com.weltaria.common;

import com.weltaria.common.pay.net.NetUtil;
import com.weltaria.common.utils.AESCrypt;

/**
 * The app's environment calls. They were once served by a native library; they are written in
 * Java here.
 */
public class UserAppEnv {
    private static final UserAppEnv appEnv = new UserAppEnv();

    public static UserAppEnv getAppEnv() {
        return appEnv;
    }

    /**
     * Command "3" encrypts a pay request the way NetUtil decrypts the replies. Unknown commands
     * give null.
     */
    public Object jniCall(String command, String data) {
        if ("3".equals(command)) {
            return AESCrypt.encrypt(data, NetUtil.PASSWORD, NetUtil.IV);
        }
        return null;
    }
}
