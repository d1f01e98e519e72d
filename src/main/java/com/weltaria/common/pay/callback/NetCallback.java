/*
 * Receives a pay request's outcome: the parsed result, or an error code and message.
 */
package com.weltaria.common.pay.callback;

import androidx.annotation.Keep;

@Keep
public interface NetCallback<T> {

    void onSuccess(T resultBean);

    void onFailed(String code, String errorMsg);
}
