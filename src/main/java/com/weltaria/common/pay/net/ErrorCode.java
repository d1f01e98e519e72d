package com.weltaria.common.pay.net;

/**
 * Failures found on this side of a pay request; no server code ("0", "0000", ...) equals these.
 */
public enum ErrorCode {
    NET_ERR("-1001", "Network error, please try again later."),
    SERVER_ERR("-1002", "The server reply could not be read.");

    public final String code;
    public final String msg;

    ErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
