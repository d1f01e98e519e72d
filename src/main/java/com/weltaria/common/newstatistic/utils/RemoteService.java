package com.weltaria.common.newstatistic.utils;

import org.json.JSONException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one upload to the statistics server and gives its reply.
 */
public interface RemoteService {

    String performRequest(String url, String params, boolean forceSendData, SSLSocketFactory sslSocketFactory)
            throws ServiceUnavailableException, JSONException;

    /**
     * The upload did not reach the server or the server did not accept it.
     */
    class ServiceUnavailableException extends Exception {
        public ServiceUnavailableException(String message) {
            super(message);
        }
    }
}
