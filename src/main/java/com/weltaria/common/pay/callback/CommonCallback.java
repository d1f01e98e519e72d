/*
 * Receives a pay call's outcome: success, or a failure code with its message.
 */
package com.weltaria.common.pay.callback;

import androidx.annotation.Keep;

@Keep
public interface CommonCallback {

    void onSuccess();

    void onFailed(String code, String msg);
}
