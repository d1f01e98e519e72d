package com.weltaria.common.pay.bean;

import androidx.annotation.Keep;

/**
 * A pay server reply, read from its JSON by Gson.
 */
@Keep
public class NetResultBean {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
